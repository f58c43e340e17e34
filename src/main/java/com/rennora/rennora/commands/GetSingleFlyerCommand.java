/*
 * Fetches one flyer by id and passes the parsed Flyer to onSuccess. parseJson returns null for an
 * empty body or one that does not start with an object. The callback turns that null, a parse
 * IOException or an HTTP failure into onFailure with the raw response text.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Flyer;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetSingleFlyerCommand extends Command {

	private String mFlyerId;

	public GetSingleFlyerCommand(String flyerId) {

		mFlyerId = flyerId;
	}

	@Override
	public void execute() {
		RequestParams requestParams = new RequestParams();
		// The id is appended to the path as given, and the request carries no query parameters.
		RennoraHttpClient.get("v2/flyers/" + mFlyerId, requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					Flyer flyer = parseJson(response);
					if (flyer != null) {
						GetSingleFlyerCommand.this.onSuccess(flyer);
					}
					else {
						GetSingleFlyerCommand.this.onFailure(response);
					}
				} catch (IOException e) {
					Log.e(TAG, "Error parsing flyer.", e);
					GetSingleFlyerCommand.this.onFailure(response);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				GetSingleFlyerCommand.this.onFailure(response);
			}
		});
	}

	private Flyer parseJson(String response) throws IOException {
		Flyer flyer = null;
		if (!TextUtils.isEmpty(response)) {
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createJsonParser(response);
			// On a non-object start no Flyer is built, and the null result sends the caller to
			// onFailure.
			if (jp.nextToken() != JsonToken.START_OBJECT) {
				Log.e(TAG, "JSON parsing error: First element of response was not an object.");
			} else {
				// The Flyer constructor receives the parser positioned on START_OBJECT.
				flyer = new Flyer(jp);
			}
		}
		return flyer;
	}

	public void onSuccess(Flyer flyer) {
		// To be subclassed
	}

	public void onFailure(String response) {
		// To be subclassed
	}

	private static final String TAG = "GetFlyerCommand";
}
