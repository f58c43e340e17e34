/*
 * Sends a feedback message and email address to the server as a JSON body and reports the outcome
 * through two hook methods. execute builds the payload first; if that fails it calls onFailure at
 * once and sends nothing. Otherwise it posts to v2/feedback, and the response handler forwards to
 * onSuccess or onFailure.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SendFeedbackCommand extends Command {

    private final String mBody;
    private final String mEmail;

    public SendFeedbackCommand(String body, String email) {
        mBody = body;
        mEmail = email;
    }

    @Override
    public void execute() {
        StringEntity stringEntity;
        JSONObject jsonPaylod = new JSONObject();
        try {
            jsonPaylod.put("message", mBody);
            jsonPaylod.put("email", mEmail);
            stringEntity = new StringEntity(jsonPaylod.toString(), "UTF-8");
        } catch (UnsupportedEncodingException | JSONException e) {
            onFailure();
            return;
        }
        String partialUrl = "v2/feedback";
        RennoraHttpClient.post(RennoraApplication.getContext(), partialUrl, stringEntity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                SendFeedbackCommand.this.onSuccess();
            }

            @Override
            public void onFailure(Throwable throwable, String responseString) {
                SendFeedbackCommand.this.onFailure();
            }
        });
    }

    /**
     * Empty here, so a caller must override it to react; every outcome of execute ends in a call
     * to either this method or onFailure.
     */
    public void onSuccess() {

    }

    public void onFailure() {

    }
}
