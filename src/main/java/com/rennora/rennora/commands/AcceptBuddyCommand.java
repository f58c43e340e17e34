/*
 * Posts an accept-follower request for one user id with no body, and turns the client's callbacks
 * into no-argument onSuccess and onFailure hooks that subclasses override to react.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import org.json.JSONObject;

public class AcceptBuddyCommand extends Command {
    private String mBuddyUserId;

    public AcceptBuddyCommand(String buddyUserId) {
        mBuddyUserId = buddyUserId;
    }

    @Override
    public void execute() {
        String url = String.format("v2/users/%s/acceptFollower", mBuddyUserId);
        // Both success overloads and both failure overloads are handled, so the outcome reaches
        // the hooks whether the response parses as JSON or only as text.
        RennoraHttpClient.post(RennoraApplication.getContext(), url, null, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, String s) {
                AcceptBuddyCommand.this.onSuccess();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                AcceptBuddyCommand.this.onSuccess();
            }


            @Override
            public void onFailure(Throwable throwable, String s) {
                AcceptBuddyCommand.this.onFailure();
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject jsonObject) {
                AcceptBuddyCommand.this.onFailure();
            }
        });
    }

    /**
     * Empty by default and meant to be overridden; no response data is passed on.
     */
    public void onSuccess() {};
    public void onFailure() {};

}
