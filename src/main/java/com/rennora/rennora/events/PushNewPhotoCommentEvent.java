/*
 * Builds a photo-comment push event from an Intent's string extras or from explicit arguments. It
 * holds flyer, source post and post ids, an offset and a gender flag. isValid reports whether the
 * Intent form supplied all three ids non-empty and an offset that parses to zero or more.
 */
package com.rennora.rennora.events;

import android.content.Intent;
import android.text.TextUtils;

public class PushNewPhotoCommentEvent extends BaseEvent
{
    private String mFlyerId;
    private String mSourcePostId;
    private String mPostId;
    private int mOffset;
    private boolean mIsMale;
    /**
     * Only the Intent constructor can set this to true; the explicit-argument constructor leaves
     * it false.
     */
    private boolean mIsValid;

    public PushNewPhotoCommentEvent(Intent intent)
    {
        mIsValid = false;

        this.mFlyerId = intent.getStringExtra("flyerId");
        this.mSourcePostId = intent.getStringExtra("sourcePostId");
        this.mPostId = intent.getStringExtra("postId");

        final String gender = intent.getStringExtra("gender");
        // Matches "m" ignoring case. A missing or empty extra gives false, and the isEmpty check
        // keeps equalsIgnoreCase from being called on null.
        mIsMale = !TextUtils.isEmpty(gender) && gender.equalsIgnoreCase("m");

        try
        {
            // A null or non-numeric extra makes parseInt throw NumberFormatException, which skips
            // the validity check and leaves mOffset 0 and mIsValid false. For example, "3" with
            // all ids set gives valid, while "-1" parses but fails the mOffset < 0 test.
            this.mOffset = Integer.parseInt(intent.getStringExtra("offset"));
            mIsValid = !(TextUtils.isEmpty(mFlyerId)
                      || TextUtils.isEmpty(mPostId)
                      || TextUtils.isEmpty(mSourcePostId)
                      || mOffset < 0);
        }
        catch (NumberFormatException nfe)
        {

        }
    }

    public PushNewPhotoCommentEvent(String flyerId, String sourcePostId, String postId, int offset)
    {
        mIsValid = false;
        this.mFlyerId = flyerId;
        this.mSourcePostId = sourcePostId;
        this.mPostId = postId;
        this.mOffset = offset;
    }

    public boolean isValid()
    {
        return this.mIsValid;
    }

    public String getFlyerId()
    {
        return mFlyerId;
    }

    public String getSourcePostId()
    {
        return mSourcePostId;
    }

    public String getPostId()
    {
        return mPostId;
    }

    public int getOffset()
    {
        return mOffset;
    }

    public boolean isMale()
    {
        return mIsMale;
    }
}
