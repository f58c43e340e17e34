package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK: there is no analytics service here, so sessions and user
 * ids are not reported anywhere.
 */
public class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void setUserId(String userId) {
    }
}
