/*
 * Links a flyer and its snapshot drawable, both fixed at construction, with results stored later.
 * The results are a Facebook flag, the invited ids, the FindYourBuddiesFragment adapter state, a
 * flyer list and a scroll position. Each result field stays at its default (null or false) until
 * its setter runs, so readers must handle unset values.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.fragments.FindYourBuddiesFragment;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.ScrollPosition;

import java.util.List;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class FindYourBuddiesEvent extends BaseEvent {

    // Inputs
    private final Flyer mFlyer;
    private final CacheableBitmapDrawable mFlyerSnapshot;

    // Outputs
    private boolean mIncludeFacebookBuddies;
    /**
     * Null until setInvitedIds is called.
     */
    private List<String> mInvitedIds;

    /**
     * This state type is nested in FindYourBuddiesFragment, so the event depends on that fragment
     * class.
     */
    private FindYourBuddiesFragment.FindYourBuddiesAdapterState mAdapterState;

    private List<Flyer> mFlyers;
    private ScrollPosition mScrollPosition;

    public FindYourBuddiesEvent(Flyer flyer, CacheableBitmapDrawable flyerSnapshot) {
        mFlyer = flyer;
        mFlyerSnapshot = flyerSnapshot;
    }

    public void setIncludeFacebookBuddies(boolean value) {
        mIncludeFacebookBuddies = value;
    }

    public void setInvitedIds(List<String> invitedIds) {
        mInvitedIds = invitedIds;
    }

    public List<String> getInvitedIds() {
        return mInvitedIds;
    }

    public void setAdapterState(FindYourBuddiesFragment.FindYourBuddiesAdapterState state) {
        mAdapterState = state;
    }

    public FindYourBuddiesFragment.FindYourBuddiesAdapterState getAdapterState() {
        return mAdapterState;
    }

    public void setFlyers(List<Flyer> flyers) {
        mFlyers = flyers;
    }

    public List<Flyer> getFlyers() {
        return mFlyers;
    }

    public void setScrollPosition(ScrollPosition scrollPosition) {
        mScrollPosition = scrollPosition;
    }

    public ScrollPosition getScrollPosition() {
        return mScrollPosition;
    }

    public Flyer getFlyer() {
        return mFlyer;
    }

    public CacheableBitmapDrawable getFlyerSnapshot() {
        return mFlyerSnapshot;
    }

    /**
     * Returns false when setIncludeFacebookBuddies was never called.
     */
    public boolean includeFacebookBuddies() {
        return mIncludeFacebookBuddies;
    }

    public interface BuddiesSelectedCallback {
        void success();
    }
}
