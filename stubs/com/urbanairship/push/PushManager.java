package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Urban Airship's push manager. With no Airship server to register with, the channel
 * id is a random id made once per install and kept in preferences, as is the notifications switch.
 */
public class PushManager {
    private static final String PREFS_NAME = "com.urbanairship.push";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";

    private final SharedPreferences mPrefs;

    public PushManager(Context context) {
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
}
