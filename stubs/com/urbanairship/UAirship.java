package com.urbanairship;

import android.app.Application;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.PushManager;

/**
 * Stand-in for the Urban Airship SDK entry point. There is no push service here; takeOff sets up
 * the shared instance with a local push manager and analytics that report nowhere.
 */
public class UAirship {
    private static UAirship sShared;

    private final Application mApplication;
    private final PushManager mPushManager;
    private final Analytics mAnalytics;

    private UAirship(Application application) {
        mApplication = application;
        mPushManager = new PushManager(application);
        mAnalytics = new Analytics();
    }

    /** Once per application: a new application (as each test has) gets an instance of its own. */
    public static synchronized void takeOff(Application application) {
        if (sShared == null || sShared.mApplication != application) {
            sShared = new UAirship(application);
        }
    }

    public static synchronized UAirship shared() {
        if (sShared == null) {
            throw new IllegalStateException("UAirship.takeOff must be called before shared()");
        }
        return sShared;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }
}
