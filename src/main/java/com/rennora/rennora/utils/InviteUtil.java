/*
 * Sends an SMS invite to a phone number, filling a string resource with the current user's first
 * name or "Your friend", then runs an optional success action.
 */
package com.rennora.rennora.utils;

import android.app.Activity;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.model.User;

public class InviteUtil {

	private static final String TAG = "InviteUtil";

	public static void sendMessage(String number, String message) {
		Log.d(TAG, "Sending sms to " + number + ": " + message);
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(number, null, message, null, null);
	}

	public static void sendInvite(Activity activity, String phoneNumber, Action onSuccessAction) {
		if (activity != null) {
			String firstName = null;
			User user = RennoraApplication.getCurrentUser();
			if (user != null) {
				firstName = user.getFirstName();
			}
			if (TextUtils.isEmpty(firstName)) {
				firstName = "Your friend";
			}
			String body = String.format(activity.getString(R.string.find_your_buddies_invite_body), firstName);
			sendMessage(phoneNumber, body);
			// The success action runs right after sendTextMessage returns; no sent or delivery
			// intents are passed, so nothing waits for a delivery result.
			if (onSuccessAction != null) {
				onSuccessAction.execute();
			}
		}
	}
	
}
