/*
 * Sends a list of user ids as pending buddies of one flyer. execute puts the ids in a JSON body of
 * the form {"buddies": [...]} and posts it asynchronously through RennoraHttpClient. The HTTP
 * result goes to the empty onSuccess or onFailure hooks, which callers override. A JSON or
 * encoding error ends in onFailure without any request being sent.
 */
package com.rennora.rennora.commands.networkutils;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.commands.Command;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFlyerBuddiesCommand extends Command {
    private final String TAG = "AddFlyerBuddiesCommand";

    private final String mFlyerId;
    private final List<String> mIds;

    public AddFlyerBuddiesCommand(String flyerId, List<String> ids) {
        super();
        mFlyerId = flyerId;
        mIds = ids;
    }

    @Override
    public void execute() {
        JSONObject buddies = new JSONObject();
        JSONArray buddiesToAdd = new JSONArray(mIds);
        try {
            buddies.put("buddies", buddiesToAdd);

            // The flyer id is concatenated as is into the relative path, so flyer 42 gives
            // v2/flyers/42/pendingBuddies.
            String url = "v2/flyers/" + mFlyerId + "/pendingBuddies";

            StringEntity payload = new StringEntity(buddies.toString(), "UTF-8");

            // The handler calls AddFlyerBuddiesCommand.this because a bare onSuccess or onFailure
            // inside the anonymous class would call the handler's own methods, not the command's
            // hooks.
            RennoraHttpClient.post(null, url, payload, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, String s) {
                    AddFlyerBuddiesCommand.this.onSuccess();
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    AddFlyerBuddiesCommand.this.onFailure();
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error encoding payload", e);
            onFailure();
        } catch (JSONException e) {
            Log.e(TAG, "Error encoding payload", e);
            onFailure();
        }
    }

    /**
     * Both hooks are empty here, so nothing happens on completion unless a subclass or anonymous
     * instance overrides them.
     */
    public void onSuccess() {}

    public void onFailure() {}
}
