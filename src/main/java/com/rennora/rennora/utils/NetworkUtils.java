/*
 * Connectivity helpers. isNetworkAvailable asks ConnectivityManager for the active network and
 * requires it to be connected. onlineCheck either runs the caller's action or shows a one-button
 * alert that only dismisses itself.
 */
package com.rennora.rennora.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rennora.rennora.views.RennoraAlertDialog;

/**
 * Connectivity checks. onlineCheck runs the action only when a network is up, and otherwise tells
 * the user so.
 */
public class NetworkUtils {

	public interface ExecuteIfOnlineAction {
		void cont();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void onlineCheck(Activity activity, ExecuteIfOnlineAction action) {
		// The action runs right away on the calling thread. Nothing is queued or retried when the
		// network comes back.
		if (isNetworkAvailable(activity)) {
			action.cont();
		} else {
			new RennoraAlertDialog.Builder(activity)
					.setMessage("You're not connected to the internet. Check your network connection and try again.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}
}
