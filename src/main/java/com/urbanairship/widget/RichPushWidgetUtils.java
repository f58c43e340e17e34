/*
 * Entry points for refreshing a widget. The no-delay overload passes zero, and the delayed
 * overload has an empty body.
 */
package com.urbanairship.widget;

import android.content.Context;

public class RichPushWidgetUtils {
    public static void refreshWidget(Context context) {
        refreshWidget(context, 0);
    }

    public static void refreshWidget(Context context, long delayInMs) {
    }
}
