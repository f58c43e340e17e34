/*
 * Wraps one search hit from JSON into a Parcelable value whose kind, read from the "_type" key, is
 * user, flyer or anything else treated as an organisation. The JSON constructor fills every field
 * through the lenient getJson helpers, so absent keys leave null, false or zero instead of
 * failing. getItemTypeId picks the kind, and getProfile turns the hit into a User or Subscription
 * profile. Writing to and reading from a Parcel share one fixed field order.
 */
package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rennora.rennora.utils.ParcelUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search object
 */
public class SearchObject implements Parcelable {

    /**
     * These are the JSON keys the JSON constructor reads. "_type" decides the hit's kind, while
     * "type" is kept separately in mFlyerType and "_score" fills mScore.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_TYPE = "_type";
    public static final String FIELD_IMAGE_BASE = "imageBase";
    public static final String FIELD_IMAGE_UPDATED_AT = "imageUpdatedAt";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_USER_IS_BUDDY = "userIsBuddy";
    public static final String FIELD_USER_IS_HOSTING = "userIsHosting";
    public static final String FIELD_DATE_TIME = "dateTime";
    private final static String FIELD_BUDDY_COUNT = "buddyCount";
    private final static String FIELD_PHONE_NUMBER = "phoneNumber";
    public final static String FIELD_FLYER_TYPE = "type";
    public static final String FIELD_SCORE = "_score";
    private static final String FIELD_USER_ID = "userId";
    private static final String FIELD_USER = "user";
    /**
     * The fields are package-private and set only by the two constructors, and the getters return
     * them unchanged. mUserIsHosting is parsed and parcelled but has no getter.
     */
    DateTime mDateTime;
    String mFlyerType;
    double mScore;
    String mPhoneNumber;
    String mUserId;
    int mBuddyCount;
    String mUser;
    String mType;
    boolean mUserIsBuddy;
    boolean mUserIsHosting;
    String mId;
    String mName;
    String mImageUpdatedAt;
    String mImageBase;

    public SearchObject(Parcel in) {

        readFromParcel(in);
    }

    public SearchObject(JSONObject jsonObject) {

        mType = getJsonString(jsonObject, FIELD_TYPE);
        mImageBase = getJsonString(jsonObject, FIELD_IMAGE_BASE);
        mImageUpdatedAt = getJsonString(jsonObject, FIELD_IMAGE_UPDATED_AT);
        mName = getJsonString(jsonObject, FIELD_NAME);
        mId = getJsonString(jsonObject, FIELD_ID);
        mUserIsBuddy = getJsonBoolean(jsonObject, FIELD_USER_IS_BUDDY);
        mUserIsHosting = getJsonBoolean(jsonObject, FIELD_USER_IS_HOSTING);
        // dateTime is optional: a null or empty value leaves mDateTime null, so callers of
        // getDateTime must allow for null.
        String createdDate = getJsonString(jsonObject, FIELD_DATE_TIME);
        if (!TextUtils.isEmpty(createdDate)) {
            // The text must match this pattern exactly, with milliseconds and a literal Z, and is
            // read as UTC. Any other shape makes DateTime.parse throw, and the exception leaves
            // the constructor.
            mDateTime = DateTime.parse(createdDate, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC));
            // This keeps the same instant but shows it in the device's default zone, so
            // 12:00:00.000Z becomes 14:00 in a zone two hours ahead of UTC.
            mDateTime = mDateTime.withZone(DateTimeZone.getDefault());
        }

        mFlyerType = getJsonString(jsonObject, FIELD_FLYER_TYPE);

        mScore = getJsonDouble(jsonObject, FIELD_SCORE);

        mPhoneNumber = getJsonString(jsonObject, FIELD_PHONE_NUMBER);

        // A missing or non-numeric buddyCount reads as 0, the same as a real count of zero.
        mBuddyCount = getJsonInt(jsonObject, FIELD_BUDDY_COUNT);

        mUser = getJsonString(jsonObject, FIELD_USER);

        mUserId = getJsonString(jsonObject, FIELD_USER_ID);
    }

    public int getBuddyCount() {
        return mBuddyCount;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public double getScore() {
        return mScore;
    }

    public String getFlyerType() {
        return this.mFlyerType;
    }

    public DateTime getDateTime() {
        return mDateTime;
    }

    public boolean isUserIsBuddy() {
        return this.mUserIsBuddy;
    }

    public String getType() {
        return this.mType;
    }

    public String getUser() {
        return mUser;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getImageBase() {
        return mImageBase;
    }

    public String getImageUpdatedAt() {
        return mImageUpdatedAt;
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }

    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel parcel) {

        // Must read in exactly the order writeToParcel writes: nine strings, then the buddy count,
        // the score, two 1/0 booleans and finally the serialised DateTime. Reordering either side
        // shifts every later value.
        mPhoneNumber = ParcelUtil.readStringFromParcel(parcel);
        mFlyerType = ParcelUtil.readStringFromParcel(parcel);
        mType = ParcelUtil.readStringFromParcel(parcel);
        mImageBase = ParcelUtil.readStringFromParcel(parcel);
        mImageUpdatedAt = ParcelUtil.readStringFromParcel(parcel);
        mName = ParcelUtil.readStringFromParcel(parcel);
        mId = ParcelUtil.readStringFromParcel(parcel);
        mUserId = ParcelUtil.readStringFromParcel(parcel);
        mUser = ParcelUtil.readStringFromParcel(parcel);

        mBuddyCount = parcel.readInt();
        mScore = parcel.readDouble();
        mUserIsBuddy = parcel.readInt() == 1;
        mUserIsHosting = parcel.readInt() == 1;

        mDateTime = (DateTime) parcel.readSerializable();
    }

    public void writeToParcel(Parcel parcel, int i) {

        ParcelUtil.writeStringToParcel(parcel, mPhoneNumber);
        ParcelUtil.writeStringToParcel(parcel, mFlyerType);
        ParcelUtil.writeStringToParcel(parcel, mType);
        ParcelUtil.writeStringToParcel(parcel, mImageBase);
        ParcelUtil.writeStringToParcel(parcel, mImageUpdatedAt);
        ParcelUtil.writeStringToParcel(parcel, mName);
        ParcelUtil.writeStringToParcel(parcel, mId);
        ParcelUtil.writeStringToParcel(parcel, mUserId);
        ParcelUtil.writeStringToParcel(parcel, mUser);

        parcel.writeInt(mBuddyCount);
        parcel.writeDouble(mScore);
        // Booleans travel as int 1 or 0, and readFromParcel treats only 1 as true.
        parcel.writeInt(mUserIsBuddy ? 1 : 0);
        parcel.writeInt(mUserIsHosting ? 1 : 0);

        parcel.writeSerializable(mDateTime);
    }

    /**
     * Returns null when the key is missing or getString throws a JSONException. The exception is
     * dropped so that one bad field does not stop parsing of the rest.
     */
    private String getJsonString(JSONObject jsonObject, String fieldName) {

        String res = null;
        try {
            res = jsonObject.getString(fieldName);
        } catch (JSONException e) {

        }
        return res;
    }

    /**
     * Follows the same lenient pattern as getJsonString. The fallbacks are false here, 0 for
     * getJsonInt and 0.0 for getJsonDouble.
     */
    private boolean getJsonBoolean(JSONObject jsonObject, String fieldName) {
        boolean res = false;
        try {
            res = jsonObject.getBoolean(fieldName);
        } catch (JSONException e) {

        }
        return res;
    }

    private int getJsonInt(JSONObject jsonObject, String fieldName) {
        int res = 0;
        try {
            res = jsonObject.getInt(fieldName);
        } catch (JSONException e) {

        }
        return res;
    }

    private double getJsonDouble(JSONObject jsonObject, String fieldName) {
        double res = 0;
        try {
            res = jsonObject.getDouble(fieldName);
        } catch (JSONException e) {

        }
        return res;
    }

    public SearchType getItemTypeId() {
        // "user" maps to User and "flyer" to Flyer, and every other value, such as "org", falls
        // through to Org. mType must be non-null here.
        return this.mType.equals("user")? SearchType.User : this.mType.equals("flyer")? SearchType.Flyer: SearchType.Org;
    }

    public Profile getProfile() {
        // Organisations become a Subscription with mName as the title. Users and flyers both
        // become a User with mName as the first name and an empty last name, and either branch
        // copies the id and image fields.
        if(getItemTypeId() == SearchType.Org){
            Subscription subscription = new Subscription();
            subscription.setId(mId);
            subscription.setImageBase(mImageBase);
            subscription.setImageUpdateAt(mImageUpdatedAt);
            subscription.setTitle(mName);
            return subscription;
        }else{
            User user = new User();
            user.setId(mId);
            user.setImageBase(mImageBase);
            user.setImageUpdateTime(mImageUpdatedAt);
            user.setFirstName(mName);
            user.setLastName("");
            return user;
        }
    }

    /**
     * Rebuilds instances through the Parcel constructor, which delegates to readFromParcel.
     */
    public static final Creator<SearchObject> CREATOR = new Creator<SearchObject>() {

        public SearchObject createFromParcel(Parcel in) {
            return new SearchObject(in);
        }

        public SearchObject[] newArray(int size) {
            return new SearchObject[size];
        }
    };
}
