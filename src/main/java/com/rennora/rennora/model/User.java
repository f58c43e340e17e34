/*
 * Models a user profile that can be built from streamed JSON, from a small JSONObject, from a
 * Parcel or from shared preferences, and keeps static id-keyed caches of every user parsed so far.
 * The streaming constructor reads one JSON object field by field. Nested follower, following and
 * request objects go through parseUsers, which builds a User per entry, caches it in USER_CACHE
 * and returns only ids; list getters such as getFollowingAsUsers later turn those ids back into
 * users through the cache. saveUser stores a minimal JSON record, and loadUser reads it back,
 * makes this object the current user and then fetches the full profile asynchronously.
 */
package com.rennora.rennora.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.commands.GetUserProfileCommand;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.JsonUtil;
import com.rennora.rennora.utils.ParcelUtil;
import com.rennora.rennora.utils.ProfileImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Profile {
    private static final String FIELD_SHOW_BUDDIES_TO = "show_buddies_to";
    private static final String FIELD_BANNER_IMAGE_URL = "bannerImageUrl";
    private static final String FIELD_BANNER_LOGO_URL = "bannerLogoUrl";
    private static final String FIELD_BANNER_WEB_URL = "bannerWebUrl";
    private static final String FIELD_INTEREST_IDS = "interestIds";
    private static final String FIELD_CAN_SEE_USERS_FOLLOWERS = "canUserSeeFollowers";
    private static final String FIELD_OUTGOING_REQUESTS = "outgoingRequests";
    private static final String FIELD_INCOMING_REQUESTS = "incomingRequests";
    private static final String FIELD_FOLLOWING = "following";
    public static final String FIELD_FOLLOWERS = "followers";
    private static final String FIELD_IMAGE_UPDATE_AT = "imageUpdatedAt";
    private static final String FIELD_IMAGE_BASE = "imageBase";
    private static final String FIELD_NUM_FOLLOWING = "numFollowing";
    private static final String FIELD_NUM_FOLLOWERS = "numFollowers";
    private static final String FIELD_CITY = "city";
    private static final String FIELD_BIO = "bio";
    private static final String FIELD_STATE = "state";
    private static final String FIELD_FACEBOOK_ID = "facebookId";
    private static final String FIELD_LASTNAME = "lastName";
    private static final String FIELD_FIRSTNAME = "firstName";
    private static final String FIELD_USERNAME = "username";
    private static final String FIELD_ID = "id";
    private static final String FIELD_EMAIL = "email";
    private static final String FIELD_PASSWORD = "password";
    private static final String FIELD_GENDER = "gender";
    private static final String FIELD_BIRTHDATE = "birthdate";
    private static final String FIELD_GUEST = "guest";
    private static final String FIELD_AGE_RESTRICTED = "filterContent";
    private static final String FIELD_PUBLIC = "public";
    /**
     * Process-wide map from id to User, filled by addUser and parseUsers. A later parse of the
     * same id replaces the earlier entry, and nothing in this class removes entries.
     */
    public static final Map<String,User> USER_CACHE = new HashMap<String, User>();
    /**
     * Rebuilt as a whole by setFollowedUsers, so it only ever holds the users from the most recent
     * call.
     */
    public static final Map<String,User> FOLLOWED_USER_CACHE = new HashMap<String, User>();
	
	private static final String TAG = "User";
    private static final String FIELD_PHONE_NUMBER_CODE = "phoneNumberVerificationCode";
    private static final String FIELD_USER_STATUS = "userStatus";
    private static final String FIELD_SETTINGS = "settings";
    private String mId;
    private String mFacebookId;
	private String mUsername;
	private String mPassword;
	private String mFirstName;
	private String mLastName;
	private String mCity;
	private String mState;
	private String mEmail;
    private String mImageBase;
    private String mBannerImageUrl;
    private String mBannerLogoUrl;
    private String mBannerWebUrl;
    private int mNumFollowers;
    private int mNumFollowing;
    private String mImageUpdateTime;
    /**
     * These lists hold ids only; the User objects they refer to live in USER_CACHE, keyed by the
     * same ids.
     */
    private ArrayList<String> mFollowers = new ArrayList<String>();
    private ArrayList<String> mFollowing = new ArrayList<String>();
    private List<String> mOutgoingRequests = new ArrayList<String>();
    private List<String> mIncomingRequests = new ArrayList<String>();
    private List<String> mInterestIds = new ArrayList<String>();
    private Flyer mStartingFlyer;
    private String mBio;
    private FollowerVisibility mVisibility;

    private boolean mIsMale;
    private boolean mIsGuest;
    private boolean mAgeRestricted;
    private DateTime mBirthDate;
    /**
     * Defaults to true, so a JSON object without a "public" field still gives a public profile;
     * mCanUserSeeFollowers below defaults the same way.
     */
    private boolean mPublic = true;
    private String mPhoneNumberVerificationCode;
    private Settings mSettings;
    private PrivacySettings mPrivacySettings;
	private boolean mLearnedWelcomeTutorial;
    private File mPhotoLocation;
    /**
     * Maps a lowercased full name with all whitespace removed to a user id, e.g. "Ann Lee" becomes
     * "annlee". It is filled from followers, following and incoming requests, but not from
     * outgoing requests.
     */
    private Map<String, String> mMentionUsers = new HashMap<String, String>();
    public Map<String, String> getMentionUsers() {
        return mMentionUsers;
    }

    private boolean mCanUserSeeFollowers = true;
    private String mPhoneNumber;
    private UserStatus mUserStatus;


	/**
	 * Expects the parser to sit on the START_OBJECT of a user, so each nextToken in the loop lands
	 * on a field name; it consumes tokens through the matching END_OBJECT. Any exception ends
	 * parsing silently and keeps the fields set so far, and the image timestamp cache is then not
	 * updated.
	 */
	public User(JsonParser jp) throws IOException {
		try {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();

                // After this step the current token is either a scalar value or the start of a
                // container; unknown scalar fields fall through every branch and are ignored.
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                if (TextUtils.equals(fieldName, FIELD_ID)) {
                    mId = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_FACEBOOK_ID)) {
                    mFacebookId = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_USERNAME)) {
                    mUsername = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_FIRSTNAME)) {
                    mFirstName = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_LASTNAME)) {
                    mLastName = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_CITY)) {
                    mCity = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_STATE)) {
                    mState = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_EMAIL)) {
                    mEmail = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_IMAGE_BASE)) {
                    mImageBase = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_BANNER_IMAGE_URL)) {
                    mBannerImageUrl = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_BANNER_LOGO_URL)) {
                    mBannerLogoUrl = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_BANNER_WEB_URL)) {
                    mBannerWebUrl = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_NUM_FOLLOWERS)) {
                    mNumFollowers = JsonUtil.getJpStringInt(jp);
                } else if (TextUtils.equals(fieldName, FIELD_NUM_FOLLOWING)) {
                    mNumFollowing = JsonUtil.getJpStringInt(jp);
                } else if (TextUtils.equals(fieldName, FIELD_IMAGE_UPDATE_AT)) {
                    mImageUpdateTime = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_BIO)) {
                    mBio = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_SHOW_BUDDIES_TO)) {
                    // The text must match a FollowerVisibility constant name exactly; otherwise
                    // valueOf throws and the outer catch stops parsing the rest of this object.
                    mVisibility = FollowerVisibility.valueOf(jp.getText());
                } else if (TextUtils.equals(fieldName, FIELD_GENDER)) {
                    // Only the exact text "m" counts as male; "f", any other value or a null text
                    // gives false.
                    mIsMale = TextUtils.equals(jp.getText(), "m");
                } else if (TextUtils.equals(fieldName, FIELD_GUEST)) {
                    // Compared as text, so a JSON boolean true (whose text is "true") and the
                    // string "true" both set the flag, and anything else clears it.
                    mIsGuest = TextUtils.equals(jp.getText(), "true");
                } else if (TextUtils.equals(fieldName, FIELD_AGE_RESTRICTED)) {
                    mAgeRestricted = TextUtils.equals(jp.getText(),"true");
                } else if (TextUtils.equals(fieldName, FIELD_BIRTHDATE)) {
                    // The pattern expects a form such as 1990-05-01T00:00:00.000Z read as UTC, and
                    // the next line moves it to the device's default zone. In a UTC-5 zone that
                    // value becomes 30 April at 19:00, so the local calendar date can differ from
                    // the sent one.
                    mBirthDate = DateTime.parse(jp.getText(), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC));
                    mBirthDate = mBirthDate.withZone(DateTimeZone.getDefault());
                } else if (TextUtils.equals(fieldName, FIELD_PHONE_NUMBER_CODE)) {
                    mPhoneNumberVerificationCode = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_FOLLOWERS)) {
                    // parseUsers consumes the whole nested object, caches each user and returns
                    // their ids, adding each name to mMentionUsers along the way.
                    mFollowers.addAll(parseUsers(jp, mMentionUsers));
                } else if (TextUtils.equals(fieldName, FIELD_FOLLOWING)) {
                    mFollowing.addAll(parseUsers(jp, mMentionUsers));
                } else if (TextUtils.equals(fieldName, FIELD_OUTGOING_REQUESTS)) {
                    // Passing null keeps outgoing-request users out of the mention map.
                    mOutgoingRequests.addAll(parseUsers(jp, null));
                } else if (TextUtils.equals(fieldName, FIELD_INCOMING_REQUESTS)) {
                    mIncomingRequests.addAll(parseUsers(jp, mMentionUsers));
                } else if (TextUtils.equals(fieldName, FIELD_INTEREST_IDS)) {
                    // Interest ids arrive as one comma-separated string, e.g. "a,b,c" gives [a, b,
                    // c]; the pieces are not trimmed, so "a, b" yields " b".
                    mInterestIds = new ArrayList<String>(Arrays.asList(jp.getText().split(",")));
                } else if (TextUtils.equals(fieldName, FIELD_PUBLIC)) {
                    mPublic = TextUtils.equals(jp.getText(), "true");
                } else if (TextUtils.equals(fieldName, FIELD_SETTINGS)) {
                    mSettings = new Settings(jp);
                } else if (TextUtils.equals(fieldName, FIELD_CAN_SEE_USERS_FOLLOWERS)) {
                    mCanUserSeeFollowers = TextUtils.equals(jp.getText(), "true");
                } else if (TextUtils.equals(fieldName, FIELD_USER_STATUS)) {
                    // A status name that matches no UserStatus constant falls back to unFollowed
                    // instead of stopping the parse.
                    try {
                        mUserStatus = UserStatus.valueOf(jp.getText());
                    }
                    catch (Exception e) {
                        mUserStatus = UserStatus.unFollowed;
                    }
                } else if (jp.getCurrentToken() == JsonToken.START_OBJECT
                        || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    // Skipping an unknown container moves the parser to its closing token, so the
                    // next loop step reads the following field name.
                    jp.skipChildren();
                }
            }
            // Registers this user's image update time under its id; it is reached only when the
            // loop finished without an exception.
            ProfileImageUtil.addImageTimeStampToCache(mId, mImageUpdateTime);
        }
        catch (Exception e) {
        }
	}

    /**
     * The id and first name are required, and getString throws JSONException if either is missing;
     * the other three fields are optional. Every other field keeps its default, e.g. the profile
     * stays public.
     */
    public User(JSONObject userJson) throws JSONException {
        mId = userJson.getString(FIELD_ID);
        mFirstName = userJson.getString(FIELD_FIRSTNAME);
        if (userJson.has("phoneNumber")) {
            mPhoneNumber = userJson.getString("phoneNumber");
        }
        if (userJson.has(FIELD_IMAGE_BASE)) {
            mImageBase = userJson.getString(FIELD_IMAGE_BASE);
        }
        if (userJson.has(FIELD_IMAGE_UPDATE_AT)) {
            mImageUpdateTime = userJson.getString(FIELD_IMAGE_UPDATE_AT);
        }
    }

    public User() {

    }

    /**
     * Parses one user and caches it under its parsed id before returning it.
     */
    public static User addUser(JsonParser jp)  throws IOException {
        User user = new User(jp);
        USER_CACHE.put(user.mId, user);
        return user;
    }

    public static User getUser(String userId) {
        return USER_CACHE.get(userId);
    }

    /**
     * Returns the current user's own following list rather than a copy, so changes to the result
     * change that user. With no current user it returns a fresh empty list.
     */
    public static List<String> getFollowedUsers() {
        User user = RennoraApplication.getCurrentUser();
        return user == null ? new ArrayList<String>() : user.mFollowing;
    }

    /**
     * Requires a current user to be set; returns that user's own outgoing request id list, not a
     * copy.
     */
    public static List<String> getOutgoingReqquests() {
        return RennoraApplication.getCurrentUser().mOutgoingRequests;
    }

    /**
     * Clearing first means users from earlier calls do not survive; if the list has two users with
     * the same id, the later one wins.
     */
    public static void setFollowedUsers(List<User> users) {
        FOLLOWED_USER_CACHE.clear();
        for (User user : users) {
            FOLLOWED_USER_CACHE.put(user.getId(), user);
        }
    }

	public String getUserJsonString() {
        return buildUserJsonString(true);
	}

    /**
     * Builds a compact record of username, optional password, id and guest flag. JSONObject.put
     * with a null value leaves the key out, so a null username is not written, and loadUser's
     * getString on that record would then fail and report a login failure. Any throwable here
     * returns null, and callers treat null as "nothing to store".
     */
    private String buildUserJsonString(boolean includePassword) {
        String result = null;
        try {
            JSONObject userJson = new JSONObject();
            userJson.put(FIELD_USERNAME, mUsername);
            if (includePassword) {
                userJson.put(FIELD_PASSWORD, mPassword);
            }
            userJson.put(FIELD_ID, mId);
            userJson.put(FIELD_GUEST, mIsGuest);
            result = userJson.toString();
        } catch (Throwable t) {
            // If there's an exception just return null so we don't save anything
        }
		return result;
	}

	/**
	 * Saves this user's data to shared preferences
	 */
	public void saveUser(SharedPreferences sharedPrefs) {
        // The password is left out of the stored record, and commit writes the preference before
        // returning.
        String userJson = buildUserJsonString(false);
		if (userJson != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("saved_user", userJson);
			editor.commit();
		}
	}
	
	public void setId(String id) {
		mId = id;
	}

	
	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}
	
	public void setLastName(String lastName) {
		mLastName = lastName;
	}
	
	public void setCity(String city) {
		mCity = city;
	}
	
	public void setState(String state) {
		mState = state;
	}
	
	/**
	 * Sets the same field as setIsMale.
	 */
	public void setMale(boolean maleOrFeMale) {
		mIsMale = maleOrFeMale;;
	}
	
	public void setEmail(String email) {
		mEmail = email;
	}
	
	public Settings getSettings() {
		return mSettings;
	}
	
	
	public void setPrivacySettings(PrivacySettings settings) {
		mPrivacySettings = settings;
	}
	
	public PrivacySettings getPrivacySettings() {
		return mPrivacySettings;
	}
	

    public String getPhoneNumberVerificationCode() {
        return mPhoneNumberVerificationCode;
    }


    public void setIsMale(boolean isMale) {
        mIsMale = isMale;
    }

	public void setPhotoLocation(File photo) {
		mPhotoLocation = photo;
	}
	
	public File getPhotoLocation() {
		return mPhotoLocation;
	}

    @Override
    public void setBio(String bio) {
        mBio = bio;
    }

    @Override
    public void setFullName(String fullName) {
        // Do nothing we don't care
    }

    @Override
    public void setStartingFlyer(Flyer flyer) {
        mStartingFlyer = flyer;
    }

    @Override
    public Flyer getStartingFlyer() {
        return mStartingFlyer;
    }

    @Override
    public String getBio() {
        return mBio;
    }

    public void setFacebookId(String facebookId) {
        mFacebookId = facebookId;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    /**
     * Returns null when there is no current user. Otherwise it builds the double-size image URL
     * from the image base and update time, then passes it with the user id to ProfileImageUtil for
     * adjustment.
     */
    public static String getCurrentProfileImageUrl() {
        User profileUser = RennoraApplication.getCurrentUser();
        String result = null;
        if (profileUser != null) {
            String imageUrl = ImageUtil.image2x(profileUser.getImageBase(), profileUser.getImageUpdateAt());
            result = ProfileImageUtil.getCorrectedUrl(profileUser.getId(), imageUrl);
        }
        return result;
    }

    @Override
    public String getImageUpdateAt() {
        return mImageUpdateTime;
    }

    /**
     * True only for UserStatus.following; a null status, such as one never parsed, gives false.
     */
    public boolean isFollowing() {
        return mUserStatus == UserStatus.following;
    }

    public UserStatus getStatus() {
        return mUserStatus;
    }

    public void setStatus(UserStatus userStatus) {
        mUserStatus = userStatus;
    }

    public void setPublic(boolean isPublic) {
        mPublic = isPublic;
    }

    public List<String> getFollowers() {
        return mFollowers;
    }

    /**
     * Each id is looked up in USER_CACHE, and an id missing from the cache adds a null entry, so
     * the result always has as many entries as mFollowing.
     */
    public List<Profile> getFollowingAsUsers() {
        List<Profile> result = new ArrayList<Profile>();
        if (mFollowing != null) {
            for (String id: mFollowing) {
                User user = User.getUser(id);
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Same lookup as getFollowingAsUsers, including null entries for ids that are not cached.
     */
    public List<Profile> getOutgoingRequests() {
        List<Profile> result = new ArrayList<Profile>();
        if (mOutgoingRequests != null) {
            for (String id: mOutgoingRequests) {
                User user = User.getUser(id);
                result.add(user);
            }
        }
        return result;
    }


    /**
     * Receives the outcome of loadUser: the fetched profile on success, or a failure signal
     * without details.
     */
    public interface LoadUserAction {
        void onSuccess(User user);
        void onLoginFailure();
    }

    /**
     * Restores only username, id and guest flag from the stored record, then starts an
     * asynchronous profile fetch. A missing record or unparsable JSON calls onLoginFailure at
     * once; otherwise exactly one of the callbacks runs when the command finishes. onSuccess
     * receives the User produced by the command, which need not be this object.
     */
    public void loadUser(SharedPreferences sharedPrefs, final LoadUserAction loadUserAction) {
		String userJson = sharedPrefs.getString("saved_user", null);
		if (userJson != null) {
			try {
				JSONObject userJsonObj = new JSONObject(userJson);
				mUsername = userJsonObj.getString(FIELD_USERNAME);
                mId = userJsonObj.getString(FIELD_ID);
                if (userJsonObj.has(FIELD_GUEST)) {
                    mIsGuest = userJsonObj.getBoolean(FIELD_GUEST);
                }
                // This object becomes the current user before the fetch starts, so until it
                // returns the current user has only username, id and guest set.
                RennoraApplication.setUser(this);
                new GetUserProfileCommand(mId) {
                    @Override
                    public void onSuccess(User user) {
                        if (loadUserAction != null) {
                            loadUserAction.onSuccess(user);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        if (loadUserAction != null) {
                            loadUserAction.onLoginFailure();
                        }
                    }
                }.execute();
                // Returning here stops the failure callback below from also running after a
                // successful start.
                return;
			} catch (JSONException e) {
				Log.e("User", "Error loading user", e);
			}
		}
        if (loadUserAction != null) {
            loadUserAction.onLoginFailure();
        }
	}

    /**
     * Expects the parser on the START_OBJECT of a container keyed by index, e.g.
     * {"0":{...},"1":{...}}, which yields two ids. Each pass reads an index name or the closing
     * END_OBJECT, moves onto the user object, and lets the User constructor consume it completely.
     * Every user is cached, and when userIdMap is given its whitespace-free lowercased full name
     * is mapped to its id.
     */
    public static ArrayList<String> parseUsers(JsonParser jp, Map<String,String> userIdMap) throws IOException {
        ArrayList<String> result = new ArrayList<String>();
        while(jp.nextToken() != JsonToken.END_OBJECT) {
            jp.nextToken(); // Skip past the 0 index field name
            User user = new User(jp);
            USER_CACHE.put(user.mId, user);
            result.add(user.mId);
            if (userIdMap != null) {
                // getFullName never returns null; a user with first name "Ann" and no last name
                // gives "Ann ", which becomes the key "ann".
                userIdMap.put(user.getFullName().replaceAll("\\s","").toLowerCase(), user.getId());
            }
        }
        return result;

    }
	
	public String getUsername() {
		return mUsername;
	}
	
	public String getPassword() {
		return mPassword;
	}

	public void setUsername(String username) {
		mUsername = username;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}

    @Override
    public String getId() {
        return mId;
    }

    /**
     * Falls back to the list size only when the parsed count is zero, e.g. no count field and
     * three parsed followers gives 3, while a count of 5 with three parsed followers gives 5.
     * After a Parcel round trip the count is zero, so the list size is used.
     */
    public int getNumFollowers() {
        return mNumFollowers == 0 && mFollowers != null && mFollowers.size() > 0 ? mFollowers.size() : mNumFollowers;
    }

    public int getNumFollowing() {
        return mNumFollowing == 0 && mFollowing != null && mFollowing.size() > 0 ? mFollowing.size() : mNumFollowing;
    }

    @Override
    public String getFullName() {
        // A missing part becomes an empty string, so "Ann" with no last name yields "Ann " with a
        // trailing space, and a user with neither yields " ".
        return getNameOrDefault(mFirstName) + " " + getNameOrDefault(mLastName);
    }

    private String getNameOrDefault(String name) {
        return name == null ? "" : name;
    }

    @Override
    public String getImageBase() {
        return mImageBase;
    }

    public String getFirstName() {
        return getNameOrDefault(mFirstName);
    }

    public String getLastName() {
        return getNameOrDefault(mLastName);
    }

    public String getCity() {
        return mCity;
    }

    public String getState() {
        return mState;
    }

    public String getEmail() {
        return mEmail;
    }

    public boolean isMale() {
        return mIsMale;
    }

    public List<String> getPendingBuddyIds() {
        return mIncomingRequests;
    }

    public ArrayList<String> getFollowerIds() {
        return mFollowers;
    }

    public ArrayList<String> getFollowingIds() {
        return mFollowing;
    }

    public List<String> getRequestedBuddyIds() {
        return mOutgoingRequests;
    }

    /**
     * Always returns a new empty list.
     */
    public List<InvitedBuddy> getInvitedBuddies() {
       return new ArrayList<InvitedBuddy>();
    }

    public void setImageBase(String path) {
        mImageBase = path;
    }

    public void setImageUpdateTime(String time) {
        mImageUpdateTime = time;
    }

    public boolean canUserSeeFollowers() {
        return mCanUserSeeFollowers;
    }

    public static String getCurrentProfileId() {
        return RennoraApplication.getCurrentUser().getId();
    }

    public void setInterestIds(List<String> interestIds) {
        mInterestIds = interestIds;
    }

    public List<String> getInterestIds() {
        return mInterestIds;
    }

    public void setGuest(boolean guest) {
        mIsGuest = guest;
    }

    public boolean isGuest() {
        return mIsGuest;
    }

    public void setBirthdate(DateTime birthDate) {
        mBirthDate = birthDate;
    }

    public DateTime getBirthdate() {
        return mBirthDate;
    }

    public boolean getAgeRestricted() {return mAgeRestricted;
    }

    public void setAgeRestricted(boolean ageRestricted) {mAgeRestricted = ageRestricted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one side must
     * be made to the other. Counts, follower visibility rights, user status, phone number,
     * Facebook id, mention map and photo location are not in the Parcel and keep their defaults
     * afterwards.
     */
    public void readFromParcel(Parcel parcel) {
        mId = ParcelUtil.readStringFromParcel(parcel);
        mUsername = ParcelUtil.readStringFromParcel(parcel);
        mPassword = ParcelUtil.readStringFromParcel(parcel);
        mFirstName = ParcelUtil.readStringFromParcel(parcel);
        mLastName = ParcelUtil.readStringFromParcel(parcel);
        mCity = ParcelUtil.readStringFromParcel(parcel);
        mState = ParcelUtil.readStringFromParcel(parcel);
        mEmail = ParcelUtil.readStringFromParcel(parcel);
        mImageBase = ParcelUtil.readStringFromParcel(parcel);
        mImageUpdateTime = ParcelUtil.readStringFromParcel(parcel);
        mBio = ParcelUtil.readStringFromParcel(parcel);
        mPhoneNumberVerificationCode = ParcelUtil.readStringFromParcel(parcel);
        mBannerImageUrl = ParcelUtil.readStringFromParcel(parcel);
        mBannerLogoUrl = ParcelUtil.readStringFromParcel(parcel);
        mBannerWebUrl = ParcelUtil.readStringFromParcel(parcel);
        parcel.readStringList(mFollowers);
        parcel.readStringList(mFollowing);
        parcel.readStringList(mOutgoingRequests);
        parcel.readStringList(mIncomingRequests);
        parcel.readStringList(mInterestIds);
        // Booleans travel as ints, where 1 means true and any other value false.
        mIsMale = parcel.readInt() == 1;
        mIsGuest = parcel.readInt() == 1;
        mAgeRestricted = parcel.readInt() == 1;
        mSettings = parcel.readParcelable(Settings.class.getClassLoader());
        mPrivacySettings = parcel.readParcelable(PrivacySettings.class.getClassLoader());
        // Joda DateTime is Serializable, so the birth date travels as a serialized object and a
        // null date is written and read back as null.
        mBirthDate = (DateTime) parcel.readSerializable();
        mStartingFlyer = parcel.readParcelable(Flyer.class.getClassLoader());
        mPublic = parcel.readInt() == 1;
        mVisibility = (FollowerVisibility) parcel.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelUtil.writeStringToParcel(parcel, mId);
        ParcelUtil.writeStringToParcel(parcel, mUsername);
        ParcelUtil.writeStringToParcel(parcel, mPassword);
        ParcelUtil.writeStringToParcel(parcel, mFirstName);
        ParcelUtil.writeStringToParcel(parcel, mLastName);
        ParcelUtil.writeStringToParcel(parcel, mCity);
        ParcelUtil.writeStringToParcel(parcel, mState);
        ParcelUtil.writeStringToParcel(parcel, mEmail);
        ParcelUtil.writeStringToParcel(parcel, mImageBase);
        ParcelUtil.writeStringToParcel(parcel, mImageUpdateTime);
        ParcelUtil.writeStringToParcel(parcel, mBio);
        ParcelUtil.writeStringToParcel(parcel, mPhoneNumberVerificationCode);
        ParcelUtil.writeStringToParcel(parcel, mBannerImageUrl);
        ParcelUtil.writeStringToParcel(parcel, mBannerLogoUrl);
        ParcelUtil.writeStringToParcel(parcel, mBannerWebUrl);
        parcel.writeStringList(mFollowers);
        parcel.writeStringList(mFollowing);
        parcel.writeStringList(mOutgoingRequests);
        parcel.writeStringList(mIncomingRequests);
        parcel.writeStringList(mInterestIds);
        parcel.writeInt(mIsMale ? 1 : 0);
        parcel.writeInt(mIsGuest ? 1 : 0);
        parcel.writeInt(mAgeRestricted ? 1 : 0);
        parcel.writeParcelable(mSettings, i);
        parcel.writeParcelable(mPrivacySettings, i);
        parcel.writeSerializable(mBirthDate);
        parcel.writeParcelable(mStartingFlyer, i);
        parcel.writeInt(mPublic ? 1 : 0);
        parcel.writeSerializable(mVisibility);
    }

    public boolean isPublic() {
        return mPublic;
    }

    public void setFollowerVisibility(FollowerVisibility visible) {
        mVisibility = visible;
    }

    public FollowerVisibility getFollowerVisibility() {
        return mVisibility;
    }

    /**
     * Used by CREATOR; it builds the user entirely from the Parcel, starting from the field
     * initializers' defaults.
     */
    public User(Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        if (mId != null ? !mId.equals(user.mId) : user.mId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the id only, which matches equals, so users can serve as HashMap or HashSet keys
        // while their id stays unchanged.
        return mId != null ? mId.hashCode() : 0;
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

    /**
     * Replaces the list itself, so getFollowedUsers on the current user returns this new list from
     * then on.
     */
    public void setFollowing(ArrayList<String> following) {
        mFollowing = following;
    }
}
