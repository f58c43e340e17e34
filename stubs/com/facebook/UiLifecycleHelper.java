package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper. From its onCreate to its onDestroy, its
 * callback hears each state change of a session that the app opens (see Session.open). Only
 * helpers of the same app as the session hear it.
 */
public class UiLifecycleHelper {
    private static final List<UiLifecycleHelper> sLive = new ArrayList<UiLifecycleHelper>();

    private final Context mApplication;
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mApplication = activity.getApplicationContext();
        mCallback = callback;
    }

    /** The callbacks of the live helpers of this app. */
    static synchronized List<Session.StatusCallback> liveCallbacks(Context application) {
        List<Session.StatusCallback> callbacks = new ArrayList<Session.StatusCallback>();
        for (UiLifecycleHelper helper : sLive) {
            if (helper.mApplication == application && helper.mCallback != null) {
                callbacks.add(helper.mCallback);
            }
        }
        return callbacks;
    }

    public void onCreate(Bundle savedInstanceState) {
        synchronized (UiLifecycleHelper.class) {
            sLive.add(this);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        synchronized (UiLifecycleHelper.class) {
            sLive.remove(this);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
