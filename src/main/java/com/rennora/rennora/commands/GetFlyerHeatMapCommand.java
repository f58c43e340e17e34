/*
 * Fetches heat map entries for a date window from the "v2/flyers/heatmap" endpoint and hands them
 * to overridable callbacks. The constructor records the device's UTC offset in whole hours.
 * execute() then sends the UTC start and end times and that offset as query parameters in an async
 * GET. parseJson turns the response body into a list: it finds the top-level "results" field and
 * parseHeatMap builds one HeatMap per entry. An IOException while parsing is reported through
 * onFailure() instead of onSuccess.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.HeatMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GetFlyerHeatMapCommand extends Command {

    private static final String TAG = "GetFlyerHeatMapCommand";

    /**
     * The pattern writes a literal Z, so every DateTime is moved to UTC with withZone before
     * formatting; without that, local clock times would be sent labelled as UTC.
     */
    private static final String ISO8601_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String FIELD_RESULTS = "results";

    private final DateTime mStartDate;
    private final DateTime mEndDate;
    private final int timeZoneOffset;

    public GetFlyerHeatMapCommand(DateTime startDate, DateTime endDate) {
        mStartDate = startDate;
        mEndDate = endDate;
        timeZoneOffset = calculateTimeZoneOffset();
    }

    /**
     * The offset is taken at the current instant, not at the requested dates, so a daylight-saving
     * change inside the window is not reflected. toHours truncates: +05:30 (19,800,000 ms) becomes
     * 5 and -03:30 becomes -3.
     */
    private int calculateTimeZoneOffset() {
        final DateTimeZone tz = DateTimeZone.getDefault();
        final Long instant = DateTime.now().getMillis();
        final long offsetInMilliseconds = tz.getOffset(instant);
        return (int) TimeUnit.MILLISECONDS.toHours(offsetInMilliseconds);
    }

    @Override
    public void execute() {
        final RequestParams requestParams = new RequestParams();
        final DateTime utcStartTime = mStartDate.withZone(DateTimeZone.UTC);

        requestParams.put("startDate", utcStartTime.toString(ISO8601_TIME_FORMAT));
        if(mEndDate != null) {
            requestParams.put("endDate", mEndDate.withZone(DateTimeZone.UTC).toString(ISO8601_TIME_FORMAT));
        } else {
            // Without an end date the window is one day from the start, minus one second: a start
            // of 00:00:00.000Z gives an end of 23:59:59.000Z the same day.
            requestParams.put("endDate", utcStartTime.plusHours(24).minusSeconds(1).toString(ISO8601_TIME_FORMAT));
        }

        requestParams.put("timeZoneOffset", String.valueOf(timeZoneOffset));

        RennoraHttpClient.get("v2/flyers/heatmap", requestParams, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String s) {
                try {
                    // A parse IOException is turned into onFailure; an empty or
                    // malformed-but-readable body still reaches onSuccess with an empty list.
                    GetFlyerHeatMapCommand.this.onSuccess(GetFlyerHeatMapCommand.this.parseJson(s));
                } catch (IOException e) {
                    GetFlyerHeatMapCommand.this.onFailure();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                GetFlyerHeatMapCommand.this.onFailure();
            }
        });
    }

    /**
     * No-op defaults, meant to be overridden by callers, usually in an anonymous subclass.
     */
    public void onSuccess(List<HeatMap> heatMap) {}
    public void onFailure() {}

    private List<HeatMap> parseJson(String response) throws IOException {

        List<HeatMap> heatMap = null;

        // A null or empty body yields an empty list rather than a failure.
        if(!TextUtils.isEmpty(response)) {
            final JsonFactory f = new JsonFactory();
            final JsonParser jp = f.createJsonParser(response);

            final JsonToken firstToken = jp.nextToken();
            // A top-level value that is not an object is logged and returned as an empty list,
            // which the caller still receives as a success.
            if(firstToken != JsonToken.START_OBJECT) {
                Log.e(TAG, "JSON parsing error: First element of response was not an object.");
                return new ArrayList<HeatMap>();
            }

            while(jp.nextToken() != JsonToken.END_OBJECT) {
                final String fieldName = jp.getCurrentName();
                // Containers under other field names are skipped with skipChildren so their inner
                // fields are not read as top-level names; scalar values need no skipping.
                jp.nextToken(); //Move to value

                if(TextUtils.equals(fieldName, FIELD_RESULTS)) {
                    heatMap = parseHeatMap(jp);
                    break;
                }

                if(jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    jp.skipChildren();
                }
            }

            // A body with no "results" field also ends as an empty list.
            if(heatMap == null) {
                heatMap = new ArrayList<HeatMap>();
            }

        } else {
            heatMap = new ArrayList<HeatMap>();
        }

        return heatMap;
    }

    private List<HeatMap> parseHeatMap(JsonParser jp) throws IOException {
        HeatMap heatMap;
        List<HeatMap> heatMapList = new ArrayList<HeatMap>();

        // "results": null gives an empty list without reading further.
        if(jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            // Entries are read until END_OBJECT, so "results" is consumed as an object here,
            // unlike the flyer and interest parsers which stop at END_ARRAY; the loop relies on
            // each HeatMap constructor consuming exactly one entry.
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                heatMap = new HeatMap(jp);
                heatMapList.add(heatMap);
            }
        }

        return heatMapList;
    }

}
