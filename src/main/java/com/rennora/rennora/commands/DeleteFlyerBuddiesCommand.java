/*
 * Removes a set of users from a flyer's pending buddies. It sends a DELETE with a JSON body of the
 * form {"buddies":[ids]} to the flyer's pendingBuddies path. Success and failure are reported
 * without details through the no-argument onSuccess and onFailure hooks.
 */
package com.rennora.rennora.commands;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteFlyerBuddiesCommand extends Command {
    private static final String TAG="DeleteFlyerBuddiesCommand";
    
    private final List<String> mIds;
    private final String mFlyerId;
    
    public DeleteFlyerBuddiesCommand(String flyerId, List<String> ids) {
        mFlyerId = flyerId;
        mIds = ids;
    }

    @Override
    public void execute() {
        JSONObject buddies = new JSONObject();
        // For example, ids ["a","b"] produce {"buddies":["a","b"]}, and an empty list sends an
        // empty array.
        JSONArray buddiesToDelete = new JSONArray(mIds);
        try {
            buddies.put("buddies", buddiesToDelete);
            String url = "v2/flyers/" + mFlyerId + "/pendingBuddies";
            StringEntity payload = new StringEntity(buddies.toString(), "UTF-8");
            RennoraHttpClient.delete(null, url, payload, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    DeleteFlyerBuddiesCommand.this.onSuccess();
                }
                
                @Override
                public void onFailure(Throwable e, String content) {
                    // The error and the response body are dropped, so callers learn only that the
                    // delete failed.
                    DeleteFlyerBuddiesCommand.this.onFailure();
                }
            });
        }
        catch (UnsupportedEncodingException e) {
           Log.e(TAG, "Error encoding payload", e);
           // Encoding and JSON errors are reported synchronously from execute, before any request
           // is sent, through the same onFailure as an HTTP error.
           onFailure();
        }
        catch (JSONException e) { 
            Log.e(TAG, "Error encoding payload", e);
            onFailure();
        }
    }
    
    public void onSuccess() {
        
    }
    
    public void onFailure() {
        
    }

}
