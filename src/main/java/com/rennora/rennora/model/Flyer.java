/*
 * Holds one flyer (title, location title, times, images, banner data, owner, balloon state and
 * buddy lists) and builds it from a streaming JSON object, from a Parcel, or from plain
 * constructors. Post data and post counts are not kept on the instance: they live in a static map
 * keyed by flyer id, so every Flyer object with the same id reads and writes one shared
 * PostContainer through getPostContainer. Balloon state changes in undoable steps, where
 * addBallooner hands back the previous first ballooner for removeBalloonerAndRestorePrevious.
 * updateFromFlyer merges a newer copy into a held one and reports whether anything changed.
 */
package com.rennora.rennora.model;

import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.commands.GetPostsCommand;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.ParcelUtil;
import com.rennora.rennora.utils.ProfileImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Two flyers are equal, and hash alike, by mId alone, so a re-fetched copy with changed fields
 * still matches the held one in sets and maps.
 */
public class Flyer implements Parcelable, Balloonable, Postable {

    /**
     * Rebuilds a flyer through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Flyer createFromParcel(Parcel freezedFlyer) {
            return new Flyer(freezedFlyer);
        }

        public Flyer[] newArray(int size) {
            return new Flyer[size];
        }
    };
    /**
     * Static and shared by every instance, keyed by flyer id. The JSON constructor puts a fresh
     * container here, and getPostContainer adds an empty one on first use. No code in this class
     * removes entries.
     */
    private static final HashMap<String, PostContainer> POST_CONTAINERS = new HashMap<String, PostContainer>();
    /**
     * JSON key names matched by the JSON constructor. The description key is "locationTitle" and
     * fills mLocationTitle, and the buddy list is read from the literal key "followers" rather
     * than from a constant.
     */
    private static final String FIELD_BANNER_IMAGE_URL = "bannerImageUrl";
    private static final String FIELD_BANNER_LOGO_URL = "bannerLogoUrl";
    private static final String FIELD_BANNER_WEB_URL = "bannerWebUrl";
    private static final String FIELD_BANNER_WIDTH = "bannerImageWidth";
    private static final String FIELD_BANNER_HEIGHT = "bannerImageHeight";
    private static final String FIELD_FLYER_TITLE = "title";
    private static final String FIELD_FLYER_DESCRIPTION = "locationTitle";
    private static final String FIELD_IMAGE_BASE = "imageBase";
    private static final String FIELD_USER_NAME = "userFullName";
    private static final String FIELD_USER_IMAGE_BASE = "userImageBase";
    private static final String FIELD_USER_IMAGE_IMAGE_UPDATED_AT = "userImageUpdatedAt";
    private static final String FIELD_IMAGE_UPDATE_AT = "imageUpdatedAt";
    private static final String FIELD_USER_ID = "userId";
    private static final String FIELD_DATE = "dateTime";
    private static final String FIELD_END_DATE = "endTime";
    private static final String FIELD_CREATE_TIME = "createdAt";
    private static final String FIELD_UPDATE_TIME = "updatedAt";
    private static final String FIELD_POSTS = "posts";
    private static final String FIELD_UNREAD_POST_COUNT = "unreadPostCount";
    private static final String FIELD_POST_COUNT = "postCount";
    private static final String FIELD_FULL_POST_COUNT = "fullPostCount";
    private static final String FIELD_BUDDIES_COUNT = "buddiesCount";
    private static final String FIELD_VIEWED = "viewed";
    private static final String FIELD_ON_PROFILE = "onProfile";
    private static final String FIELD_ALL_DAY = "allDay";
    private static final String FIELD_ADMINS_ONLY = "adminsOnly";
    private static final String FIELD_BALLOONABLE = "balloonable";
    private static final String FIELD_POPPABLE = "poppable";
    private static final String FIELD_GIF = "gif";
    private static final String FIELD_LOW_RES_IMAGE = "lowResImage";
    private static final String FIELD_ID = "id";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_LAST_POST_DATE = "lastPostDate";
    private static final String FIELD_USER = "user";
    private static final String FIELD_BALLOONER_COUNT = "balloonersCount";
    private static final String FIELD_PUBLIC = "public";
    private static final String FIELD_CAN_DOWN = "canDown";
    private static final String FIELD_CAN_INTERACT = "canInteract";
    private static final String FIELD_INVITED = "invited";
    private static final String FIELD_FIRST_BALLOONER = "firstBallooner";
    private String mTitle;
    private String mLocationTitle;
    private int mImageResourceId;
    private DateTime mDateTime;
    private DateTime mEndTime;
    private DateTime mCreateTime;
    private DateTime mUpdateTime;
    private DateTime mLastPostDate;
    private String mImageBase;
    private String mUserFullName;
    private String mUserImageBase;
    private String mUserImageUpdatedAt;
    private String mImageUpdatedAt;
    private String mUserId;
    private String mBannerImageUrl;
    private String mBannerLogoUrl;
    private String mBannerWebUrl;
    private int mFullPostCount;
    private int mBuddiesCount;
    private boolean mIsViewed;
    private boolean mIsOnProfile;
    private boolean mIsAllDay;
    private boolean mAdminsOnly;
    /**
     * Starts true; JSON sets it only when the key is present. A copy rebuilt from a Parcel keeps
     * this default because it is not parcelled.
     */
    private boolean mIsBalloonable = true;
    private boolean mIsPoppable;
    private boolean mIsGif;
    private String mLowResImage;
    private String mId;
    private String mType;
    private int mBalloonCount;
    /**
     * Starts true and stays true unless the JSON or the Parcel says otherwise.
     */
    private boolean mIsPublic = true;
    private boolean mCanDown;
    private boolean mCanInteract;
    private String mUser;
    private int mBannerWidth;
    private int mBannerHeight;

    private boolean mIsInvited;

    private Ballooner mFirstBallooner;
    /**
     * These lists start non-null because readFromParcel fills them in place with
     * Parcel.readStringList, which needs an existing list to write into.
     */
    private ArrayList<String> mInvitedFollowerIds = new ArrayList<String>();
    private File mPhotoLocation;
    private File mVideoLocation;
    private BitmapDrawable mTempDrawable;
    private List<String> mBuddyIds = new ArrayList<String>();
    private List<String> mRequestedBuddyIds = new ArrayList<String>();
    private List<String> mCurrentBuddiesSharedWithFlyer = new ArrayList<String>();
    /**
     * Held only in memory; it is not read from JSON nor written to a Parcel.
     */
    private PendingUpdate mPendingUpdate;
    private int delayDrawTime;
    /**
     * Starts true and is only changed through setSaved; neither JSON nor the Parcel carries it.
     */
    private boolean mIsSaved = true;

    /**
     * Sets the start time to now so that isHappeningNow and updateFromFlyer, which call methods on
     * mDateTime, have a value to use.
     */
    public Flyer() {
        mDateTime = new DateTime();
    }

    /**
     * Field initializers run before this body, so the string lists already exist when
     * readFromParcel fills them.
     */
    public Flyer(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * The start time is set to now, and the resource id is kept for callers; neither JSON nor
     * posts are involved.
     */
    public Flyer(String title, String locationTitle, int imageResourceId) {
        mTitle = title;
        mLocationTitle = locationTitle;
        mImageResourceId = imageResourceId;
        mDateTime = new DateTime();
    }

    /**
     * Expects the parser to sit on the START_OBJECT of one flyer. Each pass reads a field name,
     * steps to its value and stores it, until the matching END_OBJECT. Scalar values under unknown
     * keys are ignored, and object or array values are skipped whole so the parser stays aligned
     * for the next name.
     */
    public Flyer(JsonParser jp) throws IOException {

        // Posts and counts gather in this local container first and are only filed under the flyer
        // id once the whole object has been read.
        PostContainer postContainer = new PostContainer();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); //value

            if (TextUtils.equals(fieldName, FIELD_IMAGE_BASE)) {
                mImageBase = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_BANNER_IMAGE_URL)) {
                mBannerImageUrl = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_BANNER_LOGO_URL)) {
                mBannerLogoUrl = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_BANNER_WEB_URL)) {
                mBannerWebUrl = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_BANNER_WIDTH)) {
                mBannerWidth = jp.getValueAsInt();
            } else if (TextUtils.equals(fieldName, FIELD_BANNER_HEIGHT)) {
                mBannerHeight = jp.getValueAsInt();
            } else if (TextUtils.equals(fieldName, FIELD_FLYER_TITLE)) {
                mTitle = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_FLYER_DESCRIPTION)) {
                mLocationTitle = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_DATE)) {
                // Times arrive as UTC text with a literal Z and are shifted into the device's
                // default zone. For example, 12:00 UTC becomes 13:00 in a UTC+1 default zone,
                // still the same instant. Text that does not fit the pattern makes Joda throw, and
                // the exception leaves the constructor.
                mDateTime = DateTime.parse(jp.getText(),
                        DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC));
                mDateTime = mDateTime.withZone(DateTimeZone.getDefault());
            } else if (TextUtils.equals(fieldName, FIELD_END_DATE)) {
                mEndTime = DateTime.parse(jp.getText(),
                        DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC));
                mEndTime = mEndTime.withZone(DateTimeZone.getDefault());
            } else if (TextUtils.equals(fieldName, FIELD_CREATE_TIME)) {
                mCreateTime = DateTime.parse(jp.getText(),
                        DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC));
                mCreateTime = mCreateTime.withZone(DateTimeZone.getDefault());
            } else if (TextUtils.equals(fieldName, FIELD_UPDATE_TIME)) {
                mUpdateTime = DateTime.parse(jp.getText(),
                        DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC));
                mUpdateTime = mUpdateTime.withZone(DateTimeZone.getDefault());
            } else if (TextUtils.equals(fieldName, FIELD_LAST_POST_DATE)) {
                mLastPostDate = DateTime.parse(jp.getText(),
                        DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC));
                mLastPostDate = mLastPostDate.withZone(DateTimeZone.getDefault());
            } else if (TextUtils.equals(fieldName, FIELD_USER_NAME)) {
                mUserFullName = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_USER_IMAGE_BASE)) {
                mUserImageBase = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_USER_IMAGE_IMAGE_UPDATED_AT)) {
                mUserImageUpdatedAt = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_IMAGE_UPDATE_AT)) {
                mImageUpdatedAt = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_USER_ID)) {
                mUserId = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_USER)) {
                mUser = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_POSTS)) {
                // A posts value that is an array is skipped entirely. Any other value goes to
                // GetPostsCommand.parsePosts, and when it yields posts they are stored at the
                // offset of the first post.
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    jp.skipChildren();
                } else {
                    // Receives mId as far as it has been read at this point in the object.
                    List<Post> posts = GetPostsCommand.parsePosts(mId, jp);
                    if (posts.size() > 0) {
                        postContainer.putPosts(posts, posts.get(0).getOffset());
                    }
                }
            } else if (TextUtils.equals(fieldName, FIELD_UNREAD_POST_COUNT)) {
                // An empty value counts as 0, and text that is not an integer also falls back to
                // 0. For example, "5" gives 5 and "abc" gives 0.
                String countText = jp.getText();
                try {
                    postContainer.setUnreadPostCount(TextUtils.isEmpty(countText) ? 0 : Integer.parseInt(jp.getText()));
                } catch (NumberFormatException e) {
                    postContainer.setUnreadPostCount(0);
                }
            } else if (TextUtils.equals(fieldName, FIELD_POST_COUNT)) {
                String countText = jp.getText();
                try {
                    postContainer.setPostCount(TextUtils.isEmpty(countText) ? 0 : Integer.parseInt(jp.getText()));
                } catch (NumberFormatException e) {
                    postContainer.setPostCount(0);
                }
            } else if (TextUtils.equals(fieldName, FIELD_FULL_POST_COUNT)) {
                // Jackson's getValueAsInt with a default returns 0 when the value cannot be turned
                // into an int.
                mFullPostCount = jp.getValueAsInt(0);
            } else if (TextUtils.equals(fieldName, FIELD_BUDDIES_COUNT)) {
                String countText = jp.getText();
                try {
                    mBuddiesCount = TextUtils.isEmpty(countText) ? 0 : Integer.parseInt(jp.getText());
                } catch (NumberFormatException e) {
                    mBuddiesCount = 0;
                }
            } else if (TextUtils.equals(fieldName, FIELD_VIEWED)) {
                // Only the exact text "true" sets these flags. Any other text, including a JSON
                // null, gives false, which for balloonable and public overrides their true
                // defaults.
                mIsViewed = TextUtils.equals(jp.getText(), "true");
            } else if (TextUtils.equals(fieldName, FIELD_ON_PROFILE)) {
                mIsOnProfile = TextUtils.equals(jp.getText(), "true");
            } else if (TextUtils.equals(fieldName, FIELD_ALL_DAY)) {
                mIsAllDay = TextUtils.equals(jp.getText(), "true");
            } else if (TextUtils.equals(fieldName, FIELD_ADMINS_ONLY)) {
                mAdminsOnly = TextUtils.equals(jp.getText(), "true");
            } else if (TextUtils.equals(fieldName, FIELD_BALLOONABLE)) {
                mIsBalloonable = TextUtils.equals(jp.getText(), "true");
            } else if (TextUtils.equals(fieldName, FIELD_POPPABLE)) {
                mIsPoppable = TextUtils.equals(jp.getText(), "true");
            } else if (TextUtils.equals(fieldName, FIELD_GIF)) {
                mIsGif = TextUtils.equals(jp.getText(), "true");
            } else if (TextUtils.equals(fieldName, FIELD_LOW_RES_IMAGE)) {
                mLowResImage = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_ID)) {
                mId = jp.getText();
            } else if (TextUtils.equals(fieldName, FIELD_TYPE)) {
                mType = jp.getText();
            } else if (TextUtils.equals(fieldName, "followers")) {
                // The followers value is turned into a list of user ids and then ordered by first
                // name, then last name.
                mBuddyIds = User.parseUsers(jp, null);
                Collections.sort(mBuddyIds, firstNameLastNameComparator());
            } else if (TextUtils.equals(fieldName, FIELD_BALLOONER_COUNT)) {
                // Jackson's getIntValue reads a numeric token only; a non-numeric value makes it
                // throw, ending construction.
                mBalloonCount = jp.getIntValue();
            } else if (TextUtils.equals(fieldName, FIELD_PUBLIC)) {
                mIsPublic = "true".equals(jp.getText());
            } else if (TextUtils.equals(fieldName, FIELD_CAN_DOWN)) {
                mCanDown = "true".equals(jp.getText());
            } else if (TextUtils.equals(fieldName, FIELD_CAN_INTERACT)) {
                mCanInteract = "true".equals(jp.getText());
            } else if (TextUtils.equals(fieldName, FIELD_INVITED)) {
                mIsInvited = "true".equals(jp.getText());
            } else if (TextUtils.equals(fieldName, FIELD_FIRST_BALLOONER)) {
                // A JSON null here has the text "null", so a Ballooner is parsed only when a real
                // value is present; otherwise mFirstBallooner stays null.
                if (jp.getText() != null && !"null".equals(jp.getText())) {
                    mFirstBallooner = new Ballooner(jp);
                }
            } else if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                jp.skipChildren();
            }
        }
        // Replaces any container already stored under this id, so fresh JSON resets the shared
        // posts and counts for every instance with that id.
        POST_CONTAINERS.put(mId, postContainer);

        // Records the owner's image timestamp in the profile image cache as soon as the flyer is
        // parsed.
        ProfileImageUtil.addImageTimeStampToCache(mUserId, mUserImageUpdatedAt);
    }

    public Flyer(String title, String locationTitle) {
        // Uses 0 as the image resource id.
        this(title, locationTitle, 0);
    }


    /**
     * Never returns null: a missing container is created and stored under mId. All Postable post
     * and count methods below go through here, so instances with the same id see each other's
     * changes.
     */
    public PostContainer getPostContainer() {
        PostContainer postContainer = POST_CONTAINERS.get(mId);
        if (postContainer == null) {
            postContainer = new PostContainer();
            POST_CONTAINERS.put(mId, postContainer);
        }
        return postContainer;
    }

    /**
     * Looks up each user id with User.getUser and compares first names ignoring case, breaking
     * ties on last names ignoring case. For example, "ann Lee" and "Ann Bell" have equal first
     * names, so the last names decide and Bell comes before Lee.
     */
    private Comparator<String> firstNameLastNameComparator() {
        return new Comparator<String>() {
                                   @Override
                                   public int compare(String lhsUserId, String rhsUserId) {
                                       User lhs = User.getUser(lhsUserId);
                                       String first = lhs.getFirstName();
                                       User rhs = User.getUser(rhsUserId);
                                       String secondFirst = rhs.getFirstName();
                                       return first.equalsIgnoreCase(secondFirst) ? lhs.getLastName().compareToIgnoreCase(rhs.getLastName())
                                               : first.compareToIgnoreCase(secondFirst);
                                   }
                               };
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public String getLocationTitle() {
        return mLocationTitle;
    }

    public int getImageResourceId() {
        return mImageResourceId;
    }

    public String getUserFullName() {
        return mUserFullName;
    }

    public String getImageBase() {
        return mImageBase;
    }

    public String getUserImageBase() {
        return mUserImageBase;
    }

    public String getUserImageUpdatedAt() {
        return mUserImageUpdatedAt;
    }

    public String getImageUpdatedAt() {
        return mImageUpdatedAt;
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public void removePost(int offset) {
        PostContainer pc = getPostContainer();
        pc.removePost(offset);
    }

    @Override
    public void removePost(String postId) {
        PostContainer pc = getPostContainer();
        pc.removePost(postId);
    }

    @Override
    public void removePost(Post postToRemove) {
        PostContainer pc = getPostContainer();
        pc.removePost(postToRemove);
    }

    @Override
    public int getLoadedPostsCount() {
        PostContainer pc = getPostContainer();
        return pc.getLoadedPostsCount();
    }

    public ArrayList<String> getInvitedFollowers() {
        return mInvitedFollowerIds;
    }

    public DateTime getEndTime() {
        return mEndTime;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getTemplatePostUrl() {
        // Returns a path with one %s slot for the caller to fill. For example, id "abc" gives
        // "v2/flyers/abc/%s".
        return "v2/flyers/" + mId + "/%s";
    }

    @Override
    public float getBalloonOffsetPercent() {
        return .08f;
    }

    @Override
    public int getTopOffset() {
        return 10;
    }

    /**
     * Applies a balloon at once: the current user becomes the first ballooner, the count rises by
     * one (3 becomes 4), and the flyer turns poppable instead of balloonable. The old first
     * ballooner is returned so a caller can pass it to removeBalloonerAndRestorePrevious to undo
     * the step.
     */
    @Override
    public Ballooner addBallooner() {
        Ballooner currentFirstBallooner = mFirstBallooner;
        mFirstBallooner = new Ballooner();
        mFirstBallooner.setUserId(RennoraApplication.getCurrentUser().getId());
        mFirstBallooner.setUserFullName(RennoraApplication.getCurrentUser().getFullName());
        mBalloonCount++;
        setBalloonable(false);
        return currentFirstBallooner;
    }

    @Override
    public void removeBalloonerAndRestorePrevious(Ballooner restoreFirstBallooner) {
        mFirstBallooner = restoreFirstBallooner;
        mBalloonCount--;
        setBalloonable(true);
    }

    @Override
    public void setFirstBallooner(Ballooner firstBallooner) {
        mFirstBallooner = firstBallooner;
    }

    @Override
    public boolean isBalloonable() {
        return mIsBalloonable;
    }

    @Override
    public void setBalloonable(boolean isBalloonable) {
        // Keeps the two flags opposite, so setting balloonable clears poppable and the reverse.
        mIsBalloonable = isBalloonable;
        mIsPoppable = !isBalloonable;
    }

    @Override
    public Post getPost(int offset) {
        PostContainer pc = getPostContainer();
        return pc.getPost(offset);
    }

    @Override
    public DateTime getDateTime() {
        return mDateTime;
    }

    @Override
    public String getFlyerId() {
        return getId();
    }

    @Override
    public String getPostId() {
        // A flyer is not itself a post, so both post identity methods return null.
        return null;
    }

    @Override
    public String getPostUserId() {
        return null;
    }


    //Setters and Getters
    //******************************************************************//
    public void setInvitedFollowers(ArrayList<String> buddies) {
        // Stores the given list itself, so later changes the caller makes to that list show
        // through getInvitedFollowers.
        mInvitedFollowerIds = buddies;
    }

    public void setDateTime(DateTime dateTime) {
        mDateTime = dateTime;
    }

    public void setEndTime(DateTime endTime) {
        this.mEndTime = endTime;
    }

    public void setImageBase(String imageBase) {
        this.mImageBase = imageBase;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match readFromParcel field for field. A Parcel carries no names,
     * so adding or moving one write without the matching read shifts every later value. Posts are
     * not written; they stay in POST_CONTAINERS under mId. Viewed, admins-only, balloonable,
     * poppable, gif, can-down, can-interact, invited, the first ballooner, mUser and the buddies
     * count are not written either, so a restored copy holds the field defaults for them.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelUtil.writeStringToParcel(parcel, mTitle);
        ParcelUtil.writeStringToParcel(parcel, mLocationTitle);
        parcel.writeInt(mImageResourceId);
        parcel.writeInt(mBalloonCount);
        parcel.writeSerializable(mDateTime);
        parcel.writeSerializable(mEndTime);
        parcel.writeSerializable(mCreateTime);
        parcel.writeSerializable(mUpdateTime);
        parcel.writeSerializable(mLastPostDate);
        ParcelUtil.writeStringToParcel(parcel, mImageBase);
        ParcelUtil.writeStringToParcel(parcel, mUserFullName);
        ParcelUtil.writeStringToParcel(parcel, mUserImageBase);
        ParcelUtil.writeStringToParcel(parcel, mUserImageUpdatedAt);
        ParcelUtil.writeStringToParcel(parcel, mImageUpdatedAt);
        ParcelUtil.writeStringToParcel(parcel, mUserId);
        ParcelUtil.writeStringToParcel(parcel, mBannerImageUrl);
        ParcelUtil.writeStringToParcel(parcel, mBannerLogoUrl);
        ParcelUtil.writeStringToParcel(parcel, mBannerWebUrl);
        parcel.writeStringList(mInvitedFollowerIds);
        parcel.writeStringList(mCurrentBuddiesSharedWithFlyer);
        parcel.writeStringList(mBuddyIds);
        parcel.writeStringList(mRequestedBuddyIds);
        ParcelUtil.writeStringToParcel(parcel, mId);
        ParcelUtil.writeStringToParcel(parcel, mType);
        ParcelUtil.writeStringToParcel(parcel, mLowResImage);
        // The public flag travels as its text, which readFromParcel turns back with
        // Boolean.parseBoolean.
        parcel.writeString(String.valueOf(mIsPublic));
        parcel.writeSerializable(mPhotoLocation);
        parcel.writeSerializable(mVideoLocation);
        // Booleans travel as 1 or 0 ints in the same order readFromParcel reads them.
        parcel.writeInt(mIsOnProfile ? 1 : 0);
        parcel.writeInt(mFullPostCount);
        parcel.writeInt(mBannerWidth);
        parcel.writeInt(mBannerHeight);
        parcel.writeInt(mIsAllDay ? 1 : 0);
    }

    /**
     * Reads values back in exactly the order writeToParcel wrote them. The string lists are filled
     * into the existing list objects, the public flag comes back from its "true"/"false" text, and
     * the on-profile and all-day flags come back from ints where 1 means true.
     */
    public void readFromParcel(Parcel parcel) {
        mTitle = ParcelUtil.readStringFromParcel(parcel);
        mLocationTitle = ParcelUtil.readStringFromParcel(parcel);
        mImageResourceId = parcel.readInt();
        mBalloonCount = parcel.readInt();
        mDateTime = (DateTime) parcel.readSerializable();
        mEndTime = (DateTime) parcel.readSerializable();
        mCreateTime = (DateTime) parcel.readSerializable();
        mUpdateTime = (DateTime) parcel.readSerializable();
        mLastPostDate = (DateTime) parcel.readSerializable();
        mImageBase = ParcelUtil.readStringFromParcel(parcel);
        mUserFullName = ParcelUtil.readStringFromParcel(parcel);
        mUserImageBase = ParcelUtil.readStringFromParcel(parcel);
        mUserImageUpdatedAt = ParcelUtil.readStringFromParcel(parcel);
        mImageUpdatedAt = ParcelUtil.readStringFromParcel(parcel);
        mUserId = ParcelUtil.readStringFromParcel(parcel);
        mBannerImageUrl = ParcelUtil.readStringFromParcel(parcel);
        mBannerLogoUrl = ParcelUtil.readStringFromParcel(parcel);
        mBannerWebUrl = ParcelUtil.readStringFromParcel(parcel);
        parcel.readStringList(mInvitedFollowerIds);
        parcel.readStringList(mCurrentBuddiesSharedWithFlyer);
        parcel.readStringList(mBuddyIds);
        parcel.readStringList(mRequestedBuddyIds);
        mId = ParcelUtil.readStringFromParcel(parcel);
        mType = ParcelUtil.readStringFromParcel(parcel);
        mLowResImage = ParcelUtil.readStringFromParcel(parcel);
        mIsPublic = Boolean.parseBoolean(parcel.readString());
        mPhotoLocation = (File) parcel.readSerializable();
        mVideoLocation = (File) parcel.readSerializable();
        mIsOnProfile = parcel.readInt() == 1;
        mFullPostCount = parcel.readInt();
        mBannerWidth = parcel.readInt();
        mBannerHeight = parcel.readInt();
        mIsAllDay = parcel.readInt() == 1;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setLocationTitle(String locationTitle) {
        mLocationTitle = locationTitle;
    }

    /**
     * Returns the held list itself, not a copy, so callers that change it change this flyer.
     */
    public List<String> getBuddies() {
        return mBuddyIds;
    }

    public List<String> getRequestedBuddies() {
        return mRequestedBuddyIds;
    }

    public DateTime getCreateTime() {
        return mCreateTime;
    }

    public DateTime getUpdateTime() {
        return mUpdateTime;
    }

    public DateTime getLastPostDate() {
        return mLastPostDate;
    }

    @Override
    public int getUnreadPostCount() {
        // The unread count lives in the shared container, so setting it on one instance shows on
        // every instance with the same id.
        PostContainer pc = getPostContainer();
        return pc.getUnreadPostCount();
    }

    @Override
    public void setUnreadPostCount(int unreadPostCount) {
        PostContainer pc = getPostContainer();
        pc.setUnreadPostCount(unreadPostCount);
    }

    @Override
    public Ballooner getFirstBallooner() {
        return mFirstBallooner;
    }

    @Override
    public int getBalloonCount() {
        return mBalloonCount;
    }

    public boolean isViewed() {
        return mIsViewed;
    }

    public void setViewed(boolean isViewed) {
        mIsViewed = isViewed;
    }

    public String getLowResImage() {
        return mLowResImage;
    }

    @Override
    public int getPostCount() {
        PostContainer pc = getPostContainer();
        return pc.getPostCount();
    }

    @Override
    public void putPosts(List<Post> posts, int originalOffset) {
        PostContainer pc = getPostContainer();
        pc.putPosts(posts, originalOffset);
    }

    @Override
    public synchronized void putPost(Post post, int postOffset) {
        PostContainer pc = getPostContainer();
        pc.putPost(post, postOffset);
    }

    @Override
    public void setPostCount(int postCount) {
        PostContainer pc = getPostContainer();
        pc.setPostCount(postCount);
    }

    public int getBuddiesCount() {
        // Prefers the size of the loaded buddy list and falls back to the stored count only when
        // the list is null or empty. For example, 3 loaded ids give 3, while an empty list with a
        // stored count of 12 gives 12.
        if (mBuddyIds != null && mBuddyIds.size() != 0) {
            return mBuddyIds.size();

        } else {
            return mBuddiesCount;
        }
    }

    public void setPendingUpdate(PendingUpdate pendingUpdate) {
        this.mPendingUpdate = pendingUpdate;
    }

    public PendingUpdate getPendingUpdate() {
        return mPendingUpdate;
    }

    /**
     * Without an end time, the flyer is taken to last one hour from its start. For example, a
     * 10:00 start with no end is happening at 10:30 but not at 11:05. Both bounds are strict, and
     * mDateTime must be non-null.
     */
    public boolean isHappeningNow() {
        DateTime end;
        if (mEndTime != null) {
            end = mEndTime;
        } else {
            end = mDateTime.plusHours(1);
        }
        return mDateTime.isBeforeNow() && end.isAfterNow();
    }

    public void setBuddies(List<String> buddies) {
        this.mBuddyIds = buddies;
    }

    public void setBuddiesCount(int buddiesCount) {
        this.mBuddiesCount = buddiesCount;
    }

    public void setRequestedBuddies(List<String> requestedBuddies) {
        this.mRequestedBuddyIds = requestedBuddies;
    }

    public void setTempDrawable(BitmapDrawable tempDrawable) {
        this.mTempDrawable = tempDrawable;
    }

    public BitmapDrawable getTempDrawable() {
        return mTempDrawable;
    }

    public void clearTempDrawable() {
        // Recycles the bitmap and drops the reference, so the old drawable must not be drawn
        // afterwards. A second call does nothing.
        if (mTempDrawable != null) {
            ImageUtil.recycleBitmap(mTempDrawable.getBitmap());
            mTempDrawable = null;
        }
    }

    public File getPhotoLocation() {
        return mPhotoLocation;
    }

    public File getVideoLocation() {
        return mVideoLocation;
    }

    public void setPhotoLocation(File photoLocation) {
        this.mPhotoLocation = photoLocation;
    }

    public void setVideoLocation(File photoLocation) {
        this.mVideoLocation = photoLocation;
    }

    public void setAdminsOnly(boolean adminsOnly) {
        mAdminsOnly = adminsOnly;
    }

    public boolean isAdminsOnly() {
        return mAdminsOnly;
    }

    /**
     * Returns the profile of the user who made the flyer.
     */
    public Profile getProfile() {
        // When no user is known for the id, a new User is built from the flyer's own fields, with
        // the full name put into the first name and the flyer's image base as the image.
        User profile = User.getUser(mUserId);

        if (profile == null) {
            profile = new User();
            profile.setId(mUserId);
            profile.setFirstName(mUserFullName);
            profile.setImageBase(mImageBase);
        }

        return profile;
    }

    public void setPublic(boolean isPublic) {
        mIsPublic = isPublic;
    }

    public boolean isPublic() {
        return mIsPublic;
    }

    public boolean isInvited() {
        return mIsInvited;
    }

    public boolean canDown() {
        return mCanDown;
    }

    public boolean canInteract() {
        return mCanInteract;
    }

    public String getUser() {
        return mUser;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setSaved(boolean isSaved) {
        mIsSaved = isSaved;
    }

    public boolean isSaved() {
        return mIsSaved;
    }

    public boolean isAllDay() {
        return mIsAllDay;
    }

    public void setAllDay(boolean isAllDay) {
        this.mIsAllDay = isAllDay;
    }

    public void setDelayDrawTime(int delayDrawTime) {
        this.delayDrawTime = delayDrawTime;
    }

    public int getDelayDrawTime() {
        return delayDrawTime;
    }

    /**
     * Updates this Flyer with the values from the passed in Flyer and returns true if any values were updated
     *
     * @param flyer the Flyer to take the values from
     * @return True if this Flyer had any values changes.
     */
    public boolean updateFromFlyer(Flyer flyer) {
        // Only the start time, owner name, unread count, image, location title, title, end time
        // and all-day flag are compared and copied; every other field of the given flyer is
        // ignored. mDateTime must be non-null on this flyer.
        boolean flyerValuesAreDifferent = false;
        // Both times were shifted into the default zone when parsed, so the same instant compares
        // equal here.
        if (!mDateTime.equals(flyer.getDateTime())) {
            mDateTime = flyer.mDateTime;
            flyerValuesAreDifferent = true;
        }
        if (!TextUtils.equals(mUserFullName, flyer.mUserFullName)) {
            mUserFullName = flyer.mUserFullName;
            flyerValuesAreDifferent = true;
        }
        if (getUnreadPostCount() != flyer.getUnreadPostCount()) {
            setUnreadPostCount(flyer.getUnreadPostCount());
            flyerValuesAreDifferent = true;
        }
        if (!TextUtils.equals(mImageUpdatedAt, flyer.mImageUpdatedAt)) {
            // Evicts the image cached for the old image base before replacing it, so the next load
            // fetches the new picture instead of the stale cached one.
            RennoraApplication.getImageCache().remove(ImageUtil.image(mImageBase, null));
            mImageUpdatedAt = flyer.mImageUpdatedAt;
            mImageBase = flyer.mImageBase;
            flyerValuesAreDifferent = true;
        }

        if (!TextUtils.equals(mLocationTitle, flyer.mLocationTitle)) {
            mLocationTitle = flyer.mLocationTitle;
            flyerValuesAreDifferent = true;
        }

        if (!TextUtils.equals(mTitle, flyer.mTitle)) {
            mTitle = flyer.mTitle;
            flyerValuesAreDifferent = true;
        }

        // An edit sends the whole time back, so a stale end or all-day flag would undo the last one.
        if (mIsAllDay != flyer.mIsAllDay || (mEndTime == null ? flyer.mEndTime != null : !mEndTime.equals(flyer.mEndTime))) {
            mIsAllDay = flyer.mIsAllDay;
            mEndTime = flyer.mEndTime;
            flyerValuesAreDifferent = true;
        }

        return flyerValuesAreDifferent;
    }

    @Override
    public boolean equals(Object o) {
        // Only the ids are compared, so two copies with different titles or times are still equal;
        // mId must be non-null.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Flyer flyer = (Flyer) o;
        return mId.equals( flyer.mId);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, so it stays in line with equals.
        return mId.hashCode();
    }

    public boolean isOnProfile() {
        return mIsOnProfile;
    }

    public void setOnProfile(boolean onProfile) {
        mIsOnProfile = onProfile;
    }

    public int getFullPostCount() {
        return mFullPostCount;
    }

    public boolean isGif() {
        return mIsGif;
    }

    public String getBannerImageUrl() {
        return mBannerImageUrl;
    }

    public String getBannerLogoUrl() {
        return mBannerLogoUrl;
    }

    public String getBannerWebUrl() {
        return mBannerWebUrl;
    }

    public float getBannerRatio() {
        // Float division of width by height; for example, 600 by 200 gives 3.0. A height of 0
        // gives Infinity, or NaN when the width is also 0.
        return (float) mBannerWidth / mBannerHeight;
    }

    public enum FlyerViewMode {
        Day,
        ThreeDay,
        Other
    }
}
