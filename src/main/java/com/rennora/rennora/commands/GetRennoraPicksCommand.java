/*
 * Loads one day's picks, keyed by the day's UTC date, from a static in-memory cache or from the
 * backend. On a cache hit, onSuccess runs synchronously inside execute. On a miss, the request is
 * sent with embedObjects=true, the "picks" array is parsed into RennoraPick objects, and the list
 * is cached before onSuccess is called. Failures leave the cache unchanged.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.RennoraPick;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GetRennoraPicksCommand extends Command {
  private static final String TAG = GetRennoraPicksCommand.class.getSimpleName();
  private static final String TIME_FORMAT = "yyyy-MM-dd";
  private static final String FIELD_PICKS = "picks";
  private static final int DAYS_TO_CACHE = 10;

  /**
   * Public, static and shared by all instances; the cached list is the same object passed to
   * onSuccess, so changing it also changes the cache.
   */
  public static LruCache<String, List<RennoraPick>> sPickCache = new LruCache<String, List<RennoraPick>>(DAYS_TO_CACHE);

  private DateTime mDate;

  public GetRennoraPicksCommand(DateTime date) {
    mDate = date;
  }

  public void execute() {
    // The cache key and the URL both use the UTC date, so a local evening can map to the next day;
    // for example, 20:00 at UTC-5 is 01:00 UTC the next day.
    final String dateString = mDate.withZone(DateTimeZone.UTC).toString(TIME_FORMAT);

    List<RennoraPick> cachedPicks = sPickCache.get(dateString);
    if (null != cachedPicks) {
      Log.d(TAG, "Got Picks from cache.");
      onSuccess(cachedPicks);
    } else {
      RequestParams requestParams = new RequestParams();
      requestParams.put("embedObjects", "true");

      String url = String.format("v2/rennoraPicks/%s", dateString);
      RennoraHttpClient.get(url, requestParams, new AsyncHttpResponseHandler() {
        public void onSuccess(String response) {
          try {
            List<RennoraPick> picks = parseJson(response);
            Log.d(TAG, "Got Picks from backend.");
            // An empty list is cached too, so a day without picks is not requested again until its
            // entry is evicted.
            sPickCache.put(dateString, picks);
            GetRennoraPicksCommand.this.onSuccess(picks);
          } catch (IOException e) {
            GetRennoraPicksCommand.this.onFailure();
          }
        }

        public void onFailure(Throwable e, String response) {
          GetRennoraPicksCommand.this.onFailure();
        }
      });
    }
  }

  public void onSuccess(List<RennoraPick> rennoRaPicks){}
  public void onFailure(){}

  /**
   * Returns the list for the first "picks" field, or an empty list when the body is null or has no
   * such field.
   */
  public List<RennoraPick> parseJson(String json) throws IOException {
    JsonFactory f = new JsonFactory();
    if (json != null) {
      JsonParser jp = f.createJsonParser(json);

      if (jp.nextToken() != JsonToken.START_OBJECT) {
        Log.e(TAG, "JSON parsing error: First element of response was not an object.");
      }

      // Parse out the picks
      while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
        String fieldName = jp.getCurrentName();
        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

        if (TextUtils.equals(fieldName, FIELD_PICKS)) {
          return parsePicks(jp);
        } else if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
          jp.skipChildren(); // this handles nested objects
        }
      }
    }
    return new ArrayList<RennoraPick>();
  }

  private List<RennoraPick> parsePicks(JsonParser jp) throws IOException {
    List<RennoraPick> picks = new ArrayList<RennoraPick>();

    // A value that is not an array is only logged and gives an empty list.
    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
      Log.e(TAG, "JSON parsing error: First element of response was not an array.");
    } else {
      while (jp.nextToken() != JsonToken.END_ARRAY) {
        // Each element is passed to the RennoraPick constructor with the parser on its first
        // token.
        picks.add(new RennoraPick(jp));
      }
    }

    return picks;
  }

}
