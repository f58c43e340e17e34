/*
 * Gives the same pick-buddies title, Next action bar mode and everyone/no-one select strings as
 * PickBuddiesEvent. It extends BaseEvent directly and carries no buddy lists, flyer or snapshot.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.R;
import com.rennora.rennora.model.ActionBarMode;

public class PickBuddiesPickContactsCombinedEvent extends BaseEvent
{
    public int getActionbarTitleStringId()
    {
        return R.string.pick_buddies;
    }
    public ActionBarMode getMenuStyle()
    {
        return ActionBarMode.Next;
    }

    public int getSelectAllStringId()
    {
        return R.string.everyone;
    }

    public int getUnSelectAllStringId()
    {
        return R.string.no_one;
    }
}
