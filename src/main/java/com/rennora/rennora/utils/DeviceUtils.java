/*
 * Reports whether the device model name contains razr, ignoring case.
 */
package com.rennora.rennora.utils;

import android.os.Build;

public class DeviceUtils {

    public static boolean isRazr() {

        String model = Build.MODEL.toLowerCase();
        return model.contains("razr");
    }
}
