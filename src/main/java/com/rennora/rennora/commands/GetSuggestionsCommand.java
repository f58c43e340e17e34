/*
 * Fetches search suggestions for a query from RennoraApplication.getSearchSuggest() and passes the
 * "key" of each entry under gossip.results to onSuccess, in the response's order.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSuggestionsCommand extends Command {
	
	private final String mSearchString;

	public GetSuggestionsCommand(String searchString) {
		mSearchString = searchString;
	}

	@Override
	public void execute() {
		// The one-argument URLEncoder.encode uses the platform default charset; nresults=10 asks
		// the service for ten suggestions.
		String url = RennoraApplication.getSearchSuggest() + "sg/?output=json&nresults=10&command=" + URLEncoder.encode(mSearchString);
		AsyncHttpClient client = new AsyncHttpClient();
		// Uses its own client with an absolute URL instead of RennoraHttpClient's relative paths.
		// HTTP failures reach no callback.
		client.get(url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int responseCode, JSONObject jsonObject) {
				try {
					// A body without gossip.results, or an entry without "key", throws
					// JSONException, which is printed and skips onSuccess.
					JSONArray results = jsonObject.getJSONObject("gossip").getJSONArray("results");
					List<String> resultStrings = new ArrayList<String>(results.length());
					for (int i = 0 ; i < results.length(); i++) {
						resultStrings.add(results.getJSONObject(i).getString("key"));
					}
					GetSuggestionsCommand.this.onSuccess(resultStrings);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Receives the suggestion strings in response order; it does nothing unless overridden.
	 */
	public void onSuccess(List<String> results) {
		// Subclass and override after creating
	}
}
