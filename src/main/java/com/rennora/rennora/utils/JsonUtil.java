/*
 * Reads typed values from org.json objects and from the current token of a Jackson parser, turning
 * a missing key or a bad value into a fixed default instead of an exception. The defaults are null
 * for strings, objects and dates, false for booleans, 0 for ints and EventType.unknown for event
 * types. Each method stands alone and no state is shared between them.
 */
package com.rennora.rennora.utils;

import android.text.TextUtils;

import com.rennora.rennora.model.EventType;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static String getJsonString(JSONObject jsonObject, String key) {
        String result = null;
        try {
            result = jsonObject.getString(key);
        } catch (JSONException e) {
            // result = null
        }
        return result;
    }

    public static boolean getJsonBoolean(JSONObject jsonObject, String key) {
        boolean result = false;
        try {
            String booleanString = jsonObject.getString(key);
            // Only the exact string "true" counts; "TRUE", "1" or a missing key all give false.
            result = TextUtils.equals(booleanString, "true");
        } catch (JSONException e) {
            // result = false
        }
        return result;
    }

    public static int getJsonInt(JSONObject jsonObject, String key) {
        int result = 0;
        try {
            String intString = jsonObject.getString(key);
            // The value is parsed from its string form, so "42" gives 42, while "4.2" or a value
            // outside int range throws NumberFormatException and yields 0.
            result = Integer.valueOf(intString);
        } catch (JSONException | NumberFormatException e) {
            // result = 0
        }
        return result;
    }

    public static JSONObject getJsonObject(JSONObject jsonObject, String key) {
        JSONObject result = null;
        try {
            result = jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            // result = null
        }
        return result;
    }

    public static DateTime getJsonDateTime(JSONObject jsonObject, String key) {
        DateTime result = null;
        try {
            String date = jsonObject.getString(key);
            // Expects exactly three fractional digits and a literal trailing Z; any other form
            // gives null. The result is in UTC.
            DateTimeFormatter parser = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC);
            result = DateTime.parse(date, parser);
        } catch (JSONException | IllegalArgumentException e) {
            // result = null
        }
        return result;
    }

    public static EventType getJsonEventType(JSONObject jsonObject, String key) {
        EventType result;
        try {
            String eventType = jsonObject.getString(key);
            // valueOf needs the exact, case-sensitive constant name; any name not declared in
            // EventType throws IllegalArgumentException and maps to unknown.
            result = EventType.valueOf(eventType);

        } catch (JSONException | IllegalArgumentException e) {
            result = EventType.unknown;
        }
        return result;
    }

    /**
     * Reads the parser's current token without advancing it: an int token gives its value, a
     * string token is parsed, so "12" gives 12 and "abc" gives 0, and any other token type, such
     * as a float or null, gives 0.
     */
    public static int getJpStringInt(JsonParser jp) {
        int result = 0;
        try {
            if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                result = jp.getIntValue();
            } else if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
                result = Integer.parseInt(jp.getText());
            }
        } catch (IOException ioe) {
        } catch (NumberFormatException nfe) {
        }
        return result;
    }
}
