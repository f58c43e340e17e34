/*
 * Holds a user, that user's flyers and a subscribed flag, filled either by streaming Jackson JSON
 * parsing or from an Android Parcel. The JSON constructor reads the "user" and "flyers" fields of
 * one object and skips other nested values. The subscribed flag never comes from JSON and starts
 * false. Parcel writing and reading use the same order: user, then the flag as an int, then the
 * flyer list.
 */
package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class RennoraPick implements Parcelable {
    private static final String TAG = "RennoraPick";

    private static final String FIELD_SUBSCRIPTION = "user";
    private static final String FIELD_FLYERS = "flyers";

    public RennoraPick(JsonParser jp) throws IOException {
        // The parser must already be on the object's opening token. Otherwise the error is logged
        // and the object keeps its defaults: no user and an empty flyer list.
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            Log.e(TAG, "JSON parsing error: First element of response was not an object.");
            return;
        }

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String name = jp.getCurrentName();
            // Moves from the field name to its value. Scalar values need no skipping, because the
            // next loop step moves past them; unparsed objects and arrays are skipped whole.
            JsonToken next = jp.nextToken();
            if (TextUtils.equals(name, FIELD_SUBSCRIPTION)) {
                mUser = new User(jp);
            } else if (TextUtils.equals(name, FIELD_FLYERS)) {
                mFlyers = parseFlyers(jp);
            } else if (next == JsonToken.START_OBJECT || next == JsonToken.START_ARRAY) {
                jp.skipChildren();
            }
        }
    }

    private List<Flyer> parseFlyers(JsonParser jp) throws IOException {
        List<Flyer> adventureList = new ArrayList<Flyer>();

        // A null flyers value gives an empty list. Otherwise each array element is handed to Flyer
        // with the parser on that element's start token.
        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                adventureList.add(new Flyer(jp));
            }
        }

        return adventureList;
    }

    private User mUser;
    /**
     * Field initializers run before either constructor body, so parsing and readFromParcel replace
     * or add to these defaults and are never reset by them.
     */
    private List<Flyer> mFlyers = new ArrayList<Flyer>();
    private boolean mSubscribed = false;

    public RennoraPick(Parcel in) {
        readFromParcel(in);
    }

    public User getUser() {
        return mUser;
    }

    public List<Flyer> getFlyers() {
        return mFlyers;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        mSubscribed = subscribed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel in) {
        mUser = in.readParcelable(Subscription.class.getClassLoader());
        mSubscribed = in.readInt() == 1;
        // readList appends to the existing list, which is still empty for a newly created object.
        in.readList(mFlyers, Flyer.class.getClassLoader());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public RennoraPick createFromParcel(Parcel source) {
            return new RennoraPick(source);
        }

        @Override
        public RennoraPick[] newArray(int size) {
            return new RennoraPick[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUser, flags);
        dest.writeInt(mSubscribed ? 1 : 0);
        dest.writeList(mFlyers);
    }
}
