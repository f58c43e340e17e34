/*
 * Holds the user's notification and private-flyer switches as nine public booleans. The JsonParser
 * constructor sets a switch to true only when its name appears in the incoming array, so every
 * switch not named stays false. The Parcel constructor and readFromParcel restore the switches in
 * the same fixed order that writeToParcel uses. The key strings for the eight push and email
 * switches match the SettingType constant names.
 */
package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Settings implements Parcelable{

    private static final String TAG = "Settings.java";

    /**
     * Each constant is both the JSON array entry and the name of the field it turns on.
     * enablePrivateFlyers has no SettingType counterpart.
     */
    private static final String FIELD_ENABLE_PRIVATE_FLYERS = "enablePrivateFlyers";
    private static final String FIELD_PUSH_IF_NEW_FLYER = "pushIfNewFlyer";
    private static final String FIELD_PUSH_IF_NEW_BUDDY = "pushIfNewBuddy";
    private static final String FIELD_PUSH_IF_NEW_BALLOON = "pushIfNewBalloon";
    private static final String FIELD_PUSH_IF_NEW_POST = "pushIfNewPost";
    private static final String FIELD_EMAIL_IF_NEW_FLYER = "emailIfNewFlyer";
    private static final String FIELD_EMAIL_IF_NEW_BUDDY = "emailIfNewBuddy";
    private static final String FIELD_EMAIL_IF_NEW_POST = "emailIfNewPost";
    private static final String FIELD_EMAIL_IF_NEW_BALLOON = "emailIfNewBalloon";

    /**
     * The fields are public and mutable, so callers may change them directly, and all of them
     * default to false.
     */
    public boolean emailIfNewBuddy;
    public boolean pushIfNewFlyer;
    public boolean emailIfNewPost;
    public boolean pushIfNewPost;
    public boolean emailIfNewFlyer;
    public boolean pushIfNewBuddy;
    public boolean emailIfNewBalloon;
    public boolean pushIfNewBalloon;

    public boolean enablePrivateFlyers;

    public Settings(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The parser must already be on the settings value. If that token is not START_ARRAY it is
     * skipped, which leaves every switch false, and an IOException ends parsing with whatever
     * flags were already set.
     */
    public Settings(JsonParser jp) {
        // Settings arrive as an array of enabled setting names
        try {
            if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                jp.skipChildren();
            } else {
                // Each array element is compared against the known names. Unknown names are
                // ignored and repeats only set the same flag again, so
                // ["pushIfNewFlyer","enablePrivateFlyers"] turns on exactly those two.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    String fieldName = jp.getText();
                    if (TextUtils.equals(fieldName, FIELD_EMAIL_IF_NEW_BUDDY)) {
                        this.emailIfNewBuddy = true;
                    } else if (TextUtils.equals(fieldName, FIELD_PUSH_IF_NEW_FLYER)) {
                        this.pushIfNewFlyer = true;
                    } else if (TextUtils.equals(fieldName, FIELD_EMAIL_IF_NEW_POST)) {
                        this.emailIfNewPost = true;
                    } else if (TextUtils.equals(fieldName, FIELD_PUSH_IF_NEW_POST)) {
                        this.pushIfNewPost = true;
                    } else if (TextUtils.equals(fieldName, FIELD_EMAIL_IF_NEW_FLYER)) {
                        this.emailIfNewFlyer = true;
                    } else if (TextUtils.equals(fieldName, FIELD_PUSH_IF_NEW_BUDDY)) {
                        this.pushIfNewBuddy = true;
                    } else if (TextUtils.equals(fieldName, FIELD_EMAIL_IF_NEW_BALLOON)) {
                        this.emailIfNewBalloon = true;
                    } else if (TextUtils.equals(fieldName, FIELD_PUSH_IF_NEW_BALLOON)) {
                        this.pushIfNewBalloon = true;
                    } else if (TextUtils.equals(fieldName, FIELD_ENABLE_PRIVATE_FLYERS)) {
                        this.enablePrivateFlyers = true;
                    }
                }
            }
        } catch (IOException e) {
            // invalid Settings object
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes nine ints, one per switch, with 1 for true. readFromParcel must read them back in
        // this exact order.
        parcel.writeInt(emailIfNewBuddy ? 1 : 0);
        parcel.writeInt(pushIfNewFlyer ? 1 : 0);
        parcel.writeInt(emailIfNewPost ? 1 : 0);
        parcel.writeInt(pushIfNewPost ? 1 : 0);
        parcel.writeInt(emailIfNewFlyer ? 1 : 0);
        parcel.writeInt(pushIfNewBuddy ? 1 : 0);
        parcel.writeInt(emailIfNewBalloon ? 1 : 0);
        parcel.writeInt(pushIfNewBalloon ? 1 : 0);
        parcel.writeInt(enablePrivateFlyers ? 1 : 0);
    }

    public void readFromParcel(Parcel parcel) {
        this.emailIfNewBuddy = parcel.readInt() == 1;
        this.pushIfNewFlyer = parcel.readInt() == 1;
        this.emailIfNewPost = parcel.readInt() == 1;
        this.pushIfNewPost = parcel.readInt() == 1;
        this.emailIfNewFlyer = parcel.readInt() == 1;
        this.pushIfNewBuddy = parcel.readInt() == 1;
        this.emailIfNewBalloon = parcel.readInt() == 1;
        this.pushIfNewBalloon = parcel.readInt() == 1;
        this.enablePrivateFlyers = parcel.readInt() == 1;
    }

    public static final Parcelable.Creator<Settings> CREATOR = new Parcelable.Creator<Settings>() {

        public Settings createFromParcel(Parcel in) {
            return new Settings(in);
        }

        public Settings[] newArray(int size) {
            return new Settings[size];
        }
    };
}
