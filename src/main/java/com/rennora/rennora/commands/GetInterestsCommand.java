/*
 * Fetches the full interest list from "v2/interests" with no query parameters and passes it to
 * overridable callbacks. The body is read with a Jackson streaming parser: a top-level object is
 * scanned for "results", and each array entry becomes an Interest. An IOException while parsing is
 * logged to Crashlytics and reported through the same onFailure used for HTTP errors, with a null
 * body.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Interest;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetInterestsCommand extends Command {
    private static final String TAG = "GetInterestsCommand";

    private static final String FIELD_RESULTS = "results";
    @Override
    public void execute() {
        final AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String s) {
                try {
                    // Unlike the flyer commands, the body is passed to the parser without an empty
                    // check.
                    final ArrayList<Interest> interests = parseJson(s);
                    GetInterestsCommand.this.onSuccess(interests);
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    GetInterestsCommand.this.onFailure(e, null);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                GetInterestsCommand.this.onFailure(throwable, s);
            }
        };
        RennoraHttpClient.get("v2/interests", null, handler);
    }

    /**
     * No-op defaults, meant to be overridden by callers.
     */
    public void onSuccess(ArrayList<Interest> interest) {}
    public void onFailure(Throwable throwable, String s) {}

    private ArrayList<Interest> parseJson(String jsonString) throws IOException {
        final JsonFactory f = new JsonFactory();
        final JsonParser jp = f.createJsonParser(jsonString);

        final JsonToken firstToken = jp.nextToken();

        if(firstToken == JsonToken.START_OBJECT) {

            while(jp.nextToken() != JsonToken.END_OBJECT) {
                final String fieldName = jp.getCurrentName();
                jp.nextToken(); //Move to value

                if(TextUtils.equals(fieldName, FIELD_RESULTS)) {
                    // Returns as soon as "results" is found, so any fields after it are never
                    // read.
                    return parseInterestArray(jp);
                }

                if(jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    jp.skipChildren();
                }
            }
        } else {
            Log.e(TAG, "JSON parsing error: First element of response was not an object.");
        }

        // A non-object top level, or an object without "results", both reach onSuccess as an empty
        // list.
        return new ArrayList<Interest>();
    }

    private ArrayList<Interest> parseInterestArray(JsonParser jp) throws IOException {

        final ArrayList<Interest> interests = new ArrayList<Interest>();

        // "results": null gives an empty list; otherwise one Interest is built per element until
        // END_ARRAY.
        if(jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while(jp.nextToken() != JsonToken.END_ARRAY) {
                final Interest interest = new Interest(jp);
                interests.add(interest);
            }
        }

        return interests;
    }
}
