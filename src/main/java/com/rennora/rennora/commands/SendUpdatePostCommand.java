/*
 * Saves an edited post back to the server with an HTTP PUT to v2/flyers/{flyerId}/posts/{postId}.
 * execute rebuilds the whole post as JSON from the Post object and the signed-in profile. It
 * stamps updatedAt with the current time while keeping the post's own createdAt. A missing profile
 * or a body that can't be built ends in onFailure with no request; otherwise the response handler
 * passes an id to onSuccess or calls onFailure.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Mention;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.Profile;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendUpdatePostCommand extends Command {

    private final String mFlyerId;
    private final Post mPost;

    public SendUpdatePostCommand(String flyerId, Post post) {
        mFlyerId = flyerId;
        mPost = post;
    }

    @Override
    public void execute() {
        JSONObject jsonPayload = new JSONObject();
        StringEntity stringEntity;
        try {

            // Always the time execute runs; unlike the create commands, no time can be passed in.
            DateTime dateTime = DateTime.now();
            Profile profile = RennoraApplication.getCurrentUser();

            if (profile == null) {
                onFailure();
                return;
            }

            jsonPayload.put("id", mPost.getId());
            jsonPayload.put("updatedAt", dateTime.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

            String parentPostId = mPost.getParentPostId();

            // sourcePostId is sent only for a non-empty parent id, so an empty-string parent is
            // treated the same as none.
            if (!TextUtils.isEmpty(parentPostId)) {
                jsonPayload.put("sourcePostId", parentPostId);
            }

            jsonPayload.put("flyerId", mFlyerId);
            // Author fields come from the current profile rather than from the post, so the
            // signed-in user is sent as the owner.
            jsonPayload.put("userId", profile.getId());
            jsonPayload.put("userFullName", profile.getFullName());
            jsonPayload.put("text", mPost.getText());
            // The post must have a non-null creation time, because this block catches only
            // encoding and JSON errors.
            jsonPayload.put("createdAt", mPost.getCreatedAt().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

            if (mPost.getMentions() != null && mPost.getMentions().size() > 0) {
                JSONArray jsonMentionArray = new JSONArray();

                for (Mention mention : mPost.getMentions()) {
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

        String partialUrl = String.format("v2/flyers/%s/posts/%s", mFlyerId, mPost.getId());
        RennoraHttpClient.put(RennoraApplication.getContext(), partialUrl, stringEntity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A JSON reply without a string "id" throws and is swallowed here, so neither
                    // hook is called for it.
                    String id = jsonObject.getString("id");
                    SendUpdatePostCommand.this.onSuccess(id);
                }
                catch (Exception e){

                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                SendUpdatePostCommand.this.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject object) {
                SendUpdatePostCommand.this.onFailure();
            }

            @Override
            public void onFailure(Throwable throwable, String responseString) {
                SendUpdatePostCommand.this.onFailure();
            }
        });
    }

    public void onSuccess(String responseId) {

    }

    public void onFailure() {

    }
}
