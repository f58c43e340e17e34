package com.urbanairship.google;

import android.app.Activity;

/**
 * Stand-in for Urban Airship's Google Play services helper. This host has no Play Store, so
 * there is never a Play services error to resolve.
 */
public class PlayServicesUtils {
    private PlayServicesUtils() {
    }

    public static boolean isGooglePlayStoreAvailable() {
        return false;
    }

    public static void handleAnyPlayServicesError(Activity activity) {
    }
}
