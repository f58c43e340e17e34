/*
 * Small working replacement for FreeFlow's FreeFlowLayoutBase: keeps the size and adapter a layout
 * works from.
 */
package com.comcast.freeflow.layouts;

import com.comcast.freeflow.core.SectionedAdapter;

public abstract class FreeFlowLayoutBase implements FreeFlowLayout {
    protected int width = -1;
    protected int height = -1;
    protected SectionedAdapter itemsAdapter;

    @Override
    public void setDimensions(int measuredWidth, int measuredHeight) {
        width = measuredWidth;
        height = measuredHeight;
    }

    @Override
    public void setAdapter(SectionedAdapter adapter) {
        itemsAdapter = adapter;
    }
}
