/*
 * Reuses PickBuddiesEvent's buddy lists, flyer and snapshot unchanged and overrides only
 * presentation. It sets a share-page title, the Send action bar mode, select-all/unselect-all
 * strings in place of everyone/no-one, and userShareStrings returning true.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.R;
import com.rennora.rennora.model.ActionBarMode;
import com.rennora.rennora.model.Flyer;

import java.util.List;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class ShareRennoraPageEvent extends PickBuddiesEvent
{
    public ShareRennoraPageEvent(List<String> buddies, List<String> acceptedBuddies, Flyer flyer, CacheableBitmapDrawable flyerSnapshot)
    {
        super(buddies, acceptedBuddies, flyer, flyerSnapshot);
    }

    @Override
    public int getActionbarTitleStringId()
    {
        return R.string.share_page;
    }

    @Override
    public ActionBarMode getMenuStyle()
    {
        return ActionBarMode.Send;
    }

    @Override
    public int getSelectAllStringId()
    {
        return R.string.select_all;
    }

    @Override
    public int getUnSelectAllStringId()
    {
        return R.string.unselect_all;
    }

    @Override
    public boolean userShareStrings()
    {
        return true;
    }
}
