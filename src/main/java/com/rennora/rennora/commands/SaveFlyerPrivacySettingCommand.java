/*
 * Stores the current user's flyer privacy choice on the server with a PUT of a single string value
 * to the enablePrivateFlyers setting. The result comes back through onSuccess or onFailure, which
 * callers override.
 */
package com.rennora.rennora.commands;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.PrivacySettings;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveFlyerPrivacySettingCommand extends Command {

	private final PrivacySettings.Visibility mTargetVisibility;


	public SaveFlyerPrivacySettingCommand(PrivacySettings.Visibility visibility) {
		mTargetVisibility = visibility;
	}

	@Override
	public void execute() {

		// Prepare JSON payload for the request
		StringEntity payloadEntity = null;
		JSONObject payloadJson = new JSONObject();

		try {
			// Visibility all maps to "false" and any other visibility maps to "true", sent as
			// strings rather than JSON booleans.
			payloadJson.put("value",
					mTargetVisibility == PrivacySettings.Visibility.all ? "false" : "true");
			payloadEntity = new StringEntity(payloadJson.toString(), "UTF-8");
		} catch (JSONException e) {
			// Errors are only logged. The request below still goes out, with a null entity if the
			// entity was never built.
			Crashlytics.logException(e);
		} catch (UnsupportedEncodingException e) {
			Crashlytics.logException(e);
		}

		// Execute the server request
		String requestPath = "v2/users/" + RennoraApplication.getCurrentUser().getId()
				+ "/settings/enablePrivateFlyers";


		// Requires a signed-in user, whose id is read above with no null check.
		RennoraHttpClient.put(
				RennoraApplication.getContext(),
				requestPath,
				payloadEntity,
				"application/json",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						SaveFlyerPrivacySettingCommand.this.onSuccess();
					}
					@Override
					public void onFailure(Throwable e, String s) {
						SaveFlyerPrivacySettingCommand.this.onFailure();
					}
		});

	}

	public void onSuccess() { }

	public void onFailure() { }

}
