/*
 * Models one post or comment in a flyer, built in three ways: from a streaming Jackson JSON
 * parser, from the current user's profile when the device creates it (update), or from a Parcel.
 * The JSON constructor reads one object field by field, calls itself for nested comments, and then
 * records the author's image timestamp with ProfileImageUtil. The balloon methods apply a change
 * locally and return what is needed to undo it, and the comment methods keep mCommentCount in step
 * with the comment list. writeToParcel and readFromParcel must handle the same fields in the same
 * order.
 */
package com.rennora.rennora.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.utils.ParcelUtil;
import com.rennora.rennora.utils.ProfileImageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class Post implements Parcelable, Balloonable {
    private static final String TAG = "Post";

    private static final String FIELD_USER_FULL_NAME = "userFullName";
    private static final String FIELD_TEXT = "text";
    private static final String FIELD_USER_ID = "userId";
    private static final String FIELD_USER_IMAGE_UPDATED_AT = "userImageUpdatedAt";
    private static final String FIELD_IMAGE_UPDATED_AT = "imageUpdatedAt";
    private static final String FIELD_USER_IMAGE_BASE = "userImageBase";
    private static final String FIELD_IMAGE_BASE = "imageBase";
    private static final String FIELD_LOW_RES_IMAGE = "lowResImage";
    private static final String FIELD_VIEWED = "viewed";
    private static final String FIELD_GIF = "gif";
    private static final String FIELD_BALLOONABLE = "balloonable";
    private static final String FIELD_POPPABLE = "poppable";
    private static final String FIELD_COMMENT_COUNT = "commentCount";
    private static final String FIELD_BALLOONER_COUNT = "balloonersCount";
    private static final String FIELD_FIRST_BALLOONER = "firstBallooner";
    private static final String FIELD_ID = "id";
    private static final String FIELD_FLYER_ID = "flyerId";
    private static final String FIELD_LAST_COMMENT = "lastComment";
    private static final String FIELD_LAST_COMMENTS = "lastComments";
    private static final String FIELD_HOST_POST = "hostPost";
    private static final String FIELD_VIDEO = "video";
    private static final String FIELD_CREATED_AT = "createdAt";
    private static final String FIELD_OFFSET = "offset";
    private static final String FIELD_MENTIONS = "mentions";
    private static final String FIELD_CAPTION_MENTIONS = "captionMentions";
    private static final String FIELD_CAPTION = "caption";
    private static final String FIELD_HOST_BALLOONED = "hostBallooned";

    private String mId;
    private String mUserFullName;
    private String mText;
    private String mUserId;
    private String mFlyerId;
    private Bitmap mBitmap;
    private DateTime mCreatedAt;
    private String mUserImageBase;
    private String mImageBase;
    private String mUserImageUpdatedAt;
    private String mImageUpdatedAt;
    private String mLowResImage;
    private String mCaption;
    private boolean mIsViewed;
    private boolean mIsVideo;
    private boolean mIsGif;
    private int mCommentCount;
    /**
     * Starts true, so a post whose JSON has no "balloonable" key can still be ballooned.
     */
    private boolean mIsBalloonable = true;
    private boolean mIsPoppable;
    private int mBalloonCount;
    private boolean mIsHostPost;
    private Ballooner mFirstBallooner;
    /**
     * Set by the update methods and cleared by setId once the post has a real id.
     */
    private boolean mLocalPost = false;
    private boolean mDeleted;
    private boolean mHostBallooned;
    private String mParentPostId;
    private int mParentPostOffset;
    /**
     * Starts as an empty list so readFromParcel's readTypedList and addComment always have a list
     * to fill; parsePostArray also always returns a list.
     */
    private List<Post> mLastComments = new ArrayList<>();
    private Post mLastComment;
    private int mOffset;
    private List<Mention> mMentions = new ArrayList<>();
    private List<Mention> mCaptionMentions = new ArrayList<>();
    /**
     * Built lazily and cached by getProfile.
     */
    private Profile mProfile;
    private boolean isActive;
    private String mCallbackId;

    public Post() {
    }

    /**
     * The parser must be at the START_OBJECT of a post; the object is read up to and including its
     * END_OBJECT. The flyerId argument is a default that a "flyerId" key overrides. Nested
     * comments take mFlyerId as it stands when they are reached, so if "flyerId" comes after
     * "lastComment" in the JSON, the comment gets the argument's value. Any exception is logged
     * and parsing stops, leaving a partly filled post and the parser inside the object.
     */
    public Post(String flyerId, JsonParser jp) throws IOException {
        mFlyerId = flyerId;
        try {
            String name;
            while ((jp.nextToken()) != JsonToken.END_OBJECT) {
                name = jp.getCurrentName();
                // Moves from the FIELD_NAME token onto its value, so each branch below reads the
                // value token.
                jp.nextToken();
                if (TextUtils.equals(name, FIELD_USER_FULL_NAME)) {
                    mUserFullName = jp.getText();
                } else if (TextUtils.equals(name, FIELD_ID)) {
                    mId = jp.getText();
                } else if (TextUtils.equals(name, FIELD_FLYER_ID)) {
                    mFlyerId = jp.getText();
                } else if (TextUtils.equals(name, FIELD_TEXT)) {
                    mText = jp.getText();
                } else if (TextUtils.equals(name, FIELD_USER_ID)) {
                    mUserId = jp.getText();
                } else if (TextUtils.equals(name, FIELD_USER_IMAGE_BASE)) {
                    mUserImageBase = jp.getText();
                } else if (TextUtils.equals(name, FIELD_USER_IMAGE_UPDATED_AT)) {
                    mUserImageUpdatedAt = jp.getText();
                } else if (TextUtils.equals(name, FIELD_IMAGE_BASE)) {
                    mImageBase = jp.getText();
                } else if (TextUtils.equals(name, FIELD_IMAGE_UPDATED_AT)) {
                    mImageUpdatedAt = jp.getText();
                } else if (TextUtils.equals(name, FIELD_LOW_RES_IMAGE)) {
                    mLowResImage = jp.getText();
                } else if (TextUtils.equals(name, FIELD_VIEWED)) {
                    // Boolean keys are matched by their text, so JSON true and the string "true"
                    // both give true, and anything else gives false.
                    mIsViewed = TextUtils.equals(jp.getText(), "true");
                } else if (TextUtils.equals(name, FIELD_HOST_BALLOONED)) {
                    mHostBallooned = TextUtils.equals(jp.getText(), "true");
                } else if (TextUtils.equals(name, FIELD_VIDEO)) {
                    mIsVideo = TextUtils.equals(jp.getText(), "true");
                } else if (TextUtils.equals(name, FIELD_GIF)) {
                    mIsGif = TextUtils.equals(jp.getText(), "true");
                } else if (TextUtils.equals(name, FIELD_HOST_POST)) {
                    mIsHostPost = TextUtils.equals(jp.getText(), "true");
                } else if (TextUtils.equals(name, FIELD_BALLOONABLE)) {
                    mIsBalloonable = TextUtils.equals(jp.getText(), "true");
                } else if (TextUtils.equals(name, FIELD_POPPABLE)) {
                    mIsPoppable = TextUtils.equals(jp.getText(), "true");
                } else if (TextUtils.equals(name, FIELD_COMMENT_COUNT)) {
                    // Count values are read with getValueAsInt, which also reads numbers given as
                    // strings.
                    mCommentCount = jp.getValueAsInt();
                } else if (TextUtils.equals(name, FIELD_CREATED_AT)) {
                    // Expects UTC with exactly three millisecond digits and a literal Z, then
                    // converts to the device's default zone. A timestamp without milliseconds
                    // throws, the outer catch logs it, and every field after createdAt stays
                    // unread.
                    mCreatedAt = DateTime.parse(jp.getText(), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC));
                    mCreatedAt = mCreatedAt.withZone(DateTimeZone.getDefault());
                } else if (TextUtils.equals(name, FIELD_BALLOONER_COUNT)) {
                    mBalloonCount = jp.getValueAsInt();
                } else if (TextUtils.equals(name, FIELD_FIRST_BALLOONER)) {
                    // A JSON null reads as the text "null", so the Ballooner is only built when
                    // the value is an actual object.
                    if (jp.getText() != null && !"null".equals(jp.getText())) {
                        mFirstBallooner = new Ballooner(jp);
                    }
                } else if (TextUtils.equals(name, FIELD_LAST_COMMENT)) {
                    if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                        // Recursion: the comment is parsed as a full Post and consumes its own
                        // object, so this loop then continues with the next key.
                        mLastComment = new Post(mFlyerId, jp);
                    }
                } else if (TextUtils.equals(name, FIELD_LAST_COMMENTS)) {
                    mLastComments = parsePostArray(mFlyerId, jp);
                } else if (TextUtils.equals(name, FIELD_MENTIONS)) {
                    mMentions = parseMentionArray(jp);
                } else if (TextUtils.equals(name, FIELD_CAPTION_MENTIONS)) {
                    mCaptionMentions = parseMentionArray(jp);
                } else if (TextUtils.equals(name, FIELD_CAPTION)) {
                    // The caption is an object; only its "text" entry is kept (see parseCaption).
                    mCaption = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : parseCaption(jp);
                } else if (TextUtils.equals(name, FIELD_OFFSET)) {
                    mOffset = jp.getValueAsInt();
                } else if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    jp.skipChildren();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "DOH", ex);
        }

        // Runs even when parsing failed part way, possibly with null values.
        ProfileImageUtil.addImageTimeStampToCache(mUserId, mUserImageUpdatedAt);
    }

    /**
     * Fills a text post authored by the current user. With no current user it returns false and
     * leaves every field unchanged. The mentions list is stored as the caller's own list, so later
     * changes to that list show here.
     */
    public boolean update(String flyerId, String message, List<Mention> mentions, boolean localPost) {
        Profile profile = RennoraApplication.getCurrentUser();
        if (profile == null) {
            Log.e(TAG, "Null profile!");
            return false;
        }

        mUserFullName = profile.getFullName();
        mText = message;
        mUserId = profile.getId();
        // The device's current time in the default zone, matching the zone the JSON path converts
        // to.
        mCreatedAt = DateTime.now();
        mUserImageBase = profile.getImageBase();
        mUserImageUpdatedAt = profile.getImageUpdateAt();
        mLocalPost = localPost;
        mFlyerId = flyerId;
        mMentions = mentions;
        return true;
    }

    /**
     * Photo variant: clearing mText makes getStringType report "photo". Mentions are left as they
     * were.
     */
    public boolean update(String flyerId, Bitmap bitmap, boolean localPost) {
        Profile profile = RennoraApplication.getCurrentUser();
        if (profile == null) {
            Log.e(TAG, "Null profile!");
            return false;
        }

        mUserFullName = profile.getFullName();
        mText = null;
        mUserId = profile.getId();
        mCreatedAt = DateTime.now();
        mUserImageBase = profile.getImageBase();
        mUserImageUpdatedAt = profile.getImageUpdateAt();
        mBitmap = bitmap;
        mLocalPost = localPost;
        mFlyerId = flyerId;
        return true;
    }

    public boolean isLocalPost() {
        return mLocalPost;
    }

    /**
     *
     *   Balloonable interface overrides
     *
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
        return mCreatedAt;
    }

    @Override
    public String getTemplatePostUrl() {
        // Returns a path with a %s placeholder for the caller to fill in. For example, flyer "f1"
        // and post "p9" give "v2/flyers/f1/posts/p9/%s". A null id appears as "null".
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

    /**
     * Optimistic balloon: makes the current user the first ballooner, adds one to the count and
     * switches the post to poppable. The returned previous ballooner is what
     * removeBalloonerAndRestorePrevious needs to undo this. Needs a current user, because getId
     * and getFullName are called on it directly.
     */
    @Override
    public Ballooner addBallooner() {
        Ballooner previousBallooner = mFirstBallooner;
        mFirstBallooner = new Ballooner();
        mFirstBallooner.setUserId(RennoraApplication.getCurrentUser().getId());
        mFirstBallooner.setUserFullName(RennoraApplication.getCurrentUser().getFullName());
        mBalloonCount++;
        setBalloonable(false);
        return previousBallooner;
    }

    @Override
    public void removeBalloonerAndRestorePrevious(Ballooner previousBallooner) {
        mFirstBallooner = previousBallooner;
        // Clamped, so a count of 0 stays 0 instead of going to -1.
        mBalloonCount = Math.max(mBalloonCount - 1, 0);
        setBalloonable(true);
    }

    @Override
    public void setFirstBallooner(Ballooner ballooner) {
        mFirstBallooner = ballooner;
    }

    public String getId() {
        return mId;
    }

    public String getUserFullName() {
        return mUserFullName;
    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
    }

    public String getUserId() {
        return mUserId;
    }

    public DateTime getCreatedAt() {
        return mCreatedAt;
    }

    public String getUserImageBase() {
        return mUserImageBase;
    }

    public String getImageBase() {
        return mImageBase;
    }

    public void setImageBase(String imageBase) {
        mImageBase = imageBase;
    }

    public String getImageUpdatedAt() {
        return mImageUpdatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in the exact order readFromParcel reads them. mBitmap, mIsGif,
        // mIsPoppable, mFirstBallooner, mLocalPost, mProfile, isActive and mCallbackId are not
        // written, so a post read back has field defaults for them (for example no first ballooner
        // and not poppable).
        ParcelUtil.writeStringToParcel(dest, mId);
        ParcelUtil.writeStringToParcel(dest, mUserFullName);
        ParcelUtil.writeStringToParcel(dest, mText);
        ParcelUtil.writeStringToParcel(dest, mUserId);
        ParcelUtil.writeStringToParcel(dest, mFlyerId);
        dest.writeSerializable(mCreatedAt);
        ParcelUtil.writeStringToParcel(dest, mUserImageBase);
        ParcelUtil.writeStringToParcel(dest, mUserImageUpdatedAt);
        ParcelUtil.writeStringToParcel(dest, mImageBase);
        ParcelUtil.writeStringToParcel(dest, mImageUpdatedAt);
        ParcelUtil.writeStringToParcel(dest, mLowResImage);
        ParcelUtil.writeStringToParcel(dest, mCaption);
        dest.writeInt(mBalloonCount);
        dest.writeInt(mIsViewed ? 1 : 0);
        dest.writeInt(mIsHostPost ? 1 : 0);
        dest.writeInt(mIsBalloonable ? 1 : 0);
        dest.writeInt(mCommentCount);
        dest.writeInt(mOffset);
        // Self references are dropped to avoid parceling this post recursively
        dest.writeParcelable((mLastComment != this) ? mLastComment : null, flags);
        // When the list contains this post, null is written in place of the list, for the same
        // recursion reason as the line above.
        dest.writeTypedList((mLastComments != null && mLastComments.contains(this)) ? null : mLastComments);
        dest.writeInt(mDeleted ? 1 : 0);
        dest.writeInt(mParentPostOffset);
        // Written with plain writeString rather than ParcelUtil, and readFromParcel reads it back
        // with readString to match.
        dest.writeString(mParentPostId);
        dest.writeInt(mIsVideo ? 1 : 0);
        dest.writeInt(mHostBallooned ? 1 : 0);
        // Each mention list travels as one string made by Mention.pack and is rebuilt by
        // Mention.unpack on the read side.
        dest.writeString(Mention.pack(mMentions));
        dest.writeString(Mention.pack(mCaptionMentions));
    }
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    public Post(Parcel in){
        readFromParcel(in);
    }

    /**
     * Also used by the Parcel constructor; any change to this read order must be mirrored in
     * writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        mId = ParcelUtil.readStringFromParcel(in);
        mUserFullName = ParcelUtil.readStringFromParcel(in);
        mText = ParcelUtil.readStringFromParcel(in);
        mUserId = ParcelUtil.readStringFromParcel(in);
        mFlyerId = ParcelUtil.readStringFromParcel(in);
        mCreatedAt = (DateTime) in.readSerializable();
        mUserImageBase = ParcelUtil.readStringFromParcel(in);
        mUserImageUpdatedAt = ParcelUtil.readStringFromParcel(in);
        mImageBase = ParcelUtil.readStringFromParcel(in);
        mImageUpdatedAt = ParcelUtil.readStringFromParcel(in);
        mLowResImage = ParcelUtil.readStringFromParcel(in);
        mCaption = ParcelUtil.readStringFromParcel(in);
        mBalloonCount = in.readInt();
        mIsViewed = in.readInt() == 1;
        mIsHostPost = in.readInt() == 1;
        mIsBalloonable = in.readInt() == 1;
        mCommentCount = in.readInt();
        mOffset = in.readInt();
        // Post's class loader lets the nested comment be recreated through CREATOR.
        mLastComment = in.readParcelable(Post.class.getClassLoader());
        // Fills the existing mLastComments list, each element being rebuilt through this class's
        // CREATOR.
        in.readTypedList(mLastComments, CREATOR);
        mDeleted = in.readInt() == 1;
        mParentPostOffset = in.readInt();
        mParentPostId = in.readString();
        mIsVideo = in.readInt() == 1;
        mHostBallooned = in.readInt() == 1;
        mMentions = Mention.unpack(in.readString());
        mCaptionMentions = Mention.unpack(in.readString());
    }

    public boolean isViewed() {
        return mIsViewed;
    }

    public void setViewed(boolean viewed) {
        this.mIsViewed = viewed;
    }

    public String getLowResImage() {
        return mLowResImage;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public String getFlyerId() {
        return mFlyerId;
    }

    @Override
    public String getPostId() {
        return mId;
    }

    @Override
    public String getPostUserId() {
        return mUserId;
    }

    public void setFlyerId(String flyerId) {
        this.mFlyerId = flyerId;
    }

    /**
     * Giving the post an id marks it as no longer local, whatever update set.
     */
    public void setId(String id) {
        this.mId = id;
        mLocalPost = false;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public Post getLastComment() {
        return mLastComment;
    }

    /**
     * Besides replacing the last comment, this adds one to the count and appends the comment to
     * mLastComments.
     */
    public void setLastComment(Post mLastComment) {
        this.mLastComment = mLastComment;
        mCommentCount++;
        if (mLastComments == null) {
            mLastComments = new ArrayList<>();
        }
        mLastComments.add(mLastComment);
    }

    /**
     * Undoes setLastComment: it restores the given comment, subtracts one from the count and drops
     * the newest list entry. It assumes nothing was appended after the comment being reverted. The
     * count is not clamped, so reverting at 0 gives -1.
     */
    public void revertLastComment(Post prevLastComment) {
        this.mLastComment = prevLastComment;
        mCommentCount--;
        if (mLastComments != null && mLastComments.size() > 0) {
            mLastComments.remove(mLastComments.size() - 1);
        }
    }

    public int getOffset() {
        return mOffset;
    }

    public boolean isHostPost() {
        return mIsHostPost;
    }

    /**
     * Built once from the author fields and cached, so later changes to those fields do not reach
     * the returned object. Host posts get a Subscription titled with the full name; others get a
     * User with the full name stored as the first name.
     */
    public Profile getProfile() {
        if (mProfile == null) {
            if (mIsHostPost) {
                Subscription subscription = new Subscription();
                subscription.setId(mUserId);
                subscription.setImageBase(mUserImageBase);
                subscription.setImageUpdateAt(mUserImageUpdatedAt);
                subscription.setTitle(mUserFullName);
                mProfile = subscription;
            } else {
                User user = new User();
                user.setId(mUserId);
                user.setImageBase(mUserImageBase);
                user.setImageUpdateTime(mUserImageUpdatedAt);
                user.setFirstName(mUserFullName);
                mProfile = user;
            }
        }

        return mProfile;
    }

    /**
     * Any non-null text, even an empty one, counts as "post"; only null text gives "photo".
     */
    public String getStringType() {
        if (mText != null) {
            return "post";
        } else {
            return "photo";
        }
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    @Override
    public boolean isBalloonable() {
        return mIsBalloonable;
    }

    /**
     * Keeps the two flags opposite: a post can either be ballooned or popped.
     */
    @Override
    public void setBalloonable(boolean balloonable) {
        mIsBalloonable = balloonable;
        mIsPoppable = !balloonable;
    }

    /**
     * The current token must be START_ARRAY or VALUE_NULL; null gives an empty list. Each
     * nextToken lands on an element's START_OBJECT, which the Post constructor consumes through
     * its END_OBJECT, so the next call sees the next element or END_ARRAY. Every element gets the
     * given flyerId as its default.
     */
    public static List<Post> parsePostArray(String flyerId, JsonParser jp) throws IOException {
        List<Post> posts = new ArrayList<>();
        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                posts.add(new Post(flyerId, jp));
            }
        }
        return posts;
    }

    /**
     * Same walk as parsePostArray, with each element object consumed by the Mention constructor.
     */
    public static List<Mention> parseMentionArray(JsonParser jp) throws IOException {
        List<Mention> mentions = new ArrayList<>();
        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                mentions.add(new Mention(jp));
            }
        }
        return mentions;
    }

    /**
     * The parser must be at the caption's START_OBJECT. It returns the caption's "text" value, or
     * null if there is none, and leaves the parser on the caption's END_OBJECT.
     */
    private static String parseCaption(JsonParser jp) throws IOException {
        String name;
        String text = null;
        while ((jp.nextToken()) != JsonToken.END_OBJECT) {
            name = jp.getCurrentName();
            jp.nextToken();
            if (TextUtils.equals(name, FIELD_TEXT)) {
                text = jp.getText();
            } else if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                jp.skipChildren();
            }
        }
        return text;
    }

    public String getUserImageUpdatedAt() {
        return mUserImageUpdatedAt;
    }

    public String getCaption() {
        return mCaption;
    }

    public List<Post> getLastComments() {
        return mLastComments;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Post does not override equals, so only the same instance is removed. The count falls only
     * when something was actually removed.
     */
    public boolean removeComment(Post comment) {
        boolean success = getLastComments().remove(comment);
        if (success) {
            mCommentCount--;
        }
        return success;
    }

    /**
     * Unlike setLastComment, this leaves mLastComment unchanged.
     */
    public void addComment(Post comment) {
        getLastComments().add(comment);
        mCommentCount++;
    }

    /**
     * Parent offset and id are kept for comments and are parceled along with the post.
     */
    public void setParentData(int parentOffset, String parentPostId) {
        mParentPostOffset = parentOffset;
        mParentPostId = parentPostId;
    }

    public int getParentPostOffset() {
        return mParentPostOffset;
    }

    public String getParentPostId() {
        return mParentPostId;
    }

    public void setCommentCount(int commentCount) {
        mCommentCount = commentCount;
    }

    public void markDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    public boolean isMarkedDeleted() {
        return mDeleted;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    public boolean isGif() {
        return mIsGif;
    }

    public List<Mention> getMentions() {
        return mMentions;
    }

    public List<Mention> getCaptionMentions() {
        return mCaptionMentions;
    }

    public void setMentions(List<Mention> mentions) {
        mMentions = mentions;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public void setHostBallooned(boolean hostBallooned) {
        this.mHostBallooned = hostBallooned;
    }

    public boolean getHostBallooned() {
        return mHostBallooned;
    }
}
