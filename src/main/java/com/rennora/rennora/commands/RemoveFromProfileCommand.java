package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;

/**
 * Removes a flyer from its owner's profile. The POST has no body; callers flip Flyer.setOnProfile
 * themselves and do not wait for the answer.
 */
public class RemoveFromProfileCommand extends Command {
    private final String mFlyerId;

    public RemoveFromProfileCommand(String flyerId) {
        mFlyerId = flyerId;
    }

    @Override
    public void execute() {
        String url = String.format("v2/flyers/%s/removeFromProfile", mFlyerId);
        RennoraHttpClient.post(null, url, null, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                RemoveFromProfileCommand.this.onSuccess();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                RemoveFromProfileCommand.this.onFailure();
            }
        });
    }

    public void onSuccess() {

    }

    public void onFailure() {

    }
}
