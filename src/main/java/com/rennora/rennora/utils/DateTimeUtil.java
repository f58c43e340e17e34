/*
 * Turns the time since a past moment into a short label such as 5m, 3h, 2d, 4w or 1y, rounding
 * down.
 */
package com.rennora.rennora.utils;

import org.joda.time.DateTime;

public class DateTimeUtil {

    private static final long ONE_SECOND = 1000;
    private static final long ONE_MINUTE = ONE_SECOND * 60;
    private static final long ONE_HOUR = ONE_MINUTE * 60;
    private static final long ONE_DAY = ONE_HOUR * 24;
    private static final long ONE_WEEK = ONE_DAY * 7;
    /**
     * A year here is 52 weeks, which is 364 days, so an age of exactly 364 days already reads 1y.
     */
    private static final long ONE_YEAR = ONE_WEEK * 52;

    public static String getElapsedTimeString(DateTime previous) {

        long elapsed = DateTime.now().getMillis() - previous.getMillis();

        if (elapsed < ONE_HOUR) {

            // Never shows 0m: 30 seconds gives max(0, 1), which is 1m, and a moment in the future,
            // with negative elapsed, also gives 1m.
            return Long.toString(Math.max(elapsed / ONE_MINUTE, 1)) + "m";

        } else if (elapsed < ONE_DAY) {

            return Long.toString(elapsed / ONE_HOUR) + "h";

        } else if (elapsed < ONE_WEEK) {

            return Long.toString(elapsed / ONE_DAY) + "d";

        } else if (elapsed < ONE_YEAR) {

            return Long.toString(elapsed / ONE_WEEK) + "w";

        } else {

            return Long.toString(elapsed / ONE_YEAR) + "y";
        }
    }
}
