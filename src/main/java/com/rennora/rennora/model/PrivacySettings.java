package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Who may see a user's flyers. Any visibility other than all is stored on the server as
 * enablePrivateFlyers.
 */
public class PrivacySettings implements Parcelable {

    /**
     * Lowercase constant names, as in FollowerVisibility, so name() and valueOf() use lowercase
     * text.
     */
    public enum Visibility {
        all, buddies, nobody
    }

    private Visibility mFlyerVisibility = Visibility.all;

    public PrivacySettings() {
    }

    private PrivacySettings(Parcel in) {
        setFlyerVisibility((Visibility) in.readSerializable());
    }

    public Visibility getFlyerVisibility() {
        return mFlyerVisibility;
    }

    public void setFlyerVisibility(Visibility flyerVisibility) {
        mFlyerVisibility = flyerVisibility == null ? Visibility.all : flyerVisibility;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mFlyerVisibility);
    }

    public static final Parcelable.Creator<PrivacySettings> CREATOR = new Parcelable.Creator<PrivacySettings>() {
        @Override
        public PrivacySettings createFromParcel(Parcel in) {
            return new PrivacySettings(in);
        }

        @Override
        public PrivacySettings[] newArray(int size) {
            return new PrivacySettings[size];
        }
    };
}
