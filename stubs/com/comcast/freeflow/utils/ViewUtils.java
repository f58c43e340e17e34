/*
 * Small working replacement for FreeFlow's ViewUtils: hit testing of item frames.
 */
package com.comcast.freeflow.utils;

import com.comcast.freeflow.core.FreeFlowItem;

import java.util.HashMap;

public class ViewUtils {
    private ViewUtils() {
    }

    /**
     * The item whose frame holds the point (content coordinates), or null.
     */
    public static FreeFlowItem getItemAt(HashMap<Object, FreeFlowItem> items, int x, int y) {
        if (items == null) {
            return null;
        }
        for (FreeFlowItem item : items.values()) {
            if (item.frame != null && item.frame.contains(x, y)) {
                return item;
            }
        }
        return null;
    }
}
