/*
 * Fetches one subscription profile from v2/subscriptions/<id> and passes it to onSuccess. The HTTP
 * success callback rejects an empty body at once. Otherwise it hands the body to
 * runOnBackgroundThread, where Jackson parses it into a Subscription. Each outcome of that parse
 * (success, a non-object start or an IOException) is posted back through runOnMainThread. HTTP
 * failures log the response and call onFailure directly.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Subscription;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetSubscriptionProfileCommand extends Command {

	private final String mSubscriptionId;

	/**
	 * The argument is stored as the subscription id used in the request path.
	 */
	public GetSubscriptionProfileCommand(String userId) {
		mSubscriptionId = userId;
	}

	@Override
	public void execute() {
		RennoraHttpClient.get("v2/subscriptions/" + mSubscriptionId, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, final String response) {
				if (TextUtils.isEmpty(response)) {
					// An empty body fails here, inside the HTTP callback, with no thread switch.
					GetSubscriptionProfileCommand.this.onFailure();
				}
				else {
					runOnBackgroundThread(new Runnable() {
						@Override
						public void run() {
							try {
								JsonFactory f = new JsonFactory();
							    JsonParser jp = f.createJsonParser(response);
							    if (jp.nextToken() != JsonToken.START_OBJECT) {
							    	Log.e(TAG, "JSON parsing error: First element of response was not an object.");
									runOnMainThread(new Runnable() {
										@Override
										public void run() {
											GetSubscriptionProfileCommand.this.onFailure();
										}
									});
							    }
							    else {
									// Built on the background thread; it is final so the
									// main-thread Runnable can capture it.
									final Subscription subscription = new Subscription(jp);
									runOnMainThread(new Runnable() {
										@Override
										public void run() {
											GetSubscriptionProfileCommand.this.onSuccess(subscription);
										}
									});
							    }
							}
							catch (IOException ioe) {
								// Parse errors also reach subscribers on the main thread, like the
								// other two outcomes.
								runOnMainThread(new Runnable() {
									@Override
									public void run() {
										GetSubscriptionProfileCommand.this.onFailure();
									}
								});
							}
						}
					});
				}
			}
			@Override
			public void onFailure(Throwable e, String response) {
				Log.e(TAG, response, e);
				GetSubscriptionProfileCommand.this.onFailure();
			}
		});
	}

	public void onSuccess(Subscription subscription) {
		// intended to be overridden
	}
	public void onFailure() {
		// intended to be overridden
	}

	private static final String TAG = "GetSubscriptionProfileCommand";
}
