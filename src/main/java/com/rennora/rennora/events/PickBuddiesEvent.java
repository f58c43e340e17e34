/*
 * Carries what a buddy-picking screen needs: two lists of buddy strings, a flyer and an optional
 * flyer snapshot. It also supplies that screen's title, select-all and unselect-all string
 * resource ids and the action bar mode. Subclasses such as ShareRennoraPageEvent keep this data
 * and override only those presentation getters.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.R;
import com.rennora.rennora.model.ActionBarMode;
import com.rennora.rennora.model.Flyer;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class PickBuddiesEvent extends BaseEvent
{
    private final Flyer mFlyer;
    private final CacheableBitmapDrawable mFlyerSnapshot;
    /**
     * These are not final, but nothing in this class reassigns them. The getters return these same
     * list objects, so a caller that edits a returned list changes the event's contents.
     */
    private List<String> mBuddies, mAcceptedBuddies;

    public PickBuddiesEvent(List<String> buddies, List<String> acceptedBuddies, Flyer flyer, CacheableBitmapDrawable flyerSnapshot)
    {
        this.mBuddies = buddies;
        this.mAcceptedBuddies = acceptedBuddies;
        this.mFlyer = flyer;
        this.mFlyerSnapshot = flyerSnapshot;
    }

    public PickBuddiesEvent()
    {
        // Defaults to two empty lists, a fresh Flyer and no snapshot, so getFlyerSnapshot returns
        // null.
        this(new ArrayList<String>(), new ArrayList<String>(), new Flyer(), null);
    }

    public List<String> getBuddies()
    {
        return mBuddies;
    }

    public List<String> getAcceptedBuddies()
    {
        return mAcceptedBuddies;
    }

    public Flyer getFlyer()
    {
        return mFlyer;
    }

    public CacheableBitmapDrawable getFlyerSnapshot()
    {
        return mFlyerSnapshot;
    }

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

    /**
     * False here; ShareRennoraPageEvent overrides it to true.
     */
    public boolean userShareStrings()
    {
        return false;
    }
}
