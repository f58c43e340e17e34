/*
 * Asks the server to follow another user, optionally sending a list of flyer ids, then refreshes
 * the current user's profile before reporting success. execute builds the JSON body and posts it
 * to the user's follow path. On a success reply it starts a GetUserProfileCommand for the current
 * user, and onSuccess fires only after that nested command ends, whether the refresh worked or
 * not. Failures reach onFailure(String) with the server's message field, the raw response text, or
 * null when the body could not be built.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowCommand extends Command {

  private String mBuddyUserId;
  private List<String> mFlyerIds;

  public FollowCommand(String buddyUserId) {
    // Without flyer ids the request body is an empty JSON object.
    this(buddyUserId, null /* = flyerIds */);
  }

  public FollowCommand(String buddyUserId, List<String> flyerIds) {
    mBuddyUserId = buddyUserId;
    mFlyerIds = flyerIds;
  }

  @Override
  public void execute() {

    JSONObject jsonPaylod = new JSONObject();
    StringEntity payload;
    try {
      if (mFlyerIds != null) {
        // For ids a and b the body becomes {"flyerIds":["a","b"]}.
        jsonPaylod.put("flyerIds", new JSONArray(mFlyerIds));
      }
      payload = new StringEntity(jsonPaylod.toString(), "UTF-8");
    } catch (UnsupportedEncodingException | JSONException e) {
      // Here onFailure is called before any request is sent.
      // Server errors below also go to onFailure.
      onFailure(null);
      return;
    }

    String path = String.format("v2/users/%s/follow", mBuddyUserId);
    RennoraHttpClient.post(RennoraApplication.getContext(), path, payload, "application/json",
        new JsonHttpResponseHandler() {
          @Override
          public void onSuccess(JSONObject jsonObject) {
            super.onSuccess(jsonObject);

            // After a successful follow we should resync my profile data.
            new GetUserProfileCommand(RennoraApplication.getCurrentUser().getId()) {
              @Override
              public void onSuccess(User profileUser) {
                // Runs once the profile refresh completes; the refreshed user is not passed on to
                // this command's caller.
                FollowCommand.this.onSuccess();
              }

              @Override
              public void onFailure(Throwable throwable, String s) {
                // Ignore a failed resync.
                FollowCommand.this.onSuccess();
              }
            }.execute();
          }

          @Override
          public void onFailure(Throwable throwable, JSONObject jsonObject) {
            super.onFailure(throwable, jsonObject);

            String message = null;
            try {
              // A null body, or one without a message field, leaves message null, so onFailure
              // receives null.
              if (jsonObject != null && jsonObject.has("message")) {
                message = (String) jsonObject.get("message");
              }
            } catch (JSONException e) {
              e.printStackTrace(); 
            }

            // Failures are reported with the server message, if any.
            FollowCommand.this.onFailure(message);
          }

          @Override
          public void onFailure(Throwable throwable, String s) {
            super.onFailure(throwable, s);

            // Failures are reported with the response text.
            FollowCommand.this.onFailure(s);
          }
        });
  }

  public void onSuccess() {
  }

  public void onFailure(String s) {
  }
}
