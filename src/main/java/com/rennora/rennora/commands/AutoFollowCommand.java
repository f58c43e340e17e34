/*
 * Posts an auto-follow request for the signed-in user, passing the user id as a query parameter,
 * and forwards the outcome to overridable hooks; onFailure receives the throwable and response
 * text unchanged.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

public class AutoFollowCommand extends Command {
    private static final String TAG = "AutoFollowCommand";

    @Override
    public void execute() {
        // Requires a signed-in user; the id is read when execute runs, not at construction.
        String userId = RennoraApplication.getCurrentUser().getId();
        String uriTemplate = "v2/autoFollow?userId=" + userId;
        RennoraHttpClient.post(RennoraApplication.getContext(), uriTemplate, null, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String s) {
                AutoFollowCommand.this.onSuccess();
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                AutoFollowCommand.this.onFailure(throwable, s);
            }
        });
    }

    public void onSuccess() {};

    public void onFailure(Throwable throwable, String s) {
    };
}
