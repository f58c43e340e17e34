/*
 * Holds one user entry from a phone search response. It is filled by streaming the fields of a
 * JSON object through Jackson and is exposed through read-only getters.
 */
package com.rennora.rennora.model;

import android.text.TextUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UserPhoneSearchResult
{
    /* JSON Field Tokens */
    private static final String FIELD_ID = "id";
    private static final String FIELD_FULL_NAME = "fullName";
    private static final String FIELD_USER_IMAGE_BASE = "userImageBase";
    private static final String FIELD_USER_IMAGE_USER_UPDATED_AT = "userImageUpdatedAt";
    private static final String FIELD_CITY = "city";
    private static final String FIELD_STATE = "state";
    private static final String FIELD_INVITATION_CODE = "invitationCode";

    private String mId;
    private String mFullName;
    private String mUserImageBase;
    private String mUserImageUpdatedAt;
    private String mCity;
    private String mState;
    private String mInvitationCode;

    /**
     * Create a user model from the JSON stream.
     */
    public UserPhoneSearchResult(JsonParser jp) throws IOException
    {
        // The parser must sit on the object's START_OBJECT, so that the first nextToken lands on a
        // field name. The loop stops at that object's END_OBJECT.
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String name = jp.getCurrentName();
            // Moves from the field name to its value. Values are kept as raw text, and fields
            // missing from the JSON stay null.
            jp.nextToken();

            if (TextUtils.equals(name, FIELD_ID))
            {
                mId = jp.getText();
            }
            else if (TextUtils.equals(name, FIELD_FULL_NAME))
            {
                mFullName = jp.getText();
            }
            else if (TextUtils.equals(name, FIELD_USER_IMAGE_BASE))
            {
                mUserImageBase = jp.getText();
            }
            else if (TextUtils.equals(name, FIELD_USER_IMAGE_USER_UPDATED_AT))
            {
                mUserImageUpdatedAt = jp.getText();
            }
            else if (TextUtils.equals(name, FIELD_CITY))
            {
                mCity = jp.getText();
            }
            else if (TextUtils.equals(name, FIELD_STATE))
            {
                mState = jp.getText();
            }
            else if (TextUtils.equals(name, FIELD_INVITATION_CODE))
            {
                mInvitationCode = jp.getText();
            }
            else if (    jp.getCurrentToken() == JsonToken.START_OBJECT
                      || jp.getCurrentToken() == JsonToken.START_ARRAY)
            {
                // An unknown object or array is skipped whole, so a nested END_OBJECT can't end
                // the loop. For example, in {"id":"7","tags":[1,2],"city":"X"} the tags array is
                // skipped and city is still read. Unknown scalar values are ignored.
                jp.skipChildren();
            }
        }
    }

    public String getId()
    {
        return mId;
    }

    public String getFullName()
    {
        return mFullName;
    }

    public String getUserImageBase()
    {
        return mUserImageBase;
    }

    public String getUserImageUpdatedAt()
    {
        return mUserImageUpdatedAt;
    }

    public String getCity()
    {
        return mCity;
    }

    public String getState()
    {
        return mState;
    }

    public String getInvitationCode()
    {
        return mInvitationCode;
    }
}
