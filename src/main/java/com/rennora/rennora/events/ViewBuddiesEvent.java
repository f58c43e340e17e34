/*
 * Holds one person id string, set once and returned by getPersonId.
 */
package com.rennora.rennora.events;

public class ViewBuddiesEvent extends BaseEvent
{
    private final String mPersonId;

    public ViewBuddiesEvent(String personId)
    {
        this.mPersonId = personId;
    }

    public String getPersonId()
    {
        return mPersonId;
    }
}
