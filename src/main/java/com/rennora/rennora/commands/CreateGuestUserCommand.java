/*
 * Registers a guest user. buildPayload turns the birth date, interest ids, picked ids and age
 * restriction into JSON, execute posts it to the guest-user endpoint, and the response is parsed
 * into a User with Jackson. On success the user receives the locally known birth date, interests
 * and age restriction, is installed as the application's user, and is then passed to onSuccess. A
 * response that is not a JSON object, or one that fails to parse, goes to onFailure together with
 * the raw response text.
 */
package com.rennora.rennora.commands;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGuestUserCommand extends Command {
    private static final String TAG = "CreateGuestUserCommand";
    
    private final DateTime mBirthDate;
    private final List<String> mInterestIds;
    private final List<String> mPickIds;
    private final boolean mAgeRestricted;
    
    /**
     * Creates a new guest user on the server.
     * 
     * Executing this command will make a request to the server and return a new user object
     * representing the guest user.
     * 
     * @param birthDate Registrant's birth date
     * @param interestIds Registrant's interest Ids
     * @param pickIds Registrant's picks
     * @param ageRestricted The age-restriction of the app to apply to this user
     */
    public CreateGuestUserCommand(DateTime birthDate, List<String> interestIds, List<String> pickIds, boolean ageRestricted) {
        mBirthDate = birthDate;
        mInterestIds = interestIds;
        mPickIds = pickIds;
        mAgeRestricted = ageRestricted;
    }

    @Override
    public void execute() {
        StringEntity payload = buildPayload();
        
        RennoraHttpClient.post(RennoraApplication.getContext(),
            "v2/users?guest=true",
            payload,
            "application/json",
            new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String responseString) {
                    User user;
                    try {
                        user = parseJson(responseString);
                        // parseJson returns null when the first token is not an object. Throwing
                        // here sends that case through the same onFailure call as a parse error.
                        if (user == null) {
                            throw new IOException("Response did not contain a user object");
                        }
                        // These values come from the constructor, not from the response; the pick
                        // ids are not copied onto the user.
                        user.setBirthdate(mBirthDate);
                        user.setInterestIds(mInterestIds);
                        user.setAgeRestricted(mAgeRestricted);
                        // The user is installed before onSuccess runs, so the callback already
                        // sees it as the application's user.
                        RennoraApplication.setUser(user);
                        
                        CreateGuestUserCommand.this.onSuccess(user);                        
                    }
                    catch (IOException e) {
                        CreateGuestUserCommand.this.onFailure(e, responseString);
                    }                    
                }
                
                @Override
                public void onFailure(Throwable error, String errorResponse) {
                    CreateGuestUserCommand.this.onFailure(error, errorResponse);
                }
            });
        
    }
    
    public void onSuccess(User user) {
        
    }
    
    public void onFailure(Throwable error, String errorResponse) {
        
    }

    /**
     * Builds the payload for creating a guest user.
     */
    private StringEntity buildPayload() {
        JSONObject payload = new JSONObject();
        try {
            // mBirthDate must not be null, because a null would throw outside the JSONException
            // catch. It is sent in UTC as ISO-8601 with milliseconds.
            payload.put("birthdate", mBirthDate.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            // interest ids are sent as one comma-separated value
            StringBuilder interestIdsStringBuilder = new StringBuilder();
            // For example, ["a","b","c"] gives "a,b,c", and an empty list gives an empty value.
            for(int i = 0 ; i < mInterestIds.size(); i++){
                if( i > 0)
                    interestIdsStringBuilder.append(',');
                interestIdsStringBuilder.append(mInterestIds.get(i));
            }
            payload.put("interestIds", interestIdsStringBuilder);
            // Unlike interests, the picks are sent as a JSON array under followIds.
            payload.put("followIds", new JSONArray(mPickIds) );
            // filterContent is sent as a real JSON boolean.
            payload.put("filterContent", mAgeRestricted);
            
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // This stays null, and null is returned, if UTF-8 encoding fails.
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(payload.toString(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Error encoding payload", e);
        }
        return stringEntity;
    }
    
    private User parseJson(String json) throws IOException {
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createJsonParser(json);
        
        User user = null;
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            Log.e(TAG, "JSON parsing error: First element of response was not an object.");
        }
        else {
            // User.addUser reads the object that starts at the current START_OBJECT token.
            user = User.addUser(jp);
        }
        
        return user;
    }
}
