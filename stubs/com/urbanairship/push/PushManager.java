package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for Urban Airship's push manager. With no Airship server to register with, the channel
 * id is a random id made once per install and kept in preferences, as is the notifications switch.
 * deliverPush plays the push service: it hands a push to the app's receiver (BaseIntentReceiver)
 * as the RECEIVED broadcast and, with notifications on, posts a notification whose tap sends the
 * OPENED broadcast.
 */
public class PushManager {
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String EXTRA_PUSH_MESSAGE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

    private static final String PREFS_NAME = "com.urbanairship.push";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";

    private final SharedPreferences mPrefs;
    private final Context mContext;
    private int mLastNotificationId;

    public PushManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (mPrefs.getString(KEY_CHANNEL_ID, null) == null) {
            mPrefs.edit().putString(KEY_CHANNEL_ID, UUID.randomUUID().toString()).commit();
        }
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, enabled).commit();
    }

    public String getChannelId() {
        return mPrefs.getString(KEY_CHANNEL_ID, null);
    }

    /** Delivers a push whose data (all strings) and alert text are given; returns its notification id. */
    public int deliverPush(Bundle data, String alert) {
        Bundle push = new Bundle(data);
        push.putString(PushMessage.EXTRA_ALERT, alert);
        int notificationId = ++mLastNotificationId;
        if (mPrefs.getBoolean(KEY_USER_NOTIFICATIONS_ENABLED, false)) {
            PendingIntent open = PendingIntent.getBroadcast(mContext, notificationId,
                    broadcast(ACTION_NOTIFICATION_OPENED, push, notificationId), PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(mContext)
                    .setSmallIcon(mContext.getApplicationInfo().icon)
                    .setContentTitle(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()))
                    .setContentText(alert)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build();
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
        }
        mContext.sendBroadcast(broadcast(ACTION_PUSH_RECEIVED, push, notificationId));
        return notificationId;
    }

    private Intent broadcast(String action, Bundle push, int notificationId) {
        return new Intent(action)
                .setPackage(mContext.getPackageName())
                .addCategory(mContext.getPackageName())
                .putExtra(EXTRA_PUSH_MESSAGE, push)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId);
    }
}
