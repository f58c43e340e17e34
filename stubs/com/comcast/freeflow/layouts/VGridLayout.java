/*
 * Small working replacement for FreeFlow's VGridLayout: fixed-size cells in as many columns as
 * fit, filled row by row and scrolled vertically.
 */
package com.comcast.freeflow.layouts;

import android.graphics.Rect;

import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.utils.ViewUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class VGridLayout extends FreeFlowLayoutBase {
    private int mItemWidth;
    private int mItemHeight;
    private LinkedHashMap<Object, FreeFlowItem> mItems = new LinkedHashMap<Object, FreeFlowItem>();
    private int mContentHeight;

    public static class LayoutParams extends FreeFlowLayoutParams {
        public final int itemWidth;
        public final int itemHeight;

        public LayoutParams(int itemWidth, int itemHeight) {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }
    }

    @Override
    public void setLayoutParams(FreeFlowLayoutParams params) {
        LayoutParams grid = (LayoutParams) params;
        mItemWidth = grid.itemWidth;
        mItemHeight = grid.itemHeight;
    }

    /**
     * Section headers are not placed in this stub: shouldDisplaySectionHeaders is never asked and
     * no item gets isHeader, so each section's cells start right below the last row of the section
     * before. FreeFlow's VGridLayout instead places a header frame ahead of each section's items
     * when headers are shown.
     */
    @Override
    public void prepareLayout() {
        mItems = new LinkedHashMap<Object, FreeFlowItem>();
        int columns = getColumnCount();
        // Sections follow one another; each starts on a new row.
        int top = 0;
        for (int s = 0; s < itemsAdapter.getNumberOfSections(); s++) {
            Section section = itemsAdapter.getSection(s);
            int count = section.getDataCount();
            for (int i = 0; i < count; i++) {
                FreeFlowItem item = new FreeFlowItem();
                item.itemSection = s;
                item.itemIndex = i;
                item.data = section.getDataAtIndex(i);
                int left = (i % columns) * mItemWidth;
                int y = top + (i / columns) * mItemHeight;
                item.frame = new Rect(left, y, left + mItemWidth, y + mItemHeight);
                mItems.put(item.data, item);
            }
            top += ((count + columns - 1) / columns) * mItemHeight;
        }
        mContentHeight = top;
    }

    protected int getColumnCount() {
        return mItemWidth > 0 ? Math.max(1, width / mItemWidth) : 1;
    }

    @Override
    public HashMap<Object, FreeFlowItem> getItemProxies(int viewPortLeft, int viewPortTop) {
        Rect viewport = new Rect(viewPortLeft, viewPortTop, viewPortLeft + width,
                viewPortTop + height);
        HashMap<Object, FreeFlowItem> visible = new HashMap<Object, FreeFlowItem>();
        for (Map.Entry<Object, FreeFlowItem> entry : mItems.entrySet()) {
            if (Rect.intersects(entry.getValue().frame, viewport)) {
                visible.put(entry.getKey(), entry.getValue());
            }
        }
        return visible;
    }

    @Override
    public FreeFlowItem getFreeFlowItemForItem(Object item) {
        return mItems.get(item);
    }

    @Override
    public FreeFlowItem getItemAt(float x, float y) {
        return ViewUtils.getItemAt(mItems, (int) x, (int) y);
    }

    @Override
    public boolean horizontalScrollEnabled() {
        return false;
    }

    @Override
    public boolean verticalScrollEnabled() {
        return true;
    }

    @Override
    public int getContentWidth() {
        return width;
    }

    @Override
    public int getContentHeight() {
        return mContentHeight;
    }
}
