/*
 * Posts a comment on one post of a flyer, built from the given text, mentions and time plus the
 * signed-in user's image base. execute assembles a JSON body and bails out through onFailure when
 * there is no current user or the body can't be built. Otherwise it POSTs to
 * v2/flyers/{flyerId}/posts/{postId}/comments. The response handler turns the reply into an id for
 * onSuccess or calls onFailure; both hooks are empty and have to be overridden.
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

public class SendImageCommentMessageCommand extends Command {
   
    private String mFlyerId;
    private String mPostId;
    private final String mUserId;
    private String mText;
    private DateTime mDateTime;
    private final List<Mention> mMentions;

    public SendImageCommentMessageCommand(String flyerId, String postId, String userId, String text, List<Mention> mentions, DateTime dateTime) {
        mFlyerId = flyerId;
        mPostId = postId;
        mUserId = userId;
        mText = text;
        mMentions = mentions;
        mDateTime = dateTime;
    }

    @Override
    public void execute() {
        StringEntity stringEntity;
        JSONObject jsonPayload = new JSONObject();

        try {

            // A null time stamps the comment with the moment execute runs, not the moment the
            // command was created.
            DateTime dateTime = mDateTime == null ? DateTime.now() : mDateTime;

            Profile profile = RennoraApplication.getCurrentUser();
                                    
            // Without a signed-in profile no request is sent, and onFailure runs directly on the
            // thread that called execute.
            if (profile == null) {
                onFailure();
                return;
            }

            jsonPayload.put("userId", mUserId);
            jsonPayload.put("userImageBase", profile.getImageBase());
            jsonPayload.put("text", mText);
            // Converted to UTC before formatting, so 12:30:05.123 at offset +02:00 is sent as
            // 10:30:05.123Z.
            jsonPayload.put("createdAt", dateTime.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

            // The mentions key is left out entirely for a null or empty list rather than sent as
            // an empty array.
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

        String partialUrl = String.format("v2/flyers/%s/posts/%s/comments", mFlyerId, mPostId);
        RennoraHttpClient.post(RennoraApplication.getContext(), partialUrl, stringEntity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A JSON reply without a string "id" throws inside this try and is swallowed, so
                // neither onSuccess nor onFailure is called for it.
                try {
                    String id = jsonObject.getString("id");
                    SendImageCommentMessageCommand.this.onSuccess(id);
                }
                catch (Exception e){

                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                // A plain-text reply is passed whole to onSuccess as the id.
                SendImageCommentMessageCommand.this.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject object) {
                SendImageCommentMessageCommand.this.onFailure();
            }

            @Override
            public void onFailure(Throwable throwable, String responseString) {
                SendImageCommentMessageCommand.this.onFailure();
            }
        });
    }

    public void onSuccess(String responseId) {

    }

    public void onFailure() {

    }
}
