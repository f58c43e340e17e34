/*
 * Asks the server to create an image record for a given object type, sending no request body. The
 * returned image base URL and image id go to onSuccess(imageUrl, imageId). Every failure path ends
 * in onFailure(Throwable, String).
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateImageCommand extends Command {
    private static final String TAG = "CreateImageCommand";
    
    private String mObjectType;
    
    public CreateImageCommand(String objectType) {
        mObjectType = objectType;
        
    }
    
    @Override
    public void execute() {
        RennoraHttpClient
        .post(RennoraApplication.getContext(),
            "v2/createImage?objectType=" + mObjectType,
            null,
            "application/json",
            new JsonHttpResponseHandler() {
            
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Both keys must be present. If either one is missing, the JSONException and
                    // its message go to onFailure instead.
                    String imageUrl = jsonObject.getString("imageBase");
                    String imageId = jsonObject.getString("imageId");
                    CreateImageCommand.this.onSuccess(imageUrl, imageId);
                }
                catch (JSONException e) {
                    CreateImageCommand.this.onFailure(e, e.getMessage());
                }
            }
            
            @Override
            public void onFailure(Throwable error, String errorResponse) {
                CreateImageCommand.this.onFailure(error, errorResponse);
            }
            
            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                // A JSON error with no body is reported with an empty string, so this path never
                // passes a null error text.
                CreateImageCommand.this.onFailure(e, errorResponse==null?"":errorResponse.toString());
            }
        });
    }
    
    public void onFailure(Throwable error, String errorResponse) {
        
    }
    
    public void onSuccess(String imageUrl, String imageId) {
        
    }

    
}
