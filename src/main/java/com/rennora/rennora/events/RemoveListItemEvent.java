/*
 * Wraps the one BuddyListRowItem passed in, which getRow returns unchanged.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.model.BuddyListRowItem;

public class RemoveListItemEvent extends BaseEvent
{
    private BuddyListRowItem mRow;

    public RemoveListItemEvent(BuddyListRowItem row)
    {
        this.mRow = row;
    }

    public BuddyListRowItem getRow()
    {
        return mRow;
    }
}
