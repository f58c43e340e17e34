/*
 * Holds the display data of one photo post: author, image references, creation time, flyer and
 * balloon state. One constructor copies fields from a Post and its Flyer; the other streams them
 * from a Jackson parser and, when the object ends, records the author's image timestamp in the
 * profile image cache. addBallooner and removeBalloonerAndRestorePrevious form an undo pair around
 * the first ballooner and the balloon count. getProfile turns the author fields into a User or a
 * Subscription, chosen by the host-post flag.
 */
package com.rennora.rennora.model;

import android.text.TextUtils;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.utils.ProfileImageUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Photo post element, built from a {@link Post} or parsed from JSON. Also acts as a {@link Balloonable}.
 */
public class RealTimePhoto implements Balloonable{
    /**
     * Keys compared with each field name in the parser constructor; a field not matched there is
     * skipped if its value is an object or array and otherwise passed over.
     */
    private static final String FIELD_CREATE_TIME = "createdAt";
    private static final String FIELD_UPDATE_TIME = "updatedAt";
    private static final String FIELD_USER_NAME = "userFullName";
    private static final String FIELD_USER_ID = "userId";
    private static final String FIELD_IMAGE_BASE = "imageBase";
    private static final String FIELD_IMAGE_UPDATED_AT = "imageUpdatedAt";
    private static final String FIELD_USER_IMAGE_BASE = "userImageBase";
    private static final String FIELD_USER_IMAGE_UPDATED_AT = "userImageUpdatedAt";
    private static final String FIELD_FLYER_ID = "flyerId";
    private static final String FIELD_ID = "id";
    private static final String FIELD_OFFSET = "offset";
    private static final String FIELD_HOST_POST = "hostPost";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_LOW_RES_IMAGE = "lowResImage";
    private static final String FIELD_FLYER = "flyer";

    private static final String FIELD_VIEWED = "viewed";
    private static final String FIELD_COMMENT_COUNT = "commentCount";
    private static final String FIELD_BALLOONABLE = "balloonable";
    private static final String FIELD_POPPABLE = "poppable";
    private static final String FIELD_BALLOONER_COUNT = "balloonersCount";
    private static final String FIELD_FIRST_BALLOONER = "firstBallooner";

    private static final String FIELD_DELETED = "deleted";

    /**
     * Set in the default time zone by the JSON constructor; the Post constructor keeps the Post's
     * value and zone as given.
     */
    private DateTime mCreateTime;

    private String mUserFullName;
    private String mImageBase;
    private String mImageUpdatedAt;

    private String mUserId;
    private String mUserImageBase;
    private String mUserImageUploadedAt;


    private String mId;
    private String mFlyerId;

    private String mLowResImage;
    private String mTitle;
    /**
     * Picks Subscription over User in getProfile. Only the JSON constructor sets it, so objects
     * built from a Post always yield a User.
     */
    private boolean mIsHostPost;

    private int mOffset;

    /**
     * Raised by addBallooner and lowered by removeBalloonerAndRestorePrevious, one per call.
     */
    private int mBalloonCount;
    private Ballooner mFirstBallooner;

    private boolean mIsBalloonable;
    private boolean mIsPoppable;

    private Flyer mFlyer;

    /**
     * The flyer must be non-null because its id is read. Title, offset, host flag and the balloon
     * fields are not copied and keep their defaults of null, 0 and false.
     */
    public RealTimePhoto(Post post, Flyer flyer) {
        mFlyer = flyer;

        mLowResImage = post.getLowResImage();

        mFlyerId = flyer.getId();

        mUserFullName = post.getUserFullName();
        mImageBase = post.getImageBase();
        mImageUpdatedAt = post.getImageUpdatedAt();

        mUserId = post.getUserId();
        mUserImageBase = post.getUserImageBase();
        mUserImageUploadedAt = post.getUserImageUpdatedAt();

        mId = post.getId();

        mCreateTime = post.getCreatedAt();

        mImageUpdatedAt = post.getImageUpdatedAt();
    }

    /**
     * The parser must sit on the object's opening brace: each nextToken then lands on a field
     * name, and the loop stops at the matching closing brace, leaving the parser there for the
     * caller.
     */
    public RealTimePhoto(JsonParser jp) throws IOException {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();

            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if (TextUtils.equals(fieldName, FIELD_IMAGE_BASE)) {
                mImageBase = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_IMAGE_UPDATED_AT)) {
                mImageUpdatedAt = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_FLYER_ID)) {
                mFlyerId = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_OFFSET)) {
                mOffset = jp.getValueAsInt();
            } else if (TextUtils.equals(fieldName, FIELD_CREATE_TIME)) {
                // Accepts only text in the fixed pattern with three fractional second digits and a
                // literal Z; other text makes DateTime.parse throw. Parsing in UTC and then
                // switching to the default zone keeps the same instant but shows it in local time.
                mCreateTime = DateTime.parse(jp.getText(),
                        DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .withZone(DateTimeZone.UTC));
                mCreateTime = mCreateTime.withZone(DateTimeZone.getDefault());
            } else if (TextUtils.equals(fieldName, FIELD_USER_NAME)) {
                mUserFullName = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_USER_IMAGE_BASE)) {
                mUserImageBase = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_USER_IMAGE_UPDATED_AT)) {
                mUserImageUploadedAt = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_USER_ID)) {
                mUserId = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_HOST_POST)) {
                // Matches the value text, so only a JSON true sets the flag; false, other values
                // or a missing field leave it false.
                mIsHostPost = TextUtils.equals(jp.getText(), "true");
            } else if (TextUtils.equals(fieldName, FIELD_LOW_RES_IMAGE)) {
                mLowResImage = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_TITLE)) {
                mTitle = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_ID)) {
                mId = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_FLYER)) {
                // The nested object is passed with the parser on its opening brace; the Flyer
                // constructor must consume up to its closing brace, or that brace would end this
                // loop early.
                mFlyer = new Flyer(jp);
            } else if (TextUtils.equals(fieldName, FIELD_BALLOONER_COUNT)) {
                mBalloonCount = jp.getValueAsInt();
            } else if (TextUtils.equals(fieldName, FIELD_FIRST_BALLOONER)) {
                // A JSON null reads as the text null, so a Ballooner is built only for a real
                // object and the field otherwise stays as it was.
                if (jp.getText() != null && !"null".equals(jp.getText())) {
                    mFirstBallooner = new Ballooner(jp);
                }
            } else if (TextUtils.equals(fieldName, FIELD_BALLOONABLE)) {
                mIsBalloonable = TextUtils.equals(jp.getText(), "true");
            } else if (TextUtils.equals(fieldName, FIELD_POPPABLE)) {
                mIsPoppable = TextUtils.equals(jp.getText(), "true");
            } else if (jp.getCurrentToken() == JsonToken.START_OBJECT ||
                    jp.getCurrentToken() == JsonToken.START_ARRAY) {
                // Ignore those fields we don't parse
                jp.skipChildren();
            }
        }

        // Runs after the whole object is read, so it sees the final id and image stamp; either can
        // be null when the JSON lacked that field.
        ProfileImageUtil.addImageTimeStampToCache(mUserId, mUserImageUploadedAt);
    }

    public String getUserFullName() {
        return mUserFullName;
    }

    public String getImageBase() {
        return mImageBase;
    }

    public String getImageUpdatedAt() {
        return mImageUpdatedAt;
    }

    public String getUserImageBase() {
        return mUserImageBase;
    }

    public String getUserImageUploadedAt() {
        return mUserImageUploadedAt;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getId() {
        return mId;
    }

    /**
     * Ballooner methods
     */
    @Override
    public Ballooner getFirstBallooner() {
        return mFirstBallooner;
    }

    @Override
    public int getBalloonCount() {
        return mBalloonCount;
    }

    @Override
    public DateTime getDateTime() {
        return mCreateTime;
    }

    @Override
    public String getTemplatePostUrl() {
        // The trailing %s is left for the caller to fill; for flyer f1 and post p9 the result is
        // v2/flyers/f1/posts/p9/%s.
        return "v2/flyers/" + mFlyerId + "/posts/" + mId + "/%s";
    }

    @Override
    public float getBalloonOffsetPercent() {
        return 0f;
    }

    @Override
    public int getTopOffset() {
        return 20;
    }

    @Override
    public Ballooner addBallooner() {
        // Saved and returned so the caller can pass it back to removeBalloonerAndRestorePrevious
        // to undo this call.
        Ballooner previousBallooner = mFirstBallooner;
        mFirstBallooner = new Ballooner();
        // Needs a current user; the new ballooner carries only that user's id and full name.
        mFirstBallooner.setUserId(RennoraApplication.getCurrentUser().getId());
        mFirstBallooner.setUserFullName(RennoraApplication.getCurrentUser().getFullName());
        mBalloonCount++;

        return previousBallooner;
    }

    @Override
    public void removeBalloonerAndRestorePrevious(Ballooner previousBallooner) {
        // Restores whatever is passed, null included, and decrements with no lower bound, so each
        // call should pair with one earlier addBallooner.
        mFirstBallooner = previousBallooner;
        mBalloonCount--;
    }

    @Override
    public void setFirstBallooner(Ballooner ballooner) {
        mFirstBallooner = ballooner;
    }

    @Override
    public boolean isBalloonable() {
        return mIsBalloonable;
    }

    @Override
    public void setBalloonable(boolean balloonable) {
        mIsBalloonable = balloonable;
    }

    public DateTime getCreateTime() {
        return mCreateTime;
    }

    @Override
    public String getFlyerId() {
        return mFlyerId;
    }

    @Override
    public String getPostId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getLowResImage() {
        return mLowResImage;
    }

    public int getOffset() {
        return mOffset;
    }

    public Flyer getFlyer() {
        return mFlyer;
    }

    public boolean isHostPost() {
        return mIsHostPost;
    }

    /**
     * Return the 'profile' of this element: a Subscription if isHostPost is true,
     * otherwise a User.
     */
    public Profile getProfile() {
        // Builds a new object on each call, so edits to the returned profile do not reach this
        // photo.
        Profile profile;
        if (!isHostPost()) {
            User user = new User();
            user.setId(mUserId);
            // The full name goes into the first-name field here, while the Subscription branch
            // uses it as the title.
            user.setFirstName(mUserFullName);
            user.setImageBase(mUserImageBase);
            user.setImageUpdateTime(mUserImageUploadedAt);

            profile = user;
        } else {
            Subscription subscription = new Subscription();
            subscription.setId(mUserId);
            subscription.setTitle(mUserFullName);
            subscription.setImageBase(mUserImageBase);
            subscription.setImageUpdateAt(mUserImageUploadedAt);

            profile = subscription;
        }

        return profile;
    }

    @Override
    public String getPostUserId() {
        // Not available for this element
        return null;
    }


    /**
     * @return The default message used when this photo is shared.
     */

    public String getMessageText() {
        // Needs a current user; a null full name becomes the text null through string
        // concatenation.
        return RennoraApplication.getCurrentUser().getFullName() + " shared this photo via Rennora!";
    }
}
