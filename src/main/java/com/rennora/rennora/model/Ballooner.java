/*
 * Records one user's balloon: the user's id, full name and image base, and the time it was made.
 * It is built either from a JSON object read by a streaming Jackson parser, with parseArray
 * reading a whole array, or from the current user at the present moment. getProfile builds a User
 * from the stored fields once and then reuses it.
 */
package com.rennora.rennora.model;

import android.text.TextUtils;

import com.rennora.rennora.RennoraApplication;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class Ballooner {
    private static final String FIELD_USER_IMAGE_BASE = "userImageBase";
    private static final String FIELD_USER_ID = "userId";
    private static final String FIELD_USER_NAME = "userFullName";
    private static final String FIELD_BALLOONED_AT = "balloonedAt";
    private String mUserImageBase;
    private String mUserId;
    private String mUserFullName;
    private DateTime mCreateTime;
    private User mUser;

    public Ballooner(final JsonParser jp) throws IOException {
        // Expects the parser on the object's START_OBJECT; each pass reads a field name, steps
        // onto its value, and the loop stops at the matching END_OBJECT.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if (TextUtils.equals(fieldName, FIELD_BALLOONED_AT)) {
                // The text must match this pattern, which reads it as UTC with milliseconds and a
                // literal Z; it is then shifted into the device's default zone.
                mCreateTime = DateTime.parse(jp.getText(), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC));
                mCreateTime = mCreateTime.withZone(DateTimeZone.getDefault());
            }
            else if (TextUtils.equals(fieldName, FIELD_USER_IMAGE_BASE)) {
                mUserImageBase = jp.getText();
            }
            else if (TextUtils.equals(fieldName, FIELD_USER_ID)) {
                mUserId = jp.getText();
            }
            else if (TextUtils.equals(fieldName, FIELD_USER_NAME)) {
                mUserFullName = jp.getText();
            }
            else if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                jp.skipChildren();
            }
        }
    }

    public Ballooner() {
        // Needs a signed-in user, since its fields are read at once; the time is now, in the
        // default zone.
        User user = RennoraApplication.getCurrentUser();
        mUserFullName = user.getFullName();
        mUserId = user.getId();
        mUserImageBase = user.getImageBase();
        mCreateTime = new DateTime();
    }

    public String getUserFullName() {
        return mUserFullName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserImageBase() {
        return mUserImageBase;
    }

    public DateTime getCreateTime() {
        return mCreateTime;
    }

    public static ArrayList<Ballooner> parseArray(final JsonParser jp) throws IOException {
        ArrayList<Ballooner> ballooners = new ArrayList<Ballooner>();
        // The parser must sit on START_ARRAY or a JSON null, and null yields an empty list; each
        // nextToken moves onto the next object's START_OBJECT for the constructor to read.
        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                ballooners.add(new Ballooner(jp));
            }
        }
        return ballooners;
    }

    public void setUserId(final String id) {
        mUserId = id;
    }

    public void setUserFullName(final String userFullName) {
        mUserFullName = userFullName;
    }

    public Profile getProfile() {
        // The full name goes into the first-name field; once built, the User is cached, so later
        // setUserId or setUserFullName calls do not reach it.
        if (mUser == null) {
            User user = new User();
            user.setId(mUserId);
            user.setFirstName(mUserFullName);
            user.setImageBase(mUserImageBase);
            mUser = user;
        }
        return mUser;
    }

    public String getImageUpdatedAt() {
        return null;
    }
}
