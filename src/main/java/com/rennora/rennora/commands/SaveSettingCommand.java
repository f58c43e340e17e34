/*
 * Writes one boolean user setting to the server with a PUT to the current user's settings path,
 * named by the setting type. Success or failure is reported through hooks the caller overrides.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.SettingType;
import com.rennora.rennora.model.User;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class SaveSettingCommand extends Command {

	private final SettingType mSettingType;
	private final boolean mIsSet;

	public SaveSettingCommand(SettingType settingType, boolean isSet) {
		mSettingType = settingType;
		mIsSet = isSet;
	}

	@Override
	public void execute() {
		// Assumes a signed-in user, because the id is used below without a null check.
		User user = RennoraApplication.getCurrentUser();

		// The path uses the type's toString, e.g. v2/users/7/settings/ followed by that string.
		String requestPath = String.format(
				"v2/users/%s/settings/%s",
				user.getId(),
				mSettingType.toString()
		);

		StringEntity settingEntity = null;
		try {
			// Builds {"value":"true"} or {"value":"false"} by hand, so the value is a string, not
			// a JSON boolean.
			String payload = String.format(
					"{\"value\":\"%s\"}", mIsSet ? "true" : "false");
			settingEntity = new StringEntity(payload, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			onFailure(); return;
		}

		RennoraHttpClient.put(
				RennoraApplication.getContext(),
				requestPath,
				settingEntity,
				"application/json",
				new JsonHttpResponseHandler() {
					// Success needs a reply the JSON handler parses as an object. Both failure
					// shapes collapse into the same onFailure.
					@Override
					public void onSuccess(JSONObject response) {
						SaveSettingCommand.this.onSuccess();
					}
					@Override
					public void onFailure(Throwable e, String s) {
						SaveSettingCommand.this.onFailure();
					}
					@Override
					public void onFailure(Throwable e, JSONObject json) {
						SaveSettingCommand.this.onFailure();
					}
				});
	}

	public void onSuccess() {}
	public void onFailure() {}

}
