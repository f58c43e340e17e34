/*
 * Creates a new post on a flyer: either a text post with mentions or an image post with an
 * optional caption, depending on which constructor was used. execute reads the signed-in profile
 * and builds one JSON body whose keys depend on which fields are set. It then POSTs the body to
 * v2/flyers/{flyerId}/posts, adding an imageId query parameter for image posts. Local failures
 * call onFailure before any request is made, and the response handler reports the new post id to
 * onSuccess or calls onFailure.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Mention;
import com.rennora.rennora.model.Profile;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPostCommand extends Command {
    
    private String mFlyerId;
    private final String mUserId;
    private String mText;
    private DateTime mDateTime;
    private String mImageBase;
    private String mCaption;
    private String mImageId;
    private List<Mention> mMentions;

    /**
     * Text post: mImageBase, mImageId and mCaption stay null, so execute sends text and any
     * mentions.
     */
    public SendPostCommand(String flyerId, String userId, String text, List<Mention> mentions, DateTime dateTime) {
        mFlyerId = flyerId;
        mUserId = userId;
        mText = text;
        mDateTime = dateTime;
        mMentions = mentions;
    }

    /**
     * Image post: mText and mMentions stay null, so no mentions array is built and the image base,
     * caption and image id describe the content.
     */
    public SendPostCommand(String flyerId, String userId, String imageBase, String imageId, DateTime dateTime, String caption) {
        mFlyerId = flyerId;
        mUserId = userId;
        mImageBase = imageBase;
        mImageId = imageId;
        mDateTime = dateTime;
        mCaption = caption;
    }
    
    @Override
    public void execute() {
        JSONObject jsonPayload = new JSONObject();
        StringEntity stringEntity;
        try {

            DateTime dateTime = mDateTime == null ? DateTime.now() : mDateTime;

            Profile profile = RennoraApplication.getCurrentUser();
                                    
            if (profile == null) {
                onFailure();
                return;
            }

            jsonPayload.put("userImageBase", profile.getImageBase());
            
            // The choice rests on mImageBase alone, so the body carries either text or imageBase,
            // never both.
            if (mImageBase == null) {
                jsonPayload.put("text", mText);
            } else {
                jsonPayload.put("imageBase", mImageBase);
            }
            jsonPayload.put("userFullName", profile.getFullName());
            jsonPayload.put("userId", mUserId);
            jsonPayload.put("createdAt", dateTime.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            // captionText is included only when a caption was given, which only the image
            // constructor can supply.
            if (mCaption != null) {
                jsonPayload.put("captionText", mCaption);
            }
            
            if (mMentions != null && mMentions.size() > 0) {
                JSONArray jsonMentionArray = new JSONArray();

                for (Mention mention : mMentions) {
                    JSONObject jsonMention = new JSONObject();
                    jsonMention.put("name", mention.name);
                    jsonMention.put("id", mention.id);

                    jsonMentionArray.put(jsonMention);
                }

                jsonPayload.put("mentions", jsonMentionArray);
            }

            stringEntity = new StringEntity(jsonPayload.toString(), "UTF-8");
        } catch (UnsupportedEncodingException | JSONException e) {
            onFailure();
            return;
        }

        String partialUrl = String.format("v2/flyers/%s/posts", mFlyerId);
        // For example, flyer "f1" and image id "i9" give v2/flyers/f1/posts?imageId=i9; text posts
        // get no query string.
        if (mImageId != null) {
            partialUrl += "?imageId=" + mImageId;
        }


        RennoraHttpClient.post(RennoraApplication.getContext(), partialUrl, stringEntity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A JSON reply without a string "id" throws and is swallowed here, so neither
                    // hook is called for it.
                    String id = jsonObject.getString("id");
                    SendPostCommand.this.onSuccess(id);
                }
                catch (Exception e){

                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                // A plain-text reply is passed whole to onSuccess as the id.
                SendPostCommand.this.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject object) {
                SendPostCommand.this.onFailure();
            }

            @Override
            public void onFailure(Throwable throwable, String responseString) {
                SendPostCommand.this.onFailure();
            }
        });
    }

    public void onSuccess(String responseId) {

    }

    public void onFailure() {

    }
}
