/*
 * Asks the server for the current user to follow the user with the given id. It posts an empty
 * JSON object to that user's follow path, then reports the outcome through onSuccess or onFailure,
 * which callers override.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

public class RequestSubscriptionCommand extends Command {

	private String mSubscriptionId;

	public RequestSubscriptionCommand(String subscriptionId) {
		mSubscriptionId = subscriptionId;
	}

	@Override
	public void execute() {

		// The id fills the path, so "42" gives v2/users/42/follow.
		String subscriptionRequestPath =
				String.format(
						"v2/users/%s/follow",
						mSubscriptionId);

		try {
			RennoraHttpClient.post(
					RennoraApplication.getContext(),
					subscriptionRequestPath,
					new StringEntity("{}"),
					"application/json",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							RequestSubscriptionCommand.this.onSuccess();
						}
						@Override
						public void onFailure(Throwable e, String s) {
							RequestSubscriptionCommand.this.onFailure();
						}
			});
		} catch (UnsupportedEncodingException e) {
			// This exception comes from the StringEntity constructor before any request is made,
			// so this onFailure runs synchronously.
			onFailure();
		}
	}

	public void onSuccess() { }
	public void onFailure() { }

}
