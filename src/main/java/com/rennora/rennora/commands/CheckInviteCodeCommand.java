/*
 * Looks up an invite code with a GET and passes the first and last name from the JSON reply to
 * onSuccess, with either name null when its key is absent. Parse errors and both failure overloads
 * all end in onFailure with a text message.
 */
package com.rennora.rennora.commands;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInviteCodeCommand extends Command {
    private String mInviteCode;

    public CheckInviteCodeCommand(String inviteCode) {
        mInviteCode = inviteCode;
    }

    @Override
    public void execute() {
        // The code is URL-encoded so that reserved characters such as / or ? cannot change the
        // path; this one-argument encode uses the platform default charset.
        String escapedInviteCode = URLEncoder.encode(mInviteCode);
        RennoraHttpClient.get("v2/invitations/codes/" + escapedInviteCode, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                String firstName = null;
                String lastName = null;
                try {
                    // Checking has first makes a missing key yield null instead of an exception.
                    if (response.has("firstName")) {
                        firstName = response.getString("firstName");
                    }
                    if (response.has("lastName")) {
                        lastName = response.getString("lastName");
                    }
                    CheckInviteCodeCommand.this.onSuccess(firstName, lastName);
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    CheckInviteCodeCommand.this.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                // The JSON error body is turned into text so both failure overloads deliver a
                // string.
                CheckInviteCodeCommand.this.onFailure(errorResponse.toString());
            }

            @Override
            public void onFailure(Throwable throwable, String responseBody) {
                CheckInviteCodeCommand.this.onFailure(responseBody);
            }


        });
    };
    public void onSuccess(String firstName, String lastName) {};

    public void onFailure(String responseBody) {
    };
}
