/*
 * Runs a user and flyer search against the search broker, either as a type-ahead lookup or as a
 * paged name search. A JSON reply is wrapped in a SearchResult for the onSuccess hook. The request
 * parameters carry the current user's id, the page size, the name pattern and the content types to
 * search.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import org.json.JSONObject;

public class SearchCommand extends Command {

	private final String mName;
	private final String mTypes;
	private final int mPageSize;
	private final int mOffset;
	private boolean mTypeAheadSearch;

	public SearchCommand(String name,
			String types,
			int pageSize,
			int offset,
			boolean typeAheadSearch) {

		mName = name;
		mTypes = types;
		mPageSize = pageSize;
		mOffset = offset;
		mTypeAheadSearch = typeAheadSearch;
	}

	@Override
	public void execute() {

		RequestParams params = new RequestParams();
		params.put("pageSize", String.valueOf(mPageSize));
		// Requires a signed-in user, because its id is read without a null check.
		params.put("userId", RennoraApplication.getCurrentUser().getId());

		// Full searches match by prefix
		String nameParameter = mName + (mTypeAheadSearch ? "" : "*");
		// For example, "ann" is sent as "ann*" for a full search and as "ann" for type-ahead.
		params.put("name", nameParameter);

		// A null type list falls back to searching all five default categories.
		if (mTypes != null) {
			params.put("types", mTypes);
		} else {
			params.put("types",
					"usersBuddies,activeFlyers,buddiesBuddies,pastFlyers,allUsers");
		}

		String requestPath;
		if (mTypeAheadSearch) {
            requestPath = RennoraApplication.getSearchBroker() + "search/broker/type_ahead_search";
        } else {
            requestPath = RennoraApplication.getSearchBroker() + "search/broker/name_search";
            // Only the full name search is paged, so the offset is ignored for type-ahead.
            params.put("pageOffset", String.valueOf(mOffset));
        }

		RennoraHttpClient.get(
				requestPath,
				params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						// A null reply still counts as success and is reported with a null result.
						if (response != null) {
							SearchResult searchResult = new SearchResult(response);
							SearchCommand.this.onSuccess(searchResult);
						} else {
							SearchCommand.this.onSuccess(null);
						}
					}
					@Override
					public void onFailure(Throwable e, String s) {
						SearchCommand.this.onFailure();
					}
					@Override
					public void onFailure(Throwable e, JSONObject json) {
						SearchCommand.this.onFailure();
					}
		});

	}


	public void onSuccess(SearchResult searchResult) { }

	public void onFailure() { }

}
