/*
 * Saves a user profile to the server and then reloads it. For a new user it posts to v2/users,
 * optionally tagging an image id, and reads the new id from the reply. For an existing user it
 * puts to that user's path. On success onSuccess runs first, then a GetUserProfileCommand whose
 * result arrives through onProfileSuccess or onProfileFailure. buildPayload turns the user into
 * the JSON body both paths send.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveUserCommand extends Command {

	private static final String TAG = "SaveUserCommand";

	private User mUser;
	private boolean mIsNewUser;
	private final String mImageId;

	/**
	 * The user must be non-null because its id is logged here. isNewUser must be non-null because
	 * it is unboxed into a boolean.
	 */
	public SaveUserCommand(User user, String imageId, Boolean isNewUser) {
		super();
		mUser = user;
		mIsNewUser = isNewUser;
		mImageId = imageId;

		Log.d(TAG, "imageId: " + mImageId);
		Log.d(TAG, "userId: " + mUser.getId());
	}

	@Override
	public void execute() {

		// The body reflects the user as it is when execute runs, and it is null if encoding
		// failed.
		StringEntity payload = buildPayload();

		if (mIsNewUser) {
			// With image id "abc" the path becomes v2/users?imageId=abc; with null it is plain
			// v2/users.
			RennoraHttpClient.post(
					RennoraApplication.getContext(),
					"v2/users" + (mImageId == null ?
							"" : "?imageId=" + mImageId),
					payload,
					"application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							try {
								// A reply without an id goes to onFailure(JSONException), and no
								// profile load happens.
								String id = response.getString("id");
								SaveUserCommand.this.onSuccess(id);
								// Runs after onSuccess, so callers see the new id before the
								// profile callbacks arrive.
								SaveUserCommand.this.loadProfile(id);
							} catch (JSONException e) {
								SaveUserCommand.this.onFailure(e);
							}
						}

						@Override
						public void onFailure(Throwable e, String s) {
							SaveUserCommand.this.onFailure(s);
						}

						@Override
						public void onFailure(Throwable e, JSONObject json) {
							SaveUserCommand.this.onFailure(json);
						}
			});
		} else {
			RennoraHttpClient.put(
					RennoraApplication.getContext(),
					"v2/users/" + mUser.getId(),
					payload,
					"application/json",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String s) {
							// The update reply carries no id, so null is passed and the profile is
							// reloaded with the user's existing id.
							SaveUserCommand.this.onSuccess(null);
							SaveUserCommand.this.loadProfile(mUser.getId());
						}
						@Override
						public void onFailure(Throwable e, String s) {
							SaveUserCommand.this.onFailure(s);
						}
				});
		}

	}

	/**
	 * Fetches the saved profile and forwards its outcome to this command's profile hooks.
	 */
	protected void loadProfile(String id) {
		new GetUserProfileCommand(id) {
			@Override
			public void onSuccess(User user) {
				SaveUserCommand.this.onProfileSuccess(user);
			}
			@Override
			public void onFailure(Throwable e, String s) {
				SaveUserCommand.this.onProfileFailure(s);
			}
		}.execute();
	}

	public StringEntity buildPayload() {
		// Convert user object info into JSON payload
		JSONObject payload = new JSONObject();
		// A JSONException at any put stops filling the body. It is logged, and the fields added so
		// far are still sent.
		try {
			payload.put("id", mUser.getId());
			payload.put("lastName", mUser.getLastName());
			payload.put("firstName", mUser.getFirstName());
			payload.put("bio", mUser.getBio());
			payload.put("email", mUser.getEmail());
			payload.put("gender", mUser.isMale() ? "m" : "f");
			payload.put("password", mUser.getPassword());
			payload.put("username", mUser.getUsername());

			if (mUser.getStatus() != null) {
				payload.put("status", mUser.getStatus().name());
			}

			payload.put("public", mUser.isPublic() ? "true" : "false");

			if (mUser.getBirthdate() != null) {
				// Converted to UTC and written as year-month-day, a T, hours, minutes, seconds and
				// milliseconds, then a trailing Z.
				payload.put("birthdate",
						mUser.getBirthdate().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			}

			// New users send no imageBase; their image id travels only in the POST query string.
			if (!mIsNewUser) {
				payload.put("imageBase", mUser.getImageBase());
			}

			if (!TextUtils.isEmpty(mUser.getFacebookId())) {
				payload.put("facebookId", mUser.getFacebookId());
			}

			List<String> interestIds = mUser.getInterestIds();
			if (interestIds != null) {
				List<String> interestIdsPurged = new ArrayList<String>(interestIds.size());
				for (String id: interestIds) {
					// Blank ids and the literal "None" are dropped, e.g. ["a", "", "None", "b"]
					// becomes ["a", "b"].
					if (TextUtils.isEmpty(id) || "None".equals(id)) {
						continue;
					}
					interestIdsPurged.add(id);
				}
				payload.put("interestIds", new JSONArray(interestIdsPurged));
			}

			List<String> followIds = mUser.getFollowingIds();
			if (followIds != null) {
				payload.put("followIds", new JSONArray(followIds));
			}

			// guest is the string "false" in both branches. Only filterContent depends on the
			// signed-in user: it takes that user's age restriction, or false when no one is signed
			// in.
			User currentUser = RennoraApplication.getCurrentUser();
			if (currentUser != null) {
				payload.put("guest", Boolean.toString(false));
				payload.put("filterContent", currentUser.getAgeRestricted());
			} else {
				payload.put("guest", Boolean.toString(false));
				payload.put("filterContent", false);
			}

		} catch (JSONException e) {
			Crashlytics.logException(e);
		}

		StringEntity payloadEntity = null;
		try {
			payloadEntity = new StringEntity(payload.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Crashlytics.logException(e);
		}

		// Returns null if UTF-8 encoding is rejected, and execute then sends that null as the
		// body.
		return payloadEntity;
	}

	/**
	 * Hooks for callers. Failures arrive in three shapes: a text message, a JSON error body, or a
	 * JSONException from reading the new id.
	 */
	public void onSuccess(String userId) { }
	public void onProfileSuccess(User user) { }
	public void onFailure(String errorMessage) { }
	public void onProfileFailure(String errorMessage) { }
	public void onFailure(JSONObject json) { }
	public void onFailure(JSONException e) { }

}
