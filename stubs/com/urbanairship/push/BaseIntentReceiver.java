package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Urban Airship's base push receiver: the app's receiver, declared in its manifest
 * for the RECEIVED and OPENED actions, gets each push the stand-in's PushManager delivers, and
 * later the tap on its notification.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle push = intent.getBundleExtra(PushManager.EXTRA_PUSH_MESSAGE);
        if (push == null) {
            return;
        }
        PushMessage message = new PushMessage(push);
        int notificationId = intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, -1);
        if (PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
            onPushReceived(context, message, notificationId);
        } else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            onNotificationOpened(context, message, notificationId);
        }
    }

    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    /** Returns whether the receiver opened a screen itself; this stand-in opens none either way. */
    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);
}
