/*
 * Holds one int, fixed at construction, that getValue returns.
 */
package com.rennora.rennora.events;

public class SetMenuBadgeEvent extends BaseEvent
{
    final int mValue;

    public SetMenuBadgeEvent(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }
}
