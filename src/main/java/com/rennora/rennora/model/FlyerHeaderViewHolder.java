/*
 * Holds five views of a flyer header row. They are set once in the constructor and exposed through
 * getters.
 */
package com.rennora.rennora.model;

import android.content.Context;
import android.widget.TextView;

import com.rennora.rennora.views.RoundImageView;

public class FlyerHeaderViewHolder {
    private TextView mHeaderName;
    private TextView mFlyerPostCount;
    private TextView mBuddyCount;
    private RoundImageView mThumbnailImage;
    private TextView mYoureInvited;

    public FlyerHeaderViewHolder(TextView headerName, TextView flyerPostCount, TextView buddyCount, RoundImageView thumbnailImage, TextView youreInvited) {
        mHeaderName = headerName;
        mFlyerPostCount = flyerPostCount;
        mBuddyCount = buddyCount;
        mThumbnailImage = thumbnailImage;
        mYoureInvited = youreInvited;
    }

    public TextView getHeaderName() {
        return mHeaderName;
    }

    public TextView getFlyerPostCount() {
        return mFlyerPostCount;
    }

    public TextView getBuddyCount() {
        return mBuddyCount;
    }

    /**
     * Takes the context from the buddy count view, so that view must be non-null.
     */
    public Context getContext() {
        return mBuddyCount.getContext();
    }

    public RoundImageView getThumbnailImage() {
        return mThumbnailImage;
    }

    public TextView getYoureInvited() {
        return mYoureInvited;
    }
}
