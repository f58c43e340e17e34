/*
 * Builds a new-post push event from an Intent's "flyerId", "postId" and "offset" string extras, or
 * from explicit arguments. isValid is true only when the Intent form has both ids non-empty and an
 * offset that parses to zero or more.
 */
package com.rennora.rennora.events;

import android.content.Intent;
import android.text.TextUtils;

public class PushNewPostEvent extends BaseEvent
{
    private String mFlyerId;
    private String mPostId;
    private int mOffset;
    private boolean mIsValid;

    public PushNewPostEvent(Intent intent)
    {
        mIsValid = false;

        this.mFlyerId = intent.getStringExtra("flyerId");
        this.mPostId = intent.getStringExtra("postId");

        try
        {
            // A null or non-numeric offset throws NumberFormatException, caught below. mOffset
            // then stays 0 and mIsValid stays false even when both ids are present.
            this.mOffset = Integer.parseInt(intent.getStringExtra("offset"));
            mIsValid = !(TextUtils.isEmpty(mFlyerId)
                      || TextUtils.isEmpty(mPostId)
                      || mOffset < 0);
        }
        catch (NumberFormatException nfe)
        {

        }
    }

    public PushNewPostEvent(String flyerId, String postId, int offset)
    {
        mIsValid = false;
        this.mFlyerId = flyerId;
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

    public String getPostId()
    {
        return mPostId;
    }

    public int getOffset()
    {
        return mOffset;
    }
}
