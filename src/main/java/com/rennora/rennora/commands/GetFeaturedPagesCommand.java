/*
 * Loads the featured pages list from v2/featuredUsers and streams the reply through parseJson and
 * parsePicks into a list of picks. parseJson walks the top-level object, hands the first results
 * field to parsePicks and returns at once. It returns an empty list when no results field appears.
 * IOExceptions while parsing go to onFailure with the exception and the raw reply, the same hook
 * HTTP failures use.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.RennoraPick;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetFeaturedPagesCommand extends Command {

  private static final String TAG = "GetFeaturedPagesCommand";

  @Override
  public void execute() {
    RennoraHttpClient.get("v2/featuredUsers", null,
        new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(String s) {
            try {
              ArrayList<RennoraPick> picks = parseJson(s);
              GetFeaturedPagesCommand.this.onSuccess(picks);
            } catch (IOException e) {
              GetFeaturedPagesCommand.this.onFailure(e, s);
            }
          }

          @Override
          public void onFailure(Throwable throwable, String s) {
            GetFeaturedPagesCommand.this.onFailure(throwable, s);
          }
        });
  }

  public void onSuccess(ArrayList<RennoraPick> picks) {
  }

  public void onFailure(Throwable throwable, String s) {
  }

  public ArrayList<RennoraPick> parseJson(String response) throws IOException {
    JsonFactory f = new JsonFactory();
    JsonParser jp = f.createJsonParser(response);

    // A reply that is not an object is only logged; the loop below still runs over the remaining
    // tokens.
    if (jp.nextToken() != JsonToken.START_OBJECT) {
      Log.e(TAG, "JSON parsing error: First element of response was not an object.");
    }

    // The null check ends the loop at end of input, where END_OBJECT would never arrive.
    while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
      String fieldName = jp.getCurrentName();
      jp.nextToken();
      if (TextUtils.equals(fieldName, "results")) {
        return parsePicks(jp);
      } else if (jp.getCurrentToken() == JsonToken.START_OBJECT
          || jp.getCurrentToken() == JsonToken.START_ARRAY) {
        jp.skipChildren();
      }
    }
    return new ArrayList<RennoraPick>();
  }

  private ArrayList<RennoraPick> parsePicks(JsonParser jp) throws IOException {
    ArrayList<RennoraPick> picks = new ArrayList<RennoraPick>();

    // A results value that is not an array is logged and yields an empty list.
    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
      Log.e(TAG, "JSON parsing error: First element of response was not an array.");
    } else {
      // Each RennoraPick must consume exactly one element so the loop stays aligned with
      // END_ARRAY.
      while (jp.nextToken() != JsonToken.END_ARRAY) {
        picks.add(new RennoraPick(jp));
      }
    }
    return picks;
  }
}
