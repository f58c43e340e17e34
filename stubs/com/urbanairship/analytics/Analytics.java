package com.urbanairship.analytics;

import android.app.Activity;

/**
 * Stand-in for Urban Airship analytics: there is no analytics service here, so activity starts
 * and stops are not reported.
 */
public class Analytics {

    public static void activityStarted(Activity activity) {
    }

    public static void activityStopped(Activity activity) {
    }
}
