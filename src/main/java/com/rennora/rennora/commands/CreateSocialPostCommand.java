/*
 * Creates a social post record on the server for a shared flyer post and returns the token the
 * server issues. buildPayload copies the post's ids and type into a JSON body and always marks it
 * watermarked. execute posts that body with no context and no content type. A response carrying a
 * readable token goes to onSuccess(token); any other response, or an HTTP error, goes to onFailure
 * with the JSON received.
 */
package com.rennora.rennora.commands;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.SocialPost;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateSocialPostCommand extends Command {

    private final SocialPost mSocialPost;


    public CreateSocialPostCommand(SocialPost socialPost) {
        mSocialPost = socialPost;
    }

    @Override
    public void execute() {
        StringEntity payload = buildPayload();


            // Unlike most of the other commands, this passes both the context and the content type
            // as null.
            RennoraHttpClient
                .post(null,
                        "v2/socialPosts",
                        payload,
                        null,
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, JSONObject response){

                                // has() only checks that the key exists. If getString still
                                // throws, that case falls through to onFailure.
                                if(response.has("token")){
                                    try {
                                        String token = response.getString("token");
                                        CreateSocialPostCommand.this.onSuccess(token);
                                        // Returning here stops a successful token from also
                                        // triggering the failure call below.
                                        return;
                                    }
                                    catch (JSONException e){
                                        Crashlytics.logException(e);
                                    }
                                }
                                // no usable token in the response
                                CreateSocialPostCommand.this.onFailure(null, response);

                            }

                            @Override
                            public void onFailure(Throwable error, JSONObject errorResponse) {
                                // The error is non-null here, while the no-token case above passes
                                // a null error, so a handler can tell the two cases apart.
                                CreateSocialPostCommand.this.onFailure(error, errorResponse);
                            }
                        });
    }



    private StringEntity buildPayload() {
        JSONObject payload = new JSONObject();
        StringEntity stringEntity = null;
        try {
            payload.put("sharedUserId", mSocialPost.getSharedUserId() );
            payload.put("postId", mSocialPost.getPostId() );
            // watermarked is always the string "true".
            payload.put("watermarked", "true");
            payload.put("type", mSocialPost.getType() );
            payload.put("flyerId", mSocialPost.getFlyerId());
            payload.put("ownerUserId" , mSocialPost.getOwnerUserId());
        }
        catch (JSONException e) {
            // Fields added before the exception are kept and still sent.
            Crashlytics.logException(e);
        }

        try {
            stringEntity = new StringEntity(payload.toString(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
        }


        // This is null if UTF-8 encoding failed.
        return stringEntity;
    }

    public void onSuccess(String token) {
        
    }
    public void onFailure(Throwable error, JSONObject errorResponse) {
        
    }
}
