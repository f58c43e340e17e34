/*
 * Small working replacement for FreeFlow's FreeFlowLayout: places a SectionedAdapter's items as
 * frames in content coordinates for a FreeFlowContainer.
 */
package com.comcast.freeflow.layouts;

import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.SectionedAdapter;

import java.util.HashMap;

public interface FreeFlowLayout {
    /**
     * The container's size, given on every measure.
     */
    void setDimensions(int measuredWidth, int measuredHeight);

    void setAdapter(SectionedAdapter adapter);

    void setLayoutParams(FreeFlowLayoutParams params);

    /**
     * Computes every frame; called once per data change or layout switch.
     */
    void prepareLayout();

    /**
     * The items whose frames meet the viewport at that scroll offset, keyed by their data.
     */
    HashMap<Object, FreeFlowItem> getItemProxies(int viewPortLeft, int viewPortTop);

    FreeFlowItem getFreeFlowItemForItem(Object item);

    FreeFlowItem getItemAt(float x, float y);

    boolean horizontalScrollEnabled();

    boolean verticalScrollEnabled();

    int getContentWidth();

    int getContentHeight();

    public static class FreeFlowLayoutParams {
    }
}
