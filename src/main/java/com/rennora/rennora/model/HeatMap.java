package com.rennora.rennora.model;

import android.text.TextUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class HeatMap {
    private static final String FIELD_HEAT = "heat";
    private static final String FIELD_COUNT = "count";

    private DateTime mDate;
    private float mHeat;
    private int mCount;

    /**
     * The parser must sit on a field name holding a yyyy-MM-dd date. Reading runs through the
     * matching END_OBJECT. An IOException is printed and passed on to the caller, so no partly read
     * object is returned.
     */
    public HeatMap(JsonParser jp) throws IOException {
        try {
            String dateStr = jp.getCurrentName();
            jp.nextToken();
            // A key that does not match the pattern throws IllegalArgumentException, and that
            // exception is not caught here.
            mDate = DateTime.parse(dateStr, DateTimeFormat.forPattern("yyyy-MM-dd"));

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();

                if (TextUtils.equals(fieldName, FIELD_COUNT)) {
                    mCount = jp.getValueAsInt();
                } else if (TextUtils.equals(fieldName, FIELD_HEAT)) {
                    mHeat = jp.getFloatValue();
                } else if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    jp.skipChildren();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public float getHeat() {
        return mHeat;
    }

    public int getCount() {
        return mCount;
    }

    public DateTime getDate() {
        return mDate;
    }
}
