/*
 * Asks the backend for the next day with activity before or after a given date and reports it
 * through the onSuccess and onFailure hooks, which callers override. execute turns the start date
 * into a day boundary and sends it with the user id and direction through RennoraHttpClient. The
 * response handler passes the body to parseJson, which returns the text of the top-level "result"
 * field. A missing or empty result is reported as success with a null date, and a parsed date is
 * moved from UTC into the device's default zone.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraHttpClient;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class GetNextAdventureDateCommand extends Command {
  private static final String TAG = GetNextAdventureDateCommand.class.getSimpleName();
  private static final String FIELD_RESULT = "result";
  /**
   * The pattern has a literal Z, so values are put into UTC before formatting and parsed as UTC;
   * it is used for both the request and the response.
   */
  private static final String ISO8601_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

  public enum Direction {
    Back,
    Forward
  }

  private final String mCurrentUserId;
  private final DateTime mStartDate;
  private final Direction mDirection;

  public GetNextAdventureDateCommand(DateTime startDateParam, String currentUserId, Direction direction) {
    mCurrentUserId = currentUserId;
    mStartDate = startDateParam;
    mDirection = direction;
  }
  
  public void execute() {
    RequestParams requestParams = new RequestParams();

    // Truncates to midnight in the start date's own zone, so Back searches from the very start of
    // that day.
    DateTime startDate = mStartDate.toDateMidnight().toDateTime();
    // Example: for a start of 15:30 on the 5th, Forward sends 23:59 on the 5th, so the search
    // begins after that whole day.
    if (mDirection == Direction.Forward) {
      startDate = startDate.plusDays(1).minusMinutes(1).toDateTime(); // add one day and subtract one minute to get the end of the day.
    }

    // Converted to UTC so the text matches the literal Z in the format.
    requestParams.put("currentDate", startDate.withZone(DateTimeZone.UTC).toString(ISO8601_TIME_FORMAT));
    requestParams.put("userId", mCurrentUserId);
    requestParams.put("direction", (mDirection == Direction.Back) ? "back" : "forward");

    RennoraHttpClient.get("v2/flyers/nextActiveDay", requestParams, new AsyncHttpResponseHandler() {
      public void onSuccess(String response) {
        try {
          String dateString = parseJson(response);

          // Success with null lets callers tell "no such day" apart from a failed request.
          if ((null == dateString) || TextUtils.isEmpty(dateString)) {
            GetNextAdventureDateCommand.this.onSuccess(null); // no errors, but no result
          } else {
            DateTime date = DateTime.parse(dateString, DateTimeFormat.forPattern(ISO8601_TIME_FORMAT).withZone(DateTimeZone.UTC));
            date = date.withZone(DateTimeZone.getDefault()); // after parsing, set adventure to device's time zone.
            GetNextAdventureDateCommand.this.onSuccess(date);  // Got the result
          }
        } catch (IOException e) {
          Log.e(TAG, "Error parsing flyers.", e);
          GetNextAdventureDateCommand.this.onFailure();
        }
      }

      public void onFailure(Throwable e, String response) {
        GetNextAdventureDateCommand.this.onFailure();
      }
    });
  }

  public void onSuccess(DateTime date) {}
  public void onFailure() {}

  private String parseJson(String json) throws IOException {
    String result = null;
    if (!TextUtils.isEmpty(json)) {
      JsonFactory f = new JsonFactory();
      JsonParser jp = f.createJsonParser(json);

      // This only logs; the field loop still runs on whatever follows.
      if (jp.nextToken() != JsonToken.START_OBJECT) {
        Log.e(TAG, "JSON parsing error: First element of response was not an object.");
      }

      // Parse out the result
      while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
        String fieldName = jp.getCurrentName();
        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

        // return the text of the first result field
        if (TextUtils.equals(fieldName, FIELD_RESULT)) {
          result = jp.getText();
          return result;
        }
      }
    }

    // Null when the body is empty or has no "result" field.
    return result;
  }
}
