/*
 * Fetches one flyer from v2/flyers/{id} and builds a Flyer from the JSON reply. execute chooses
 * the query parameters, and parseJson turns the reply into a Flyer or null. The outcome goes to
 * onSuccess with the flyer, or to onFailure with the raw response text. A null flyer, a parse
 * error and an HTTP failure all reach onFailure.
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

public class GetFlyerCommand extends Command {

	private static final String TAG = "GetFlyerCommand";

	private final int mOffset;
	private final int mPageSize;

	private String mFlyerId;

	public GetFlyerCommand(String flyerId) {
		// Page size 0 makes execute send only pageSize=0, with no offset.
		this(flyerId, 0, 0);
	}

	public GetFlyerCommand(String flyerId, int offset, int pageSize) {
		mFlyerId = flyerId;
		mOffset = offset;
		mPageSize = pageSize;
	}

	@Override
	public void execute() {
	  RequestParams requestParams = new RequestParams();
		// With offset 20 and page size 10 the query is offset=20&pageSize=10. Any nonzero page
		// size, negative ones included, takes the else branch.
		if (mPageSize == 0) {
		  requestParams.put("pageSize", "0");
		} else {
		  requestParams.put("offset", Integer.toString(mOffset));
		  requestParams.put("pageSize", Integer.toString(mPageSize));
		}
		RennoraHttpClient.get(
			"v2/flyers/" + mFlyerId, 
			requestParams, 
			new AsyncHttpResponseHandler() {

		      @Override
		      public void onSuccess(String s) {

		        try {
		          Flyer flyer = parseJson(s);

		          if (flyer != null) {
		            GetFlyerCommand.this.onSuccess(flyer);
		          } else {
		            GetFlyerCommand.this.onFailure(s);
		          }
		        } catch (IOException e) {
		          Log.e(TAG, "Error parsing flyer.", e);
		          GetFlyerCommand.this.onFailure(s);
		        }
		      }

		      @Override
		      public void onFailure(Throwable throwable, String s) {
		        GetFlyerCommand.this.onFailure(s);
		      }
		    });
	}

	 /**
   * Parses the JSON response into a Flyer.
   *
   * @param response the JSON response of get flyer
   * @return the Flyer in the JSON response string, or null if there is none
   */
  private Flyer parseJson(String response) throws IOException {
    Flyer flyer = null;

    if (!TextUtils.isEmpty(response)) {
      JsonFactory f = new JsonFactory();
      JsonParser jp = f.createJsonParser(response);

      if (jp.nextToken() != JsonToken.START_OBJECT) {
        Log.e(TAG, "JSON parsing error: First element of response was not an object.");
      } else {
        // The Flyer constructor receives the parser positioned on the object's opening token.
        flyer = new Flyer(jp);
      }
    }

    return flyer;
  }

	/**
	 * Empty hooks; a caller overrides them to receive the flyer or the failing response text.
	 */
	public void onSuccess(Flyer flyer) {}
	public void onFailure(String s) {}
}
