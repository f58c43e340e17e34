/*
 * Small working replacement for FreeFlow's VLayout: a vertical list of square items, one per row.
 */
package com.comcast.freeflow.layouts;

public class VLayout extends VGridLayout {
    public static class LayoutParams extends FreeFlowLayoutParams {
        public final int itemWidth;

        /**
         * @param itemWidth the width of each row, and its height too
         */
        public LayoutParams(int itemWidth) {
            this.itemWidth = itemWidth;
        }
    }

    @Override
    public void setLayoutParams(FreeFlowLayoutParams params) {
        int size = ((LayoutParams) params).itemWidth;
        super.setLayoutParams(new VGridLayout.LayoutParams(size, size));
    }

    @Override
    protected int getColumnCount() {
        return 1;
    }
}
