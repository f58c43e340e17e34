/*
 * Small working replacement for FreeFlow's FreeFlowItem: one item (or section header) placed by a
 * layout, with its frame in content coordinates.
 */
package com.comcast.freeflow.core;

import android.graphics.Rect;

public class FreeFlowItem {
    public boolean isHeader;
    public int itemIndex;
    public int itemSection;
    public Object data;
    public Rect frame;
}
