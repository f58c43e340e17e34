/*
 * Changes the signed-in user's password by posting a JSON body with the current and new password
 * to a per-user endpoint, then reports through onSuccess, or through onFailure with the response
 * body.
 */
package com.rennora.rennora.commands;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordCommand extends Command {

    private static final String TAG = "ChangePasswordCommand";
    private final String mCurrentPassword;
    private final String mNewPassword;

    public ChangePasswordCommand(String currentPassword, String newPassword) {
        mCurrentPassword = currentPassword;
        mNewPassword = newPassword;
    }

    @Override
    public void execute() {
        // Needs a signed-in user; its id fills the %s in the path.
        String userId = RennoraApplication.getCurrentUser().getId();
        String uriTemplate = "v2/users/%s/change_password";
        String url = String.format(uriTemplate, userId);
        StringEntity payload = buildPayload();
        RennoraHttpClient.post(RennoraApplication.getContext(), url, payload, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String s) {
                ChangePasswordCommand.this.onSuccess();
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                // The raw response text goes to the hook and the throwable is dropped.
                ChangePasswordCommand.this.onFailure(s);
            }
        });
    }

    /**
     * Builds {"newPassword": ..., "currentPassword": ...} as UTF-8 text. A null value makes
     * org.json leave that key out. Errors in either step are only logged at debug level, and if
     * encoding fails, null is returned and the request is posted without a body.
     */
    private StringEntity buildPayload() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("newPassword", mNewPassword);
            jsonObject.put("currentPassword", mCurrentPassword);
        } catch (JSONException e) {
            Log.d(TAG, "Error building payload", e);
        }

        StringEntity payload = null;
        try {
            payload = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Error encoding payload", e);
        }

        return payload;
    }

    public void onSuccess() {}

    public void onFailure(String responseBody) {}
}
