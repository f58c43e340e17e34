/*
 * Holds one int tab value, set once and read back through getTab.
 */
package com.rennora.rennora.events;

public class SetSelectedTabEvent extends BaseEvent
{
    private final int mTab;

    public SetSelectedTabEvent(int tab)
    {
        mTab = tab;
    }

    public int getTab()
    {
        return mTab;
    }
}
