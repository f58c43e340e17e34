/*
 * Wraps a Joda DateTime so it can ride in an Intent: the value goes into the Parcel as one
 * Serializable and CREATOR reads it back the same way.
 */
package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

/**
 * A birth date that travels as a Parcelable intent extra on the way to sign-up.
 */
public class ParcelableDate implements Parcelable {

    private final DateTime mBirthday;

    public ParcelableDate(DateTime birthday) {
        mBirthday = birthday;
    }

    private ParcelableDate(Parcel in) {
        // Must read exactly what writeToParcel wrote, a single Serializable, cast back to
        // DateTime.
        mBirthday = (DateTime) in.readSerializable();
    }

    public DateTime getBirthday() {
        return mBirthday;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mBirthday);
    }

    public static final Parcelable.Creator<ParcelableDate> CREATOR = new Parcelable.Creator<ParcelableDate>() {
        @Override
        public ParcelableDate createFromParcel(Parcel in) {
            return new ParcelableDate(in);
        }

        @Override
        public ParcelableDate[] newArray(int size) {
            return new ParcelableDate[size];
        }
    };
}
