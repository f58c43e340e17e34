/*
 * Reports the outcome of one POST through two overridable no-argument hooks. A JSON-object success
 * calls onSuccess, either failure overload calls onFailure, and the response content is discarded
 * in both cases.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import org.json.JSONObject;

/**
 * Drops the given user's follow request (the removeFollower endpoint, no request body), without
 * the block that BlockUserCommand adds.
 */
public class IgnoreBuddyCommand extends Command {

    private String mBuddyUserId;

    public IgnoreBuddyCommand(String buddyUserId) {
        mBuddyUserId = buddyUserId;
    }

    @Override
    public void execute() {

        // The user id is placed into the path as given, without URL encoding.
        String url = String.format("v2/users/%s/removeFollower", mBuddyUserId);

        RennoraHttpClient.post(RennoraApplication.getContext(), url, null, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                IgnoreBuddyCommand.this.onSuccess();
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // Both failure overloads are overridden because the handler may deliver an error
                // body either as text or as parsed JSON; both map to the same hook.
                IgnoreBuddyCommand.this.onFailure();
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                IgnoreBuddyCommand.this.onFailure();
            }
        });
    }

    public void onSuccess() {

    }

    public void onFailure() {

    }
}
