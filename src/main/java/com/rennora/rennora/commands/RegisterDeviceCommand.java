/*
 * Registers this device with the server for the current user. It gathers the app version, OS
 * version, push channel id and phone model into a JSON body and posts it to the user's device
 * path. Callers override onSuccess and onFailure. Without a signed-in user nothing is sent and
 * onFailure runs at once.
 */
package com.rennora.rennora.commands;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;
import com.urbanairship.UAirship;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceCommand extends Command {

	private static final String TAG = "RegisterDeviceCommand";

	@Override
	public void execute() {

		JSONObject payload = new JSONObject();
		StringEntity payloadEntity = null;

		try {
			Context context = RennoraApplication.getContext();
			
			String packageName = context.getPackageName();
			PackageInfo packageInfo;
			// A missing package is only logged, so registration still goes ahead with the version
			// field left out.
			try {
				packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
				payload.put("version", packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				Crashlytics.logException(e);
			}

			payload.put("osVersion", Build.VERSION.RELEASE);
			// The Urban Airship channel id serves as the device token for push messages.
			payload.put("deviceToken", UAirship.shared().getPushManager().getChannelId());
			Log.d(TAG, "Urban Airship channel Id: " + UAirship.shared().getPushManager().getChannelId());
			payload.put("appID", "Rennora1");
			payload.put("platform", "Android");
			// Maker and model are joined with a colon, so maker "M" and model "X1" give "M:X1".
			payload.put("phoneType",
					Build.MANUFACTURER + ":" + Build.MODEL);

			payloadEntity = new StringEntity(payload.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			onFailure();
			return;
		} catch (JSONException e) {
			onFailure();
			return;
		}

		// The body is built before this check, so with no user the lookups above still run but
		// nothing is sent.
		User user = RennoraApplication.getCurrentUser();

		if (user != null) {
			String deviceRequestPath = String.format("v2/users/%s/device", user.getId());

			RennoraHttpClient.post(
					RennoraApplication.getContext(),
					deviceRequestPath,
					payloadEntity,
					"application/json",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							RegisterDeviceCommand.this.onSuccess();
						}
						@Override
						public void onFailure(Throwable e, String s) {
							RegisterDeviceCommand.this.onFailure();
						}
			});
		} else {
			onFailure();
		}

	}

	public void onSuccess() { }
	public void onFailure() { }

}
