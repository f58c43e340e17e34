package com.rennora.rennora.views.sticklistview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a StickyListHeadersListView: the adapter's item view as child 0 and, when the row
 * starts a section, the section header above it as child 1.
 */
public class WrapperView extends ViewGroup {

    public View mItem;
    View mHeader;
    /** x of the last touch, relative to this row, so a header tap can report where it landed. */
    int mTouchX;

    WrapperView(Context context) {
        super(context);
    }

    void update(View item, View header) {
        if (mItem != item) {
            if (mItem != null) {
                removeView(mItem);
            }
            detach(item);
            addView(item, 0);
            mItem = item;
        }
        if (mHeader != header) {
            if (mHeader != null) {
                removeView(mHeader);
            }
            if (header != null) {
                detach(header);
                addView(header);
            }
            mHeader = header;
        }
    }

    /** Adapters that keep their own views may hand back one that another row still holds. */
    private static void detach(View view) {
        if (view.getParent() instanceof WrapperView) {
            WrapperView other = (WrapperView) view.getParent();
            if (other.mItem == view) {
                other.mItem = null;
            }
            if (other.mHeader == view) {
                other.mHeader = null;
            }
            other.removeView(view);
        } else if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = measurePart(mHeader, width) + measurePart(mItem, width);
        setMeasuredDimension(width, height);
    }

    static int measurePart(View child, int width) {
        if (child == null || child.getVisibility() == GONE) {
            return 0;
        }
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        return child.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int top = 0;
        if (mHeader != null && mHeader.getVisibility() != GONE) {
            mHeader.layout(0, 0, width, mHeader.getMeasuredHeight());
            top = mHeader.getMeasuredHeight();
        }
        if (mItem != null && mItem.getVisibility() != GONE) {
            mItem.layout(0, top, width, top + mItem.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mTouchX = (int) ev.getX();
        return super.dispatchTouchEvent(ev);
    }
}
