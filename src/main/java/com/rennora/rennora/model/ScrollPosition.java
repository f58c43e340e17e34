/*
 * Saves a list scroll position, the first visible item index and an offset, and restores it
 * through a Parcel. writeToParcel and readFromParcel must keep the same order, index then bottom,
 * since the parcel holds only these two ints.
 */
package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ScrollPosition implements Parcelable {
    public int index;

    public int bottom;

    public ScrollPosition(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel parcel) {
        index = parcel.readInt();
        bottom = parcel.readInt();
    }

    public static final Creator<ScrollPosition> CREATOR = new Creator<ScrollPosition>() {
        @Override
        public ScrollPosition createFromParcel(Parcel in) {
            return new ScrollPosition(in);
        }

        @Override
        public ScrollPosition[] newArray(int size) {
            return new ScrollPosition[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(index);
        parcel.writeInt(bottom);
    }

    /**
     * The top argument is stored in the bottom field.
     */
    public ScrollPosition(int firstVisibleItem, int top) {
        index = firstVisibleItem;
        bottom = top;
    }
}
