/*
 * Bundles a flyer with its sharing choices: invited buddies, description, public flag, old pending
 * buddies, a choose-toggle flag and a post-immediately flag. The two images are not held directly.
 * They live in the application image cache under string ids, and getSnapShot and getImage look
 * them up on each call. The bitmap constructor stores them under fresh random keys, while the id
 * constructor reuses keys the caller supplies.
 */
package com.rennora.rennora.events;

import android.graphics.Bitmap;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.model.Flyer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class ShareAdventureEvent extends BaseEvent
{
    private final Flyer mFlyer;
    private boolean mStartChooseButtonToggles, mIsPublic;
    /**
     * This flag and mStartChooseButtonToggles start false as Java defaults until their setters
     * run.
     */
    private boolean mShouldPostImmediately;
    /**
     * These are keys into RennoraApplication.getImageCache(). Changing mImageId through setImageId
     * changes which cached bitmap getImage returns.
     */
    private String mImageId, mSnapshotId;
    /**
     * mOldPendingBuddies stays null until setOldPendingBuddies is called.
     */
    private List<String> mInvitedBuddies, mOldPendingBuddies;
    private CharSequence mFlyerDescription;

    public ShareAdventureEvent(Flyer flyer, Bitmap snapShot, Bitmap image, List<String> invitedBuddies, CharSequence flyerDescription, final boolean isPublic)
    {
        mInvitedBuddies = new ArrayList<String>();
        mIsPublic = true;

        this.mFlyer = flyer;

        // Each key is a fresh random UUID, so two events built from the same bitmaps get separate
        // cache entries.
        this.mImageId = UUID.randomUUID().toString();
        RennoraApplication.getImageCache().put(mImageId, image, true);
        this.mSnapshotId = UUID.randomUUID().toString();
        RennoraApplication.getImageCache().put(mSnapshotId, snapShot, false);

        this.mInvitedBuddies = invitedBuddies;
        this.mFlyerDescription = flyerDescription;
        this.mIsPublic = isPublic;
    }

    /**
     * Puts nothing into the cache, so the image getters return non-null only if both ids already
     * name cache entries. The invited list starts empty and the description starts empty.
     */
    public ShareAdventureEvent(Flyer flyer, String snapShotid, String imageId, final boolean isPublic)
    {
        mInvitedBuddies = new ArrayList<String>();
        mFlyerDescription = "";

        this.mFlyer = flyer;
        this.mImageId = imageId;
        this.mSnapshotId = snapShotid;
        mIsPublic = isPublic;
    }

    public Flyer getFlyer()
    {
        return mFlyer;
    }

    public CacheableBitmapDrawable getSnapShot()
    {
        // Returns whatever the cache holds for the snapshot key, which may be null if the entry is
        // absent.
        return RennoraApplication.getImageCache().get(mSnapshotId);
    }

    public Bitmap getImage()
    {
        CacheableBitmapDrawable drawable = RennoraApplication.getImageCache().get(mImageId);
        // A missing cache entry yields null here instead of a NullPointerException from getBitmap.
        return drawable != null ? drawable.getBitmap() : null;
    }

    public void setInvitedBuddies(List<String> invitedBuddies)
    {
        this.mInvitedBuddies = invitedBuddies;
    }

    public List<String> getInvitedBuddies()
    {
        return mInvitedBuddies;
    }

    public boolean startWithChooseToggled()
    {
        return mStartChooseButtonToggles;
    }

    public void setChooseToggled(boolean startToggled)
    {
        this.mStartChooseButtonToggles = startToggled;
    }

    public void setFlyerDescription(CharSequence flyerDescription)
    {
        mFlyerDescription = flyerDescription;
    }

    public CharSequence getFlyerDescription()
    {
        return mFlyerDescription;
    }

    public void setOldPendingBuddies(List<String> buddies)
    {
        this.mOldPendingBuddies = buddies;
    }

    public List<String> getOldPendingBuddies()
    {
        return mOldPendingBuddies;
    }

    public void setPublic(boolean isPublic)
    {
        this.mIsPublic = isPublic;
    }

    public boolean isPublic()
    {
        return this.mIsPublic;
    }

    public void setImageId(String imageId)
    {
        this.mImageId = imageId;
    }

    public String getImageId()
    {
        return this.mImageId;
    }

    public void setShouldPostImmediately(boolean shouldPostImmediately)
    {
        mShouldPostImmediately = shouldPostImmediately;
    }

    public boolean getShouldPostImmediately()
    {
        return mShouldPostImmediately;
    }
}
