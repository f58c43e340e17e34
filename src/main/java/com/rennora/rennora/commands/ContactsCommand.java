/*
 * Uploads a contacts payload for one user and turns the server's matches into a list of user ids.
 * execute encodes the JSON as a UTF-8 body and posts it to the contacts endpoint with the user id
 * in the query. parseJsonResponse then stores each returned User in User.USER_CACHE before
 * collecting its id. Results come back only through the onSuccess and onFailure hooks, which do
 * nothing unless a subclass overrides them.
 */
package com.rennora.rennora.commands;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsCommand extends Command {
    private String mUserId;
    private JSONObject mPayload;
    
    public ContactsCommand(String userId, JSONObject payload) {
        mUserId = userId;
        mPayload = payload;
    }
    
    @Override
    public void execute() {
        StringEntity payload;
        try {
            payload = new StringEntity(mPayload.toString(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // This is reached only if the UTF-8 encoding is rejected, and no request is sent.
            onFailure(null);
            return;
        }
        
        String path = String.format("v2/contacts?userId=%s", mUserId);
        RennoraHttpClient.post(RennoraApplication.getContext(), path, payload, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                ContactsCommand.this.onSuccess(parseJsonResponse(jsonObject));
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // An HTTP failure is logged and then reported through onSuccess with an empty
                // list, so onFailure is never called from the network path.
                Crashlytics.logException(throwable);
                ContactsCommand.this.onSuccess(new ArrayList<String>());
            }
        });
        
    }
    
    public void onSuccess(ArrayList<String> userIds) {
        
    }
    
    public void onFailure(String error) {
        
    }
    
    private ArrayList<String> parseJsonResponse(JSONObject response) {
        ArrayList<String> userIds = new ArrayList<String>();
        try {
            // A missing "matches" array throws and leaves the list empty. A failure partway keeps
            // the ids parsed before it: if the third match is malformed, the first two ids are
            // still returned.
            JSONArray matches = response.getJSONArray("matches");
            for (int i = 0; i < matches.length(); i++) {
                User match = new User(matches.getJSONObject(i));
                // Each returned id can be resolved to its full User through USER_CACHE.
                User.USER_CACHE.put(match.getId(), match);
                userIds.add(match.getId());
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return userIds;
    }
    
}
