/*
 * Changes the signed-in user's follower visibility on the server, then mirrors the change on the
 * locally held profile. execute sends {"visibility": <enum text>} to v2/followerVisibility. The
 * local profile is updated only in the success callback, so a failed request leaves it unchanged.
 */
package com.rennora.rennora.commands;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.FollowerVisibility;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SetFollowerVisibilityCommand extends Command {
    private final FollowerVisibility mVisibility;

    public SetFollowerVisibilityCommand(FollowerVisibility visibility) {
        mVisibility = visibility;
    }

    @Override
    public void execute() {
        JSONObject payload = new JSONObject();

        try {
            payload.put("visibility", mVisibility.toString());

            RennoraHttpClient.post(null, "v2/followerVisibility", new StringEntity(payload.toString()), "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String responseBody) {
                    // Set before onSuccess, so an override of onSuccess already sees the new value
                    // on the current user.
                    RennoraApplication.getCurrentUser().setFollowerVisibility(mVisibility);
                    SetFollowerVisibilityCommand.this.onSuccess();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    SetFollowerVisibilityCommand.this.onFailure();
                }
            });

        } catch (UnsupportedEncodingException e) {
            // Each local error is logged to Crashlytics with its own message before onFailure, and
            // no request is sent in either case.
            Crashlytics.logException(new Exception("Error encoding visibility payload", e));
            onFailure();
        } catch (JSONException e) {
            Crashlytics.logException(new Exception("Error creating visibility payload", e));
            onFailure();
        }
    }

    public void onSuccess() {

    }

    public void onFailure() {

    }
}
