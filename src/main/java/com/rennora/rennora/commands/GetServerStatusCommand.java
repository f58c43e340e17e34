/*
 * Fetches the server status, stores it for the whole application and then notifies subclasses. The
 * JSON success callback builds the ServerStatus on a new thread and saves it with
 * RennoraApplication.setServerStatus. Only then does it post onSuccess to the main thread, so the
 * hook runs after the status is stored. Either failure callback ends in onFailure.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.ServerStatus;

import org.json.JSONObject;

public class GetServerStatusCommand extends Command {

	@Override
	public void execute() {
		RennoraHttpClient.get("v2/serverStatus", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int code, JSONObject jsonObject) {
				new Thread() {
					@Override
					public void run() {
						ServerStatus serverStatus = new ServerStatus(jsonObject);
						RennoraApplication.setServerStatus(serverStatus);
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								GetServerStatusCommand.this.onSuccess();
							}
						});
					}
				}.start();
			}
			@Override
			public void onFailure(Throwable e, String response) {
				// This overload covers failures whose body is not JSON; the next one covers JSON
				// error bodies.
				GetServerStatusCommand.this.onFailure();
			}
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				GetServerStatusCommand.this.onFailure();
			}
		});
	}

	public void onSuccess() {
		// intended to be overridden
	}
	public void onFailure() {
		// intended to be overridden
	}
}
