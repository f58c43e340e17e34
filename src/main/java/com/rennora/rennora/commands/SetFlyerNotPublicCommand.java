/*
 * Marks a flyer as not public by sending a bodiless POST to v2/flyers/{flyerId}/notPublic with no
 * context. The handler calls onSuccess or onFailure and never reads the response content. Both
 * hooks are empty, so callers override them to react.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;

public class SetFlyerNotPublicCommand extends Command {
    private final String mFlyerId;

    public SetFlyerNotPublicCommand(String flyerId) {
        mFlyerId = flyerId;
    }

    @Override
    public void execute() {
        String url = String.format("v2/flyers/%s/notPublic", mFlyerId);
        RennoraHttpClient.post(null, url, null, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                SetFlyerNotPublicCommand.this.onSuccess();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                SetFlyerNotPublicCommand.this.onFailure();
            }
        });
    }

    public void onSuccess() {

    }

    public void onFailure() {

    }
}
