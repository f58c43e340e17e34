package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK 3.x session. Opening signs in with the account signed in on the
 * device (DeviceAccount): the session becomes OPENED with an access token issued for it, or
 * CLOSED_LOGIN_FAILED when there is none. As in the SDK, the state change comes later on the main
 * thread, to the callback passed in and to each live UiLifecycleHelper of the app.
 */
public class Session {
    private static final String APPLICATION_ID_META_DATA = "com.facebook.sdk.ApplicationId";

    private static Session sActiveSession;

    private final Context mApplication;
    private final String mApplicationId;
    private SessionState mState;
    private String mAccessToken;

    public Session(Context context) {
        mApplication = context.getApplicationContext();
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
        return openActiveSession((Context) activity, null, allowLoginUI, callback);
    }

    public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(context);
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    public void openForRead(OpenRequest openRequest) {
        open(null);
    }

    private void open(final StatusCallback callback) {
        synchronized (this) {
            mState = SessionState.OPENING;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String token = DeviceAccount.issueToken();
                SessionState state;
                synchronized (Session.this) {
                    mAccessToken = token;
                    mState = token != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
                    state = mState;
                }
                Exception exception = token != null ? null : new FacebookException("No Facebook account is signed in on this device");
                // As in the SDK, a callback registered twice hears the change once.
                Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
                if (callback != null) {
                    callbacks.add(callback);
                }
                callbacks.addAll(UiLifecycleHelper.liveCallbacks(mApplication));
                for (StatusCallback each : callbacks) {
                    each.call(Session.this, state, exception);
                }
            }
        });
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

    /** The sign-in asks for no permissions here, so the ones requested are not kept. */
    public static final class OpenRequest {
        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }
}
