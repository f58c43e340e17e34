package org.jivesoftware.smack;

import android.content.Context;

/**
 * Stand-in for asmack's SmackAndroid, the one class smack 3.2.1 lacks. Plain smack already has
 * its providers and DNS lookup on this host, so init only hands back the shared instance.
 */
public final class SmackAndroid {
    private static SmackAndroid sInstance;

    private SmackAndroid() {
    }

    public static synchronized SmackAndroid init(Context context) {
        if (sInstance == null) {
            sInstance = new SmackAndroid();
        }
        return sInstance;
    }
}
