package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x session. Facebook sign-in cannot happen on this host, so no
 * session ever opens or gets a token: openForRead and openActiveSession leave things as they are,
 * and the active session is null until the app sets one.
 */
public class Session {
    private static final String TAG = "Session";
    private static final String APPLICATION_ID_META_DATA = "com.facebook.sdk.ApplicationId";

    private static Session sActiveSession;

    private final String mApplicationId;
    private SessionState mState;
    private String mAccessToken;

    public Session(Context context) {
        mApplicationId = readApplicationId(context);
        mState = SessionState.CREATED;
    }

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    public static synchronized void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Log.i(TAG, "Facebook sign-in is not available; no session opened");
        return null;
    }

    public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
        Log.i(TAG, "Facebook sign-in is not available; no session opened");
        return null;
    }

    public void openForRead(OpenRequest openRequest) {
        Log.i(TAG, "Facebook sign-in is not available; not asking for " + openRequest.mPermissions);
    }

    public synchronized boolean isOpened() {
        return mState.isOpened();
    }

    public synchronized boolean isClosed() {
        return mState.isClosed();
    }

    public synchronized SessionState getState() {
        return mState;
    }

    public synchronized String getAccessToken() {
        return mAccessToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public synchronized void closeAndClearTokenInformation() {
        mAccessToken = null;
        mState = SessionState.CLOSED;
    }

    private static String readApplicationId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString(APPLICATION_ID_META_DATA) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private List<String> mPermissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = new ArrayList<String>(permissions);
            return this;
        }
    }
}
