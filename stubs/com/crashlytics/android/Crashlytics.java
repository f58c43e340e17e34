package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics SDK: there is no crash-report service here, so keys and user
 * details are dropped; logged exceptions and messages go to the Android log instead.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Logged exception", throwable);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void setString(String key, String value) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }
}
