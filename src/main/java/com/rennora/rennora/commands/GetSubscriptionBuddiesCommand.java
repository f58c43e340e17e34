/*
 * Fetches the users attached to a subscription, either its pending buddies or one page of its
 * buddies. execute picks the URL and sends the response body to parseJson. parseJson streams the
 * object with Jackson, builds the list through parseSubscriptions and stores "total" in mTotal.
 * The callback then reports both to onSuccess. Parse IOExceptions and HTTP failures both end in
 * onFailure.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetSubscriptionBuddiesCommand extends Command {
	
	private static final String FIELD_RESULTS = "results";
	private static final String FIELD_TOTAL = "total";

	private final String mSubId;
	private boolean mJustPending;
	private final int mPage;
	private final int mPageSize;
	/**
	 * Written by parseJson and read by the success callback, so the callback's value depends on
	 * parseJson having run first.
	 */
	private int mTotal;

	public GetSubscriptionBuddiesCommand(String subId, boolean justPending) {
		// Defaults to page 1 with 100 users per page.
		this(subId, justPending, 1, 100);
	}

	public GetSubscriptionBuddiesCommand(String subId, boolean justPending, int page, int pageSize) {
		mSubId = subId;
		mJustPending = justPending;
		mPage = page;
		mPageSize = pageSize;
	}

	@Override
	public void execute() {
		String url;
		if (mJustPending) {
			// The pending URL carries no page or pageSize, so mPage and mPageSize have no effect
			// here.
			url = String.format("v2/subscriptions/%s/pendingBuddies", mSubId);
		}
		else {
			// With page 2 and page size 50 the path ends in buddies?page=2&pageSize=50.
			url = String.format(Locale.US, "v2/subscriptions/%s/buddies?page=%s&pageSize=%s",
					mSubId, mPage, mPageSize);
		}
		RennoraHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					List<User> subscriptionList = parseJson(response);
					// mTotal is read after parseJson. It is set when the response has "total";
					// otherwise it keeps its prior value, which is 0 on a first run.
					GetSubscriptionBuddiesCommand.this.onSuccess(subscriptionList, mTotal);
				}
				catch (IOException e) {
					Log.e(TAG, "Error parsing subscriptions.", e);
					GetSubscriptionBuddiesCommand.this.onFailure();
				}
			}
			@Override
			public void onFailure(Throwable e, String response) {
				GetSubscriptionBuddiesCommand.this.onFailure();
			}
		});
	}

	/**
	 * Reads the whole object, so "total" is counted whether it comes before or after
	 * "results". An empty body or missing "results" gives an empty list.
	 */
	private List<User> parseJson(String response) throws IOException {
		List<User> subscriptionList = new ArrayList<User>();
		if (!TextUtils.isEmpty(response)) {
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createJsonParser(response);
			// A non-object start is only logged, and the loop still runs.
			if (jp.nextToken() != JsonToken.START_OBJECT) {
				Log.e(TAG, "JSON parsing error: First element of response was not an object.");
			}
			// A null token means end of input, which ends the loop even if the closing brace never
			// arrives.
			while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
				String fieldName = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				if (TextUtils.equals(fieldName, FIELD_RESULTS)) {
					// If "results" appears twice, the later list replaces the earlier one.
					subscriptionList = parseSubscriptions(jp);
				} else if (TextUtils.equals(fieldName, FIELD_TOTAL)) {
					mTotal = jp.getValueAsInt();
				} else {
					// Containers under unknown fields are skipped whole, so their inner names are
					// not mistaken for "results" or "total".
					if (jp.getCurrentToken() == JsonToken.START_OBJECT ||
							jp.getCurrentToken() == JsonToken.START_ARRAY) {
						jp.skipChildren();
					}
				}
			}
		}
		return subscriptionList;
	}

	private List<User> parseSubscriptions(JsonParser jp) throws IOException {
		List<User> subscriptionList = new ArrayList<User>();
		// A VALUE_NULL "results" gives an empty list; any other value is expected to be
		// START_ARRAY.
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			// Relies on the User constructor leaving the parser on each element's last token, so
			// nextToken reaches the next element or END_ARRAY.
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				User subscription = new User(jp);
				subscriptionList.add(subscription);
			}
		}
		return subscriptionList;
	}

	/**
	 * total comes from the response's "total" field, not from users.size().
	 */
	public void onSuccess(List<User> users, int total) {
		// intended to be overridden
	}

	public void onFailure() {
		// intended to be overridden
	}

	private static final String TAG = "GetSubscriptionBuddiesCommand";
}
