/*
 * Holds a lightweight page profile. It is built either by streaming one JSON object or by
 * unpacking a Parcel, and can be written back to a Parcel to pass between Android components. The
 * JSON constructor reads the title, follower count, image fields, id and user status, then records
 * the image timestamp in the shared profile image cache. Rank never comes from JSON; callers
 * assign it with setRank after construction. The Profile members for bio, setting the name and the
 * starting flyer do nothing or return null.
 */
package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.rennora.rennora.utils.JsonUtil;
import com.rennora.rennora.utils.ParcelUtil;
import com.rennora.rennora.utils.ProfileImageUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A model (POJO) for view a <em>interested page</em>.  These differ from other {@link com.rennora.rennora.model.Profile}s, in that
 * they store less profile information.
 */
public class TopPage implements Profile
{
    private static final String TAG = "TopPage";

    // Response JSON field names
    private static final String FIELD_ID = "id";
    /**
     * The page title is read from the firstName key of the response.
     */
    private static final String FIELD_TITLE = "firstName";
    private static final String FIELD_FOLLOWER_COUNT = "followerCount";
    private static final String FIELD_IMAGE_BASE = "imageBase";
    private static final String FIELD_IMAGE_UPDATED_AT = "imageUpdatedAt";
    private static final String FIELD_AGE_RESTRICTED = "ageRestricted";
    private static final String FIELD_USER_STATUS = "userStatus";

    /**
     * Not part of the JSON; it stays 0 until setRank is called, and it travels through the Parcel
     * with the other fields.
     */
    private int mRank;
    private int mFollowerCount;
    private String mTitle;
    private String mImageBase;
    private String mImageUpdatedAt;
    private UserStatus mUserStatus;
    private String mId;

    public TopPage(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Create a top page model from the JSON stream.
     */
    public TopPage(JsonParser jp) throws IOException
    {
        // The parser must already sit on the object's START_OBJECT token. If it doesn't, an error
        // is logged, every field keeps its default and nothing is added to the image cache.
        JsonToken token = jp.getCurrentToken();

        if (token != JsonToken.START_OBJECT)
        {
            Log.e(TAG, "JSON parsing error: First element of response was not an object.");
        }
        else
        {
            // Each pass reads one field name and then advances to its value. The loop ends at this
            // object's own END_OBJECT because nested values are skipped below.
            while (jp.nextToken() != JsonToken.END_OBJECT)
            {
                String name = jp.getCurrentName();
                jp.nextToken();

                if (TextUtils.equals(name, FIELD_FOLLOWER_COUNT))
                {
                    // The follower count is converted by JsonUtil.getJpStringInt; the other fields
                    // keep the raw token text.
                    mFollowerCount = JsonUtil.getJpStringInt(jp);
                }
                else if (TextUtils.equals(name, FIELD_TITLE))
                {
                    mTitle = jp.getText();
                }
                else if (TextUtils.equals(name, FIELD_IMAGE_BASE))
                {
                    mImageBase = jp.getText();
                }
                else if (TextUtils.equals(name, FIELD_IMAGE_UPDATED_AT))
                {
                    mImageUpdatedAt = jp.getText();
                }
                else if (TextUtils.equals(name, FIELD_USER_STATUS))
                {
                    try
                    {
                        // valueOf needs the exact constant name, such as following. Any other text
                        // throws and falls back to unFollowed.
                        mUserStatus = UserStatus.valueOf(jp.getText());
                    }
                    catch (Exception e)
                    {
                        mUserStatus = UserStatus.unFollowed;
                    }
                }
                else if (TextUtils.equals(name, FIELD_ID))
                {
                    mId = jp.getText();
                }
                else if (    jp.getCurrentToken() == JsonToken.START_OBJECT
                          || jp.getCurrentToken() == JsonToken.START_ARRAY)
                {
                    jp.skipChildren();
                }
            }

            // Save the image timestamp in the cache ... b/c we just found it
            ProfileImageUtil.addImageTimeStampToCache(mId, mImageUpdatedAt);
        }
    }

    public int getFollowerCount()
    {
        return mFollowerCount;
    }

    public String getTitle()
    {
        return mTitle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFullName()
    {
        // Profile callers get the page title as the full name.
        return mTitle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getImageBase()
    {
        return mImageBase;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getImageUpdateAt()
    {
        return mImageUpdatedAt;
    }

    public void setUserStatus(UserStatus userStatus)
    {
        mUserStatus = userStatus;
    }

    public UserStatus getUserStatus()
    {
        return mUserStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        return mId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBio()
    {
        // Do nothing
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBio(String bio)
    {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFullName(String name)
    {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStartingFlyer(Flyer flyer)
    {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Flyer getStartingFlyer()
    {
        // Do nothing
        return null;
    }

    public void setRank(int rank)
    {
        mRank = rank;
    }

    public int getRank()
    {
        return mRank;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents()
    {
        // Do nothing
        return 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other misaligns every later value.
     */
    private void readFromParcel(Parcel parcel)
    {
        mTitle = ParcelUtil.readStringFromParcel(parcel);
        mImageBase = ParcelUtil.readStringFromParcel(parcel);
        mImageUpdatedAt = ParcelUtil.readStringFromParcel(parcel);
        mId = ParcelUtil.readStringFromParcel(parcel);
        mRank = parcel.readInt();
        mFollowerCount = parcel.readInt();
        // UserStatus is an enum, so it round-trips through Java serialization, and a null status
        // comes back as null.
        mUserStatus = (UserStatus)parcel.readSerializable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Four strings first, then rank and follower count as ints, then the status;
        // readFromParcel depends on this sequence.
        ParcelUtil.writeStringToParcel(parcel, mTitle);
        ParcelUtil.writeStringToParcel(parcel, mImageBase);
        ParcelUtil.writeStringToParcel(parcel, mImageUpdatedAt);
        ParcelUtil.writeStringToParcel(parcel, mId);
        parcel.writeInt(mRank);
        parcel.writeInt(mFollowerCount);
        parcel.writeSerializable(mUserStatus);
    }

    /**
    * Parcelable.Creator that instantiates TopPage objects.
    */
    public static final Parcelable.Creator<TopPage> CREATOR = new Parcelable.Creator<TopPage>()
    {
        @Override
        public TopPage createFromParcel(Parcel in)
        {
            // Delegates to the Parcel constructor, which reads the fields in writeToParcel order.
            return new TopPage(in);
        }

        @Override
        public TopPage[] newArray(int size)
        {
            return new TopPage[size];
        }
    };
}
