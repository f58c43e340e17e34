package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which starts SDK kits such as Crashlytics. The Crashlytics stand-in needs
 * no start-up, so this does nothing.
 */
public class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
