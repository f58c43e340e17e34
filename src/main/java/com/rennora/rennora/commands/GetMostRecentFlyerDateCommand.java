/*
 * Asks "v2/flyers" in "datesWithFlyers" mode whether the reference day and the day before have
 * flyers, and reports both as booleans. The reference day is cut to its start in its own zone. The
 * window runs from the start of yesterday to the last millisecond of today, and both ends are sent
 * as UTC. Each returned date is parsed as UTC, moved to the reference zone and compared by day of
 * month. A response without "results", or a failed request, is reported as onSuccess(true, false).
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraHttpClient;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMostRecentFlyerDateCommand extends Command {
    private static final String ISO8601_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private final DateTime mCurrentDate;

    public GetMostRecentFlyerDateCommand(DateTime currentDate) {
        // Truncated to the start of the day in the given DateTime's own zone.
        mCurrentDate = currentDate.withTimeAtStartOfDay();
    }

    public GetMostRecentFlyerDateCommand() {
        mCurrentDate = DateTime.now().withTimeAtStartOfDay();
    }

    public void onSuccess(boolean todayHasFlyers, boolean yesterdayHasFlyers) {}

    @Override
    public void execute() {
        final RequestParams requestParams = new RequestParams();

        final DateTime today = mCurrentDate;
        final DateTime yesterday = today.minusDays(1);

        final String startDate = yesterday.withZone(DateTimeZone.UTC).toString(ISO8601_TIME_FORMAT);
        // With a +02:00 zone, the start (yesterday 00:00 local) becomes 22:00:00.000Z on the day
        // before yesterday, and the end (today 23:59:59.999 local) becomes 21:59:59.999Z today.
        final String endDate = today.plusDays(1).minusMillis(1).withZone(DateTimeZone.UTC).toString(ISO8601_TIME_FORMAT);

        requestParams.put("startDate", startDate);
        requestParams.put("endDate", endDate);
        requestParams.put("queryMode", "datesWithFlyers");

        RennoraHttpClient.get("v2/flyers", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, JSONObject object) {
                if(object.has("results")) {
                    JSONArray result = null;
                    boolean t = false, y = false;
                    try {
                        result = object.getJSONArray("results");

                        for (int j = 0; j < result.length(); j++) {
                            String dateString = result.getString(j);
                            DateTime dateTime = DateTime.parse(dateString, DateTimeFormat.forPattern(ISO8601_TIME_FORMAT).withZone(DateTimeZone.UTC)).withZone(today.getZone());
                            // Only the day of month is compared, between dates parsed in UTC then
                            // converted to the local zone, and days in that zone. The loop stops at the first match for today,
                            // so entries after it are never read.
                            if(dateTime.getDayOfMonth() == today.getDayOfMonth()) {
                                t = true;
                                break;
                            } else if(dateTime.getDayOfMonth() == yesterday.getDayOfMonth()) {
                                y = true;
                            }
                        }

                    } catch (JSONException e) {
                        // On a JSONException, any flags found before the failure are still
                        // reported by the onSuccess call below.
                        e.printStackTrace();
                    }

                    // y can be true alongside t only when a date for yesterday came before today's
                    // date in the array.
                    GetMostRecentFlyerDateCommand.this.onSuccess(t, y);
                } else {
                    // A response without "results" is treated as today having flyers.
                    GetMostRecentFlyerDateCommand.this.onSuccess(true, false);
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject jsonObject) {
                // A failed request is reported the same way as a missing "results" field, through
                // onSuccess rather than a failure callback.
                GetMostRecentFlyerDateCommand.this.onSuccess(true, false);
            }
        });
    }
}
