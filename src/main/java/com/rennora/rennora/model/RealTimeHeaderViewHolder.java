/*
 * Holds the views of one real-time header row together with the flyer and photo it currently
 * shows, so a caller can bind content without looking the views up again. The view references are
 * final and set once in the constructor; only the flyer and the photo can be replaced through
 * their setters.
 */
package com.rennora.rennora.model;

import android.widget.TextView;

import com.rennora.rennora.views.MiniFlyerView;
import com.rennora.rennora.views.RoundImageView;

public class RealTimeHeaderViewHolder {
    private final RoundImageView mBuddyImage;
    private final TextView mText;
    private final TextView mBuddyName;
    private final TextView mTimeStamp;
    private final MiniFlyerView mMiniFlyerView;
    private Flyer mFlyer;
    private RealTimePhoto mRealTimePhoto;

    /**
     * The parameter order differs from the field order: text comes before the mini flyer view, and
     * the buddy name and timestamp come after it, so callers must pass arguments in exactly this
     * order.
     */
    public RealTimeHeaderViewHolder(RoundImageView buddyImage, TextView text, MiniFlyerView miniFlyerView,
                                    TextView buddyName, TextView timeStamp, Flyer flyer,
                                    RealTimePhoto realTimePhoto) {

        this.mBuddyImage = buddyImage;
        this.mBuddyName = buddyName;
        this.mText = text;
        this.mMiniFlyerView = miniFlyerView;
        this.mTimeStamp = timeStamp;
        this.mFlyer = flyer;
        this.mRealTimePhoto = realTimePhoto;
    }

    public RoundImageView getBuddyImage() {
        return mBuddyImage;
    }

    public TextView getText() {
        return mText;
    }

    public MiniFlyerView getMiniFlyerView() {
        return mMiniFlyerView;
    }

    public TextView getBuddyName() {
        return mBuddyName;
    }

    public TextView getTimeStamp() {
        return mTimeStamp;
    }

    public Flyer getFlyer() {
        return mFlyer;
    }

    public RealTimePhoto getRealTimePhoto() {
        return mRealTimePhoto;
    }

    public void setFlyer(Flyer flyer) {
        mFlyer = flyer;
    }

    public void setRealTimePhoto(RealTimePhoto realTimePhoto) {
        mRealTimePhoto = realTimePhoto;
    }
}
