/*
 * Sends a logout request carrying a fixed app id, then reports through onSuccess or onFailure,
 * which callers override. Only a failure to build the JSON body leads to onFailure. Once the
 * request is sent, every reply ends in onSuccess.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LogOutCommand extends Command {

	@Override
	public void execute() {

		JSONObject payload = new JSONObject();
		// Stays null only if building the body fails, and in that case execute returns before
		// posting.
		StringEntity payloadEntity = null;

		try {
			payload.put("appID", "Rennora1");

			payloadEntity = new StringEntity(payload.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			onFailure();
			return;
		} catch (JSONException e) {
			onFailure();
			return;
		}

		// Logging out counts as done whatever the server answers
		RennoraHttpClient.post(
				RennoraApplication.getContext(),
				"v2/logout",
				payloadEntity,
				"application/json",
				new JsonHttpResponseHandler() {
					// The server answers with a JSON object, which the handler passes only here.
					@Override
					public void onSuccess(JSONObject response) {
						LogOutCommand.this.onSuccess();
					}
					@Override
					public void onFailure(Throwable e, String s) {
						LogOutCommand.this.onSuccess();
					}
					@Override
					public void onFailure(Throwable e, JSONObject json) {
						LogOutCommand.this.onSuccess();
					}
		});
	}

	/**
	 * Empty hooks for callers to override. onFailure can only run synchronously inside execute,
	 * before any request is made.
	 */
	public void onSuccess() { }
	public void onFailure() {  }

}
