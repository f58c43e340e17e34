/*
 * Marks a flyer as public by sending a bodiless POST to v2/flyers/{flyerId}/public with no
 * context. The handler ignores the response content and only calls onSuccess or onFailure. Both
 * hooks are empty, so callers override them to react.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;

public class SetFlyerPublicCommand extends Command {
    private final String mFlyerId;

    public SetFlyerPublicCommand(String flyerId) {
        mFlyerId = flyerId;
    }

    @Override
    public void execute() {
        String url = String.format("v2/flyers/%s/public", mFlyerId);
        RennoraHttpClient.post(null, url, null, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                SetFlyerPublicCommand.this.onSuccess();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                SetFlyerPublicCommand.this.onFailure();
            }
        });
    }

    public void onSuccess() {

    }

    public void onFailure() {

    }
}
