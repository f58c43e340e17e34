/*
 * Shares a subscription with a list of users by POSTing {"userIds": [...]} to
 * v2/subscriptions/{subscriptionId}/share. execute answers a null or empty list with
 * onFailure(null) and sends nothing. Otherwise the handler calls onSuccess, or logs the URL and
 * error text to Crashlytics and then calls onFailure(null).
 */
package com.rennora.rennora.commands;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareRennoraPageCommand extends Command {
    private final ArrayList<String> mIds;
    private final String mSubscriptionId;

    public ShareRennoraPageCommand(ArrayList<String> ids, String subscriptionId) {
        mIds = ids;
        mSubscriptionId = subscriptionId;
    }

    @Override
    public void execute() {
        if (mIds == null || mIds.size() == 0) {
            onFailure(null);
            return;
        }

        final String templateUrl = String.format("v2/subscriptions/%s/share", mSubscriptionId);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userIds", new JSONArray(mIds));
            StringEntity e = new StringEntity(jsonObject.toString(), "UTF-8");
            RennoraHttpClient.post(RennoraApplication.getContext(), templateUrl, e, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String string) {
                    ShareRennoraPageCommand.this.onSuccess();
                }

                @Override
                public void onFailure(Throwable throwable, String error) {
                    Crashlytics.logException(new Exception("Failed to share:" + templateUrl + ":" + error));
                    ShareRennoraPageCommand.this.onFailure(null);
                }
            });

        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
            // Only a failure while building the request gets a message; an empty list and an HTTP
            // failure both pass null.
            onFailure("failed to parse json");
        }

    }

    /**
     * Joins the ids as quoted, comma-separated values without brackets, so a and b become "a","b";
     * an empty list gives an empty string.
     */
    private String getCommaArray(ArrayList<String> ids) {
        StringBuilder b = new StringBuilder();
        for (String n : ids) {
            if (b.length() > 0) {
                b.append(',');
            }
            b.append("\"").append(n).append("\"");
        }
        return b.toString();
    }


    public void onSuccess() {

    }


    public void onFailure(String error) {

    }
}
