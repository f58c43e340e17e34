/*
 * Describes navigation to a post within a flyer at a given offset, built from Intent extras,
 * explicit values or a Parcel. Because it is Parcelable it can travel in Intents and Bundles.
 * writeToParcel and readFromParcel must keep the same field order.
 */
package com.rennora.rennora.events;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rennora.rennora.utils.ParcelUtil;

public class GoToPostEvent extends BaseEvent implements AuthoredEvent, Parcelable {
    private boolean mIsValid = false;
    private String mFlyerId;
    private String mPostId;
    private int mOffset;
    private String mAuthorId;
    private String mSourcePostId;

    /**
     * Used by CREATOR to rebuild an event that writeToParcel wrote.
     */
    public GoToPostEvent(Parcel in) {
        readFromParcel(in);
    }

    public GoToPostEvent(Intent intent) {
        mFlyerId = intent.getStringExtra("flyerId");
        mSourcePostId = intent.getStringExtra("sourcePostId");
        mPostId = intent.getStringExtra("postId");
        try {
            // The offset extra arrives as a string. A missing or non-numeric value throws
            // NumberFormatException, which is caught below, leaving offset 0 and isValid false.
            mOffset = Integer.parseInt(intent.getStringExtra("offset"));
            // True only with a non-empty flyer id, a non-empty post id and a non-negative offset;
            // for example, offset "-1" parses but gives false.
            mIsValid = !TextUtils.isEmpty(mFlyerId) && !TextUtils.isEmpty(mPostId) && mOffset >= 0;
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Sets no source post id and leaves isValid at its default of false.
     */
    public GoToPostEvent(String flyerId, String postId, int offset, String authorId) {
        mFlyerId = flyerId;
        mPostId = postId;
        mOffset = offset;
        mAuthorId = authorId;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public String getFlyerId() {
        return mFlyerId;
    }

    public String getPostId() {
        return mPostId;
    }

    public int getOffset() {
        return mOffset;
    }

    public String getSourcePostId() {
        return mSourcePostId;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public void setPostId(String postId) {
        mPostId = postId;
    }

    @Override
    public String getAuthorId() {
        return mAuthorId;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelUtil.writeStringToParcel(parcel, mFlyerId);
        ParcelUtil.writeStringToParcel(parcel, mSourcePostId);
        ParcelUtil.writeStringToParcel(parcel, mPostId);
        ParcelUtil.writeStringToParcel(parcel, mAuthorId);
        parcel.writeInt(mOffset);
        // The flag is written as 1 or 0 through writeInt, and readFromParcel treats only 1 as
        // true.
        parcel.writeInt(mIsValid ? 1 : 0);
    }

    private void readFromParcel(Parcel parcel) {
        mFlyerId = ParcelUtil.readStringFromParcel(parcel);
        mSourcePostId = ParcelUtil.readStringFromParcel(parcel);
        mPostId = ParcelUtil.readStringFromParcel(parcel);
        mAuthorId = ParcelUtil.readStringFromParcel(parcel);
        mOffset = parcel.readInt();
        mIsValid = parcel.readInt() == 1;
    }

    /**
     * Parcelable requires this so Android can recreate single instances and arrays from parcels.
     */
    public static final Parcelable.Creator<GoToPostEvent> CREATOR = new Parcelable.Creator<GoToPostEvent>() {
        public GoToPostEvent createFromParcel(Parcel in) {
            return new GoToPostEvent(in);
        }

        public GoToPostEvent[] newArray(int size) {
            return new GoToPostEvent[size];
        }
    };
}
