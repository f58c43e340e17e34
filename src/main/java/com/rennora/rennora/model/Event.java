/*
 * Builds one activity-feed event from a streamed Jackson JSON object and exposes its values
 * through getters. The constructor reads tokens up to the object's closing brace, copying known
 * keys into fields or into locals. It then rewrites the user, name and image fields according to
 * the event type, so that different types can be read through the same getters. Next it falls back
 * to the generic user id, trims the first name to one word, seeds the user-id list and records the
 * user image timestamp with ProfileImageUtil. After construction, callers can add user ids, raise
 * the post count and set a second first name.
 */
package com.rennora.rennora.model;

import android.text.TextUtils;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.utils.JsonUtil;
import com.rennora.rennora.utils.ProfileImageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class Event {
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_DATETIME = "dateTime";
	private static final String FIELD_USER_FIRST_NAME = "userFirstName";
	private static final String FIELD_USER_ID = "userId";
	private static final String FIELD_USER_FULL_NAME = "userFullName";
	private static final String FIELD_OFFSET = "offset";
	private static final String FIELD_COUNT = "count";
	private static final String FIELD_DATA = "data";
	private static final String FIELD_USER_IMAGE_BASE = "userImageBase";
	private static final String FIELD_USER_IMAGE_UPDATED_AT = "userImageUpdatedAt";
	private static final String FIELD_IMAGE_BASE = "imageBase";
	private static final String FIELD_IMAGE_UPDATED_AT = "imageUpdatedAt";
	private static final String FIELD_ORG_IMAGE_BASE = "orgImageBase";
	private static final String FIELD_ORG_IMAGE_UPDATED_AT = "orgImageUpdatedAt";
	private static final String FIELD_IM_DOWN_IMAGE_BASE = "imDownImageBase";
	private static final String FIELD_IM_DOWN_USER_IMAGE_BASE = "imDownUserImageBase";
	private static final String FIELD_IM_DOWN_USER_ID = "imDownUserId";
	private static final String FIELD_FLAKE_USER_ID = "flakeUserId";
	private static final String FIELD_POST_USER_ID = "postUserId";
	private static final String FIELD_POST_USER_FIRST_NAME = "postUserFirstName";
	private static final String FIELD_POST_USER_IMAGE_BASE = "postUserImageBase";
	private static final String FIELD_POST_ID = "postId";
	private static final String FIELD_PARENT_POST_ID = "parentPostId";
	private static final String FIELD_PARENT_OFFSET = "parentPostOffset";
	private static final String FIELD_ORG_ID = "orgId";
	private static final String FIELD_FLYER_TYPE = "flyerType";
	private static final String FIELD_TITLE = "title";
	private static final String FIELD_LOCATION_TITLE = "locationTitle";
	private static final String FIELD_FLYER_BASE_IMAGE = "flyerImageBase";
	private static final String FIELD_FLYER_POST_TEXT = "postText";
	private static final String FIELD_FLYER_ID = "flyerId";
	private static final String FIELD_FIRST_NAME = "firstName";
	private static final String FIELD_SOURCE_USER_ID = "sourceUserId";
	private static final String FIELD_EVENT_TIME = "eventTime";
	private static final String FIELD_ID = "id";
	private static final String FIELD_VIEWED = "viewed";
	private final static String TAG = "Event";
	private boolean mViewed;
	private EventType mType;
	private String mId;
	/**
	 * Comes from the eventTime key and is held in the device's default zone; it stays null if that
	 * key is absent.
	 */
	private DateTime mEventTime;
	private String mUserFirstName;
	/**
	 * Starts empty; the constructor adds mUserId only for known types with a non-empty id, and
	 * addUserId appends more ids without checking for duplicates.
	 */
	private List<String> mUserIds = new ArrayList<String>();
	/**
	 * The constructor never sets this; only setSecondUserFirstName fills it.
	 */
	private String mSecondUserFirstName;
	private String mTitle;
	private String mFlyerType;
	/**
	 * Comes from the dateTime key, not from eventTime, and is held in the device's default zone.
	 */
	private DateTime mFlyerTime;
	private String mLocationTitle;
	private String mUserImageBase;
	private String mUserImageUpdatedAt;
    private String mImageBase;
    private String mImageUpdatedAt;
	private String mFlyerBaseImage;
	private String mPostText;
	private String mFlyerId;
	private String mUserId;
	private String mData;
	private String mPostId;
	private String mParentPostId;
	private int mCount;
	private String mOrgImageBase;
	private String mOrgImageUpdatedAt;
	private int mOffset;
	private int mParentPostOffset;
	private String mOrgId;
	/**
	 * Set to 1 only for newPost events, otherwise 0, and raised only through incrementPostCount.
	 */
	private int mPostCount;
	/**
	 * The parser must already have consumed the object's START_OBJECT, since each pass first
	 * advances to a field name. The constructor returns with the parser on the matching
	 * END_OBJECT.
	 */
	public Event(JsonParser jp) throws IOException {
		// These locals hold values whose target field depends on the event type, so they are
		// assigned only in the switch after all keys are read.
		String imDownImageBase = null;
		String imDownUserImageBase = null;
		String imDownUserId = null;
		String flakeUserId = null;
		String postUserId = null;
		String postUserFirstName = null;
		String postUserImageBase = null;
		String firstName = null;
		String sourceUserId = null;
		String userId = null;
		String userFullName = null;
		while (jp.nextToken() != JsonToken.END_OBJECT) {  
            
            // get the current field name  
            String fieldName = jp.getCurrentName();              
            // move from field name to field value  
            jp.nextToken();  
            // A null or unrecognised type becomes unknown, because valueOf throws
            // IllegalArgumentException for names that match no constant, and it is case-sensitive.
            if (TextUtils.equals(fieldName,FIELD_TYPE)){  
            	String type = jp.getText();
            	try{
            		if (type == null){
            			mType = EventType.unknown;
            		}
            		else{
            		mType = EventType.valueOf(type);
            		}
            	}catch (Throwable e){
            		mType = EventType.unknown;
            	}
            } else if (TextUtils.equals(fieldName,FIELD_DATETIME)) {
				// The text is read as UTC, with the trailing Z matched literally, and then moved
				// to the local zone. For example, 12:00:00.000Z becomes 14:00 on a device set to
				// UTC+2. Text without the three millisecond digits fails to parse and the
				// exception leaves the constructor.
				mFlyerTime = DateTime.parse(jp.getText(),
						DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
								.withZone(DateTimeZone.UTC));									
				mFlyerTime = mFlyerTime.withZone(DateTimeZone.getDefault());
			} else if (TextUtils.equals(fieldName,FIELD_USER_FIRST_NAME)) {
				mUserFirstName = jp.getText();
			} else if (TextUtils.equals(fieldName,FIELD_USER_FULL_NAME)) {
				userFullName = jp.getText();
            } else if (TextUtils.equals(fieldName,FIELD_DATA)){    	
            	mData = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_USER_IMAGE_BASE)){    	
            	mUserImageBase = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_USER_IMAGE_UPDATED_AT)){    	
            	mUserImageUpdatedAt = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_IMAGE_BASE)){    	
            	mImageBase = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_IMAGE_UPDATED_AT)){    	
            	mImageUpdatedAt = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_ORG_IMAGE_BASE)){    	
            	mOrgImageBase = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_ORG_IMAGE_UPDATED_AT)){    	
            	mOrgImageUpdatedAt = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_IM_DOWN_IMAGE_BASE)){    	
            	imDownImageBase = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_IM_DOWN_USER_IMAGE_BASE)){    	
            	imDownUserImageBase = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_IM_DOWN_USER_ID)){    	
            	imDownUserId = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_FLAKE_USER_ID)){    	
            	flakeUserId = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_POST_USER_ID)){    	
            	postUserId = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_POST_USER_FIRST_NAME)){    	
            	postUserFirstName = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_POST_USER_IMAGE_BASE)){    	
            	postUserImageBase = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_POST_ID)){    	
            	mPostId = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_PARENT_POST_ID)){    	
            	mParentPostId = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_ORG_ID)){    
            	mOrgId = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_USER_ID)){    
            	userId = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_FLYER_TYPE)){    
            	// Stored in lower case, so a server value "Party" is returned by getFlyerType as
            	// "party".
            	mFlyerType = jp.getText().toLowerCase();	
            } else if (TextUtils.equals(fieldName,FIELD_TITLE)){    
            	mTitle = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_LOCATION_TITLE)){    
            	mLocationTitle = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_FLYER_BASE_IMAGE)){    
            	mFlyerBaseImage = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_FLYER_POST_TEXT)){    
            	mPostText = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_FLYER_ID)){    
            	mFlyerId = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_FIRST_NAME)){    
            	firstName = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_SOURCE_USER_ID)){    
            	sourceUserId = jp.getText();	
            } else if (TextUtils.equals(fieldName,FIELD_EVENT_TIME)) {
				mEventTime = DateTime.parse(jp.getText(),
						DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
								.withZone(DateTimeZone.UTC));
				mEventTime = mEventTime.withZone(DateTimeZone.getDefault());
			} else if (TextUtils.equals(fieldName,FIELD_ID)) {
				mId = jp.getText();
			} else if (TextUtils.equals(fieldName,FIELD_VIEWED)) {
				// Only the exact text "true" counts; a JSON boolean true also reads as "true", and
				// any other value gives false.
				mViewed = jp.getText().equals("true");
			} else if (TextUtils.equals(fieldName,FIELD_COUNT)) {
				mCount = JsonUtil.getJpStringInt(jp);
			} else if (TextUtils.equals(fieldName,FIELD_OFFSET)) {
				mOffset = JsonUtil.getJpStringInt(jp);
			} else if (TextUtils.equals(fieldName,FIELD_PARENT_OFFSET)) {
				mParentPostOffset = JsonUtil.getJpStringInt(jp);
			} else if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY){
				jp.skipChildren();
            } 
        } 
        // This switch needs the type key to be present; otherwise mType is still null here and
        // switching on it throws NullPointerException.
        switch (mType) {	
		case acceptedBuddy:
			mUserFirstName = firstName;
			// When firstName is present, the JSON image fields are moved to the user image and the
			// event image becomes the signed-in user's. The image fields stay as read when
			// firstName is empty or there is no current user.
			if (!TextUtils.isEmpty(mUserFirstName)){
				mUserImageBase = mImageBase;
				mUserImageUpdatedAt = mImageUpdatedAt;
				final User user = RennoraApplication.getCurrentUser();
				mImageBase = user == null ? null : user.getImageBase();
				mImageUpdatedAt = user == null ? null : user.getImageUpdateAt();
				mUserId = sourceUserId;
			}
			break;
		case mention:
			// This fills an empty first name with the full name, which the step below then trims
			// to its first word.
			if (TextUtils.isEmpty(mUserFirstName)){
				mUserFirstName = userFullName;
			}
			break;
		case flyerFlake:
			mUserId = flakeUserId;
			break;
		case flyerImDown:
			// The flyerImDown fields replace the user image, user id and event image, even when
			// they are null.
			mUserImageBase = imDownUserImageBase;
			mUserId = imDownUserId;
			mImageBase = imDownImageBase;
			break;
		case sharedSocialPost:
			mUserFirstName = firstName;						
			break;
		case newPost:
			// posts are only supported when they have post text
			mPostCount = 1;
			// A newPost without post text is turned into unknown and leaves the switch early. Its
			// user id, name and list are therefore never set below.
			if (TextUtils.isEmpty(mPostText)){
				mType = EventType.unknown;
				break;
			}
			// A post with no own image shows the flyer's base image instead.
			if (TextUtils.isEmpty(mImageBase)){
				mImageBase = mFlyerBaseImage;
			}
			mUserId = postUserId;
			mUserFirstName = postUserFirstName;
			mUserImageBase = postUserImageBase;
		// newPost falls through into default, which only breaks.
		default:
			break;
        }
        // For unknown events, mUserIds stays empty, mUserId keeps any type-specific value and the
        // name is not trimmed.
        if (mType != EventType.unknown){
        	if (TextUtils.isEmpty(mUserId)){
        		// The generic userId key is used only when no type-specific id was chosen above.
        		mUserId = userId;
        	}
        	if (mUserFirstName != null){
        		// Splitting on single spaces keeps the first word, so "A B" becomes "A". A
        		// single-word name is left unchanged.
        		String[] names = mUserFirstName.split(" ");
        		if (names.length > 1){
        	   		mUserFirstName = names[0];
        		}
        	}
        	if (!TextUtils.isEmpty(mUserId)){
        		mUserIds.add(mUserId);	
        	}        	
        }
		// This runs for every type, unknown included, and can be passed a null id or timestamp.
		ProfileImageUtil.addImageTimeStampToCache(mUserId, mUserImageUpdatedAt);
	}
	public EventType getType() {
		return mType;
	}
	public String getFlyerId() {
		return mFlyerId;
	}
	public String getUserId() {
		return mUserId;
	}
	/**
	 * Appends without checking for duplicates or null, so getUsers can list the same id twice.
	 */
	public void addUserId(final String userId){
		mUserIds.add(userId);
	}
	/**
	 * This is the only way past the initial 0 or 1, for example when a newPost event stands for
	 * several posts.
	 */
	public void incrementPostCount(){
		mPostCount++;
	}
	
	public String getSecondUserFirstName() {
		return mSecondUserFirstName;
	}
	public String getUserFirstName() {
		return mUserFirstName;
	}
	public void setSecondUserFirstName(String secondUserFirstName) {
		this.mSecondUserFirstName = secondUserFirstName;
	}
	public String getImageBase() {
		return mImageBase;
	}
	public String getImageUpdatedAt() {
		return mImageUpdatedAt;
	}

	public void setImageBase(String imageBase) {
		mImageBase = imageBase;
	}
	public void setImageUpdatedAt(String imageUpdatedAt) {
		mImageUpdatedAt = imageUpdatedAt;
	}
	public DateTime getEventTime() {
		return mEventTime;
	}
	public String getEventId() {
		return mId;
	}
	public String getTitle() {
		return mTitle;
	}
	public String getFlyerType() {
		return mFlyerType;
	}
	/**
	 * Returns the event's own list, so changes a caller makes to it also change this event.
	 */
	public List<String> getUsers() {
		return mUserIds;
	}
	public String getLocationTitle() {
		return mLocationTitle;
	}
	public String getUserImageBase() {
		return mUserImageBase;
	}
	public String getUserImageUpdatedAt() {
		return mUserImageUpdatedAt;
	}
	public boolean isViewed() {
		return mViewed;
	}
	public void setViewed(final boolean objectViewed){
		mViewed = objectViewed;
	}
	/**
	 * Unlike getEventTime, this reflects the dateTime key.
	 */
	public DateTime getFlyerTime() {
		return mFlyerTime;
	}
	public String getFlyerBaseImage() {
		return mFlyerBaseImage;
	}
	public String getPostId() {
		return mPostId;
	}
	public int getCount() {
		return mCount;
	}
	public String getData() {
		return mData;
	}
	public String getOrgImageBase() {
		return mOrgImageBase;
	}
	public String getOrgImageUpdatedAt() {
		return mOrgImageUpdatedAt;
	}
	public String getOrgId() {
		return mOrgId;
	}
	public int getOffset() {
		return mOffset;
	}
	public int getParentPostOffset() {
		return mParentPostOffset;
	}
	public String getParentPostId() {
		return mParentPostId;
	}
}
