/*
 * Asks the server to reserve a new object of the given type and hands back the image id, image
 * base and verification code from the JSON reply. The type goes into the query string and the
 * request has no body. Missing reply fields and network or server errors both end in onFailure
 * with a message.
 */
package com.rennora.rennora.commands;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PreCreateObjectCommand extends Command {

	private static final String TAG = "PreCreateObjectCommand";

	private String mObjectType = null;

	public PreCreateObjectCommand(String mObjectType) {
		this.mObjectType = mObjectType;
	}

	@Override
	public void execute() {

		// The type is appended as given, so type "flyer" gives
		// v2/preCreateObject?objectType=flyer.
		String preCreateObjectRequestPath = "v2/preCreateObject?objectType=" + mObjectType;

		RennoraHttpClient.post(
				RennoraApplication.getContext(),
				preCreateObjectRequestPath,
				null,
				"application/json",
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							// getString throws if any of the three keys is missing, so onSuccess
							// fires only when all three are present.
							String imageId = response.getString("imageId");
							String imageBase = response.getString("imageBase");
							String verificationCode = response.getString("verificationCode");

							Log.d(TAG, "imageId: " + imageId);

							PreCreateObjectCommand.this.onSuccess(imageId, imageBase, verificationCode);

						} catch (JSONException e) {
							PreCreateObjectCommand.this.onFailure(e, e.getMessage());
						}

					}
					@Override
					public void onFailure(Throwable e, String s) {
						PreCreateObjectCommand.this.onFailure(e, s);
					}
					@Override
					public void onFailure(Throwable e, JSONObject json) {
						// A null error body becomes an empty message rather than the text "null".
						PreCreateObjectCommand.this.onFailure(e, json == null ? "" : json.toString());
					}
		});
	}

	public void onSuccess(String imageId, String imageBase, String verificationCode) {}
	public void onFailure(Throwable e, String message) {}

}
