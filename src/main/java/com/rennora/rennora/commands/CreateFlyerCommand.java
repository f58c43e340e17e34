/*
 * Saves a Flyer to the server. It creates the flyer with a POST when it has no id or is not yet
 * saved, and otherwise updates it with a PUT to its own path. buildPayload serialises the flyer
 * and the current user into one JSON body that both requests use, and it adds the id only in the
 * update case, using the same test as execute. Both paths report through onSuccess(String) with an
 * id or response text, or through onFailure(Throwable, String). The image id is sent only on
 * creation.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.User;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateFlyerCommand extends Command {
    private static final String TAG = "CreateFlyerCommand";
    
    private final Flyer mFlyer;
    private String mImageId;
    
    public CreateFlyerCommand(Flyer flyer, String imageId) {
        mFlyer = flyer;
        mImageId = imageId;
    }
    
    @Override
    public void execute() {
        StringEntity payload = buildPayload();
        final String id = mFlyer.getId();
        // A flyer whose id is set but whose isSaved is false still takes the POST branch, and
        // buildPayload then leaves out "id".
        if (TextUtils.isEmpty(id) || !mFlyer.isSaved()) {
            RennoraHttpClient
            .post(RennoraApplication.getContext(),
                    "v2/flyers?imageId=" + mImageId,
                    payload,
                    "application/json",
                    new JsonHttpResponseHandler() {
                
                
                // A successful response that is not a JSON object arrives here, and its raw text
                // is passed on in place of a flyer id.
                @Override
                public void onSuccess(int statusCode, String responseString) {
                    CreateFlyerCommand.this.onSuccess(responseString);
                }
                
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    String flyerId;
                    try {
                        flyerId = jsonObject.getString("id");
                        CreateFlyerCommand.this.onSuccess(flyerId);
                    }
                    catch (JSONException e) {
                        CreateFlyerCommand.this.onSuccess(null);
                        Crashlytics.logException(e);
                    }
                }
                
                @Override
                public void onFailure(Throwable error, String errorResponse) {
                    CreateFlyerCommand.this.onFailure(error, errorResponse);
                }
                
                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    // The JSON error body is turned into text, so both failure overloads reach the
                    // same single hook.
                    CreateFlyerCommand.this.onFailure(e, errorResponse.toString());
                }
            });
        }
        else {
            RennoraHttpClient
                .put(RennoraApplication.getContext(),
                    "v2/flyers/" + id,
                    payload,
                    "application/json",
                    new AsyncHttpResponseHandler() {
    
                @Override
                public void onSuccess(String responseString) {
                    // For updates, the whole response body is handed to onSuccess in place of an
                    // id.
                    CreateFlyerCommand.this.onSuccess(responseString);
                }
                
                @Override
                public void onFailure(Throwable error, String errorResponse) {
                    CreateFlyerCommand.this.onFailure(error, errorResponse);
                }
            });
        }
    }
    
    public void onSuccess(String flyerId) {
    }
    
    public void onFailure(Throwable error, String errorResponse) {
        
    }
    
    /**
     * Returns null if UTF-8 encoding fails. A JSONException stops further fields from being added,
     * but the partly built object is still encoded and returned.
     */
    public StringEntity buildPayload() {
        JSONObject payload = new JSONObject();
        StringEntity stringEntity = null;
        try {
            User user = RennoraApplication.getCurrentUser();
            if (!TextUtils.isEmpty(mFlyer.getId()) && mFlyer.isSaved()) {
                payload.put("id", mFlyer.getId());
            }
            payload.put("locationTitle", mFlyer.getLocationTitle());
            // subscriptionName receives the same location title value.
            payload.put("subscriptionName", mFlyer.getLocationTitle());
            
            DateTime dateTime = mFlyer.getDateTime();
            // A flyer with no date is stamped with the current time. Every timestamp is converted
            // to UTC and written as ISO-8601 with milliseconds and a literal Z.
            String dateTimeString = dateTime == null ? DateTime.now().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") 
                : dateTime.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            payload.put("dateTime", dateTimeString);
            if(mFlyer.getEndTime() != null){
                payload.put("endTime", mFlyer.getEndTime().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            }
            // Type is always the constant "Adventure".
            payload.put("Type", "Adventure");
            
            
            // getCurrentUser must return a user here, because a null would throw outside the
            // JSONException catch.
            payload.put("userId", user.getId());
            payload.put("userFullName", user.getFullName());
            
            payload.put("imageBase", mFlyer.getImageBase());
            payload.put("title", mFlyer.getTitle());
            addUserList(payload, "buddies", mFlyer.getBuddies());
            // Invited followers are optional. Buddies and requested buddies are always written, as
            // {} when their lists are empty.
            if (mFlyer.getInvitedFollowers() != null) {
                addUserList(payload, "pendingBuddies", mFlyer.getInvitedFollowers());
            }
            addUserList(payload, "requestedBuddies", mFlyer.getRequestedBuddies());
            
            if(mFlyer.getCreateTime() != null){
                payload.put("createdAt", mFlyer.getCreateTime().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            }
            if(mFlyer.getUpdateTime() != null){
                payload.put("updatedAt", mFlyer.getUpdateTime().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            }
            payload.put("posts", new JSONObject());
            // public and allDay are sent as the strings "true" and "false", not as JSON booleans.
            payload.put("public", mFlyer.isPublic() ? "true" : "false");
            payload.put("allDay", mFlyer.isAllDay() ? "true" : "false");
        }
        catch (JSONException e) {
            Log.d(TAG, "Error building payload", e);
        }
        try {
            stringEntity = new StringEntity(payload.toString(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Error encoding payload", e);
        }
        return stringEntity;
    }
    
    /**
     * Writes the ids as keys of a nested object with empty-string values, so ["a","b"] becomes
     * {"a":"","b":""}. Duplicate ids collapse into one key.
     */
    private void addUserList(JSONObject payload, String userListName, List<String> userIdList)
            throws JSONException {
        JSONObject usersObj = new JSONObject();
        // The nested object is attached before it is filled. JSONObject keeps the reference, so
        // the later puts still appear in the payload.
        payload.put(userListName, usersObj);
        for (String userId : userIdList) {
            usersObj.put(userId, "");
        }
    }
}
