/*
 * Fetches one flyer's photo count asynchronously and passes it to the onSuccess(int) hook, which
 * callers override.
 */
package com.rennora.rennora.commands.networkutils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.commands.Command;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFlyerPhotoCountCommand extends Command {
    private final String mFlyerId;

    public GetFlyerPhotoCountCommand(String flyerId) {
        super();
        mFlyerId = flyerId;
    }

    @Override
    public void execute() {

        String url = String.format("v2/flyers/%s/photoCount", mFlyerId);
        RennoraHttpClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A missing or non-integer "count" field is reported as 0 rather than as an
                    // error.
                    int photoCount = jsonObject.getInt("count");
                    GetFlyerPhotoCountCommand.this.onSuccess(photoCount);
                } catch (JSONException e) {
                    GetFlyerPhotoCountCommand.this.onSuccess(0);
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject error) {
                // A failed request is also reported through onSuccess with 0, so callers cannot
                // tell an error from a flyer with no photos.
                GetFlyerPhotoCountCommand.this.onSuccess(0);
            }
        });

    }

    public void onSuccess(int photoCount) {}
}
