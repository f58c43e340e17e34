/*
 * Redeems an invite code by POSTing, with no request body, to a path that embeds the URL-encoded
 * code, then reports back through two overridable hooks. On success the JSON response is read for
 * up to three optional name fields, and those values go to onSuccess. A JSON read error, or either
 * of the two failure variants, is logged to Crashlytics and turned into one error string for
 * onFailure. Callers subclass the command, override the hooks, then call execute.
 */
package com.rennora.rennora.commands;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitSecretCodeCommand extends Command {

    private String mInviteCode;

    public SubmitSecretCodeCommand(String inviteCode) {
        mInviteCode = inviteCode;
    }

    @Override
    public void execute() {
        // URL-encoding keeps spaces or slashes in the code from breaking the path; for example,
        // the code "a b/c" becomes "a+b%2Fc".
        String url = "v2/invitations/codes/" + URLEncoder.encode(mInviteCode);

        RennoraHttpClient.post(null, url, null, "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject jsonObject) {
                        // Each field is optional and stays null unless the response has that key,
                        // so onSuccess may receive any mix of nulls.
                        String firstName = null, lastName = null, subscriptionName = null;
                        try {
                            if (jsonObject.has("firstName")) {
                                firstName = jsonObject.getString("firstName");
                            }
                            if (jsonObject.has("lastName")) {
                                lastName = jsonObject.getString("lastName");
                            }
                            if (jsonObject.has("subscriptionName")) {
                                subscriptionName = jsonObject.getString("subscriptionName");
                            }
                            SubmitSecretCodeCommand.this.onSuccess(firstName, lastName, subscriptionName);
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                            // A getString error skips onSuccess and sends the exception message to
                            // onFailure instead.
                            SubmitSecretCodeCommand.this.onFailure(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, JSONObject jsonObject){
                        Crashlytics.logException(throwable);
                        // The JSON error body is turned into a string so that both failure
                        // variants reach the same single-string hook.
                        SubmitSecretCodeCommand.this.onFailure(jsonObject.toString());
                    }

                    @Override
                    public void onFailure(Throwable throwable, String response){
                        Crashlytics.logException(throwable);
                        SubmitSecretCodeCommand.this.onFailure(response);
                    }
                }
        );
    }

    /**
     * Empty by default; subclasses override it to receive the redeemed invite details, any of
     * which may be null.
     */
    public void onSuccess(String firstName, String lastName, String subscriptionName) {
        // To be implemented by callers
    }

    public void onFailure(String error){
        // To be implemented by callers
    }

}
