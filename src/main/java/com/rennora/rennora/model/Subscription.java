/*
 * Models an organisation-style profile that implements both Profile and Parcelable. It is built
 * from a streaming Jackson parser, from a Parcel, or empty and then filled through setters, as
 * SearchObject.getProfile does. The parser constructor copies known keys into fields and also
 * records the id and image update time in ProfileImageUtil's cache. equals and hashCode rely on
 * the same five fields, while parcelling carries a different subset of fields.
 */
package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rennora.rennora.utils.ParcelUtil;
import com.rennora.rennora.utils.ProfileImageUtil;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonProperty;

public class Subscription implements Profile, Parcelable {
    private static final String FIELD_ID = "id";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_IMAGE_BASE = "imageBase";
    private static final String FIELD_IMAGE_UPDATE_TIME = "imageUpdatedAt";
    private static final String FIELD_USER_STATUS = "userStatus";
    private static final String FIELD_PUBLIC = "public";
    private static final String FIELD_USER_BIO = "bio";
    private static final String FIELD_BUDDIES_COUNT = "buddiesCount";

    @JsonProperty
    private String mId;
    @JsonProperty
    private String mTitle;
    @JsonProperty
    private String mImageBase;
    /**
     * The count is kept as text exactly as the JSON gave it, so a buddiesCount of 12 is stored as
     * "12".
     */
    private String mBuddyCount;
    @JsonProperty
    private String mImageUpdateAt;
    /**
     * This field backs both the bio and the description accessors, and it is read from the JSON
     * key "bio".
     */
    private String mDescription;
    @JsonProperty
    private boolean mIsPublic;
    @JsonProperty
    private SubscriptionType mType;
    private UserStatus mUserStatus;
    private List<Flyer> mPreloadedFlyers;
    /**
     * The starting flyer is set only by its setter or from a Parcel, never from JSON.
     */
    private Flyer mStartingFlyer;
    private boolean mIsAlreadyPreloaded;

    public Subscription() {

    }

    /**
     * The parser must sit on the object's START_OBJECT. Each loop step reads a field name,
     * advances to its value and stops at the matching END_OBJECT. Unknown keys with object or
     * array values are skipped whole, so their inner tokens are not mistaken for fields.
     */
    public Subscription(JsonParser jp) throws IOException {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if (TextUtils.equals(fieldName, FIELD_ID)) {
                this.mId = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_TITLE)) {
                this.mTitle = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_PUBLIC)) {
                // Only the exact text "true" sets the flag, which covers both a JSON true literal
                // and the string "true". Anything else gives false.
                this.mIsPublic = "true".equals(jp.getText());
            } else if (TextUtils.equals(fieldName, FIELD_USER_STATUS)) {
                // The text must spell a UserStatus constant exactly, because valueOf throws
                // otherwise and nothing here catches it.
                this.mUserStatus = UserStatus.valueOf(jp.getText());
            } else if (TextUtils.equals(fieldName, FIELD_BUDDIES_COUNT)) {
                this.mBuddyCount = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_TYPE)) {
                // A null type, or one that names no SubscriptionType constant, falls back to
                // artist instead of failing.
                String type = jp.getText();
                try {
                    if (type == null) {
                        this.mType = SubscriptionType.artist;
                    } else {
                        this.mType = SubscriptionType.valueOf(type);
                    }
                } catch (Throwable e) {
                    this.mType = SubscriptionType.artist;
                }
            } else if (TextUtils.equals(fieldName, FIELD_IMAGE_BASE)) {
                this.mImageBase = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_USER_BIO)) {
                this.mDescription = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_IMAGE_UPDATE_TIME)) {
                this.mImageUpdateAt = jp.getText();
            } else if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                jp.skipChildren();
            }
        }
        // This runs after the whole object is read, so the cache gets the final id and image
        // update time, whatever was read, including null.
        ProfileImageUtil.addImageTimeStampToCache(mId, mImageUpdateAt);
    }

    public String getId() {
        return mId;
    }

    public String getBio() {
        return mDescription;
    }

    public void setBio(String bio) {
        mDescription = bio;
    }

    public void setFullName(String name) {
        mTitle = name;
    }

    public void setStartingFlyer(Flyer flyer) {
        mStartingFlyer = flyer;
    }

    public Flyer getStartingFlyer() {
        return mStartingFlyer;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Full name and title are the same field, since setFullName also writes mTitle.
     */
    public String getFullName() {
        return getTitle();
    }

    public String getImageBase() {
        return mImageBase;
    }

    public String getImageUpdateAt() {
        return mImageUpdateAt;
    }

    public boolean isPublic() {
        return mIsPublic;
    }

    public SubscriptionType getType() {
        return mType;
    }

    public UserStatus getUserStatus() {
        return mUserStatus;
    }
    public String getBuddyCount() {
        return mBuddyCount;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the public flag, id, image base, title and type, and ignores the bio,
        // buddy count, user status and flyers. mId must be non-null because it is dereferenced
        // directly.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Subscription that = (Subscription) o;

        if (mIsPublic != that.mIsPublic) {
            return false;
        }
        if (!mId.equals(that.mId)) {
            return false;
        }
        if (mImageBase != null ? !mImageBase.equals(that.mImageBase) : that.mImageBase != null) {
            return false;
        }
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) {
            return false;
        }
        return mType == that.mType;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, in a 31-multiplier chain, so equal
        // subscriptions hash alike. mId must be set here too.
        int result = mId.hashCode();
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mImageBase != null ? mImageBase.hashCode() : 0);
        result = 31 * result + (mIsPublic ? 1 : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    public void setPublic(boolean isPublic) {
        this.mIsPublic = isPublic;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setType(SubscriptionType type) {
        this.mType = type;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setImageBase(String imageBase) {
        this.mImageBase = imageBase;
    }

    public void setImageUpdateAt(String imageUpdateTime) {
        this.mImageUpdateAt = imageUpdateTime;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setUserStatus(UserStatus userStatus) {
       this.mUserStatus = userStatus;
    }

    public Subscription(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must mirror readFromParcel: id, title, image base, buddy count, description,
        // public flag, then starting flyer. Image update time, type and user status are not
        // written, so they come back null after a round trip.
        ParcelUtil.writeStringToParcel(parcel, mId);
        ParcelUtil.writeStringToParcel(parcel, mTitle);;
        ParcelUtil.writeStringToParcel(parcel, mImageBase);
        ParcelUtil.writeStringToParcel(parcel, mBuddyCount);
        ParcelUtil.writeStringToParcel(parcel, mDescription);
        parcel.writeInt(mIsPublic  ? 1 : 0);
        parcel.writeParcelable(mStartingFlyer,i);
    }

    public void readFromParcel(Parcel parcel) {
        mId = ParcelUtil.readStringFromParcel(parcel);
        mTitle = ParcelUtil.readStringFromParcel(parcel);
        mImageBase = ParcelUtil.readStringFromParcel(parcel);
        mBuddyCount = ParcelUtil.readStringFromParcel(parcel);
        mDescription =  ParcelUtil.readStringFromParcel(parcel);
        mIsPublic = parcel.readInt() == 1;
        // Uses Flyer's class loader so that the nested Parcelable can be recreated.
        mStartingFlyer = parcel.readParcelable(Flyer.class.getClassLoader());
    }

    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {

        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };
}
