/*
 * Sends a block request for one user id with no body; failures are reported to Crashlytics before
 * the empty onFailure hook runs.
 */
package com.rennora.rennora.commands;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

/**
 * Blocks the given user. Callers hear back through onSuccess or onFailure in this class.
 */
public class BlockUserCommand extends Command {
    private String mUserId;

    public BlockUserCommand(String userId) {
        mUserId = userId;
    }

    @Override
    public void execute() {
        String path = String.format("v2/users/%s/block", mUserId);
        RennoraHttpClient.post(RennoraApplication.getContext(), path, null, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, String s) {
                BlockUserCommand.this.onSuccess();
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                // The throwable is logged but not passed on, so overriders of onFailure get no
                // detail.
                Crashlytics.logException(throwable);
                BlockUserCommand.this.onFailure();
            }
        });
    }

    public void onSuccess() {}

    public void onFailure() {}


}
