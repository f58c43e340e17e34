package com.urbanairship.push;

import android.os.Bundle;

/**
 * Stand-in for Urban Airship's push message: the data of one push (its key/value pairs, all
 * strings, and the alert text), as it reaches the app's receiver.
 */
public class PushMessage {
    static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle mPushBundle;

    public PushMessage(Bundle pushBundle) {
        mPushBundle = pushBundle;
    }

    public Bundle getPushBundle() {
        return new Bundle(mPushBundle);
    }

    public String getAlert() {
        return mPushBundle.getString(EXTRA_ALERT);
    }
}
