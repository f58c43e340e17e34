/*
 * Holds one int, fixed at construction, that getValue returns.
 */
package com.rennora.rennora.events;

public class SetNewsBadgeEvent extends BaseEvent
{
    final int mValue;

    public SetNewsBadgeEvent(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }
}
