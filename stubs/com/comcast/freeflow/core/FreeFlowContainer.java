/*
 * Small working replacement for FreeFlow's FreeFlowContainer: shows a SectionedAdapter's views at
 * the frames its FreeFlowLayout computes, recycles the views that scroll away, scrolls (and
 * flings) in the directions the layout allows and reports taps and long presses on items.
 */
package com.comcast.freeflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.comcast.freeflow.layouts.FreeFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Has the layout compute frames once per data change, places only the items the layout reports at
 * the current scroll offset, and keeps the views that scroll away in pools by view class for
 * reuse. A layout switch jumps straight to the new frames, scrolled to the top, without the
 * animated move of items between the old and new layouts that FreeFlow plays.
 */
public class FreeFlowContainer extends AbsLayoutContainer {
    private FreeFlowLayout mLayout;
    private SectionedAdapter mAdapter;
    /** True once the layout has computed frames for the current data. */
    private boolean mPrepared;
    private final HashMap<Object, View> mViews = new HashMap<Object, View>();
    private final HashMap<Object, Class> mViewTypes = new HashMap<Object, Class>();
    private final HashMap<Class, ArrayList<View>> mRecycled = new HashMap<Class, ArrayList<View>>();

    private final OverScroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;
    private boolean mLongPressed;
    private FreeFlowItem mPressedItem;

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            FreeFlowItem item = mPressedItem;
            if (item == null || mOnItemLongClickListener == null) {
                return;
            }
            mLongPressed = mOnItemLongClickListener.onItemLongClick(FreeFlowContainer.this,
                    mViews.get(item.data), item.itemSection, item.itemIndex,
                    mAdapter.getItemId(item.itemSection, item.itemIndex));
        }
    };

    public FreeFlowContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Switches layout; the new one lays out the current data from the top.
     */
    public void setLayout(FreeFlowLayout layout) {
        mLayout = layout;
        if (mAdapter != null) {
            layout.setAdapter(mAdapter);
        }
        mScroller.forceFinished(true);
        scrollTo(0, 0);
        dataInvalidated();
    }

    public void setAdapter(SectionedAdapter adapter) {
        recycleAll();
        // The old adapter's views do not fit the new one.
        mRecycled.clear();
        mAdapter = adapter;
        if (mLayout != null) {
            mLayout.setAdapter(adapter);
        }
        dataInvalidated();
    }

    /**
     * Call after the adapter's data changed: the frames are computed again and every view is
     * bound again.
     */
    public void dataInvalidated() {
        mPrepared = false;
        recycleAll();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (mLayout == null) {
            return;
        }
        mLayout.setDimensions(width, height);
        // Frames are computed once per data change, and not before the width is known.
        if (!mPrepared && width > 0 && mAdapter != null && mAdapter.getNumberOfSections() > 0) {
            mLayout.prepareLayout();
            mPrepared = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        scrollTo(getScrollX(), getScrollY());
        updateViews();
    }

    @Override
    public void scrollTo(int x, int y) {
        int maxX = 0;
        int maxY = 0;
        if (mPrepared) {
            if (mLayout.horizontalScrollEnabled()) {
                maxX = Math.max(0, mLayout.getContentWidth() - getWidth());
            }
            if (mLayout.verticalScrollEnabled()) {
                maxY = Math.max(0, mLayout.getContentHeight() - getHeight());
            }
        }
        super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateViews();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * Children sit at their frames in content coordinates; the scroll offset moves them all.
     */
    private void updateViews() {
        if (!mPrepared || mAdapter.getNumberOfSections() == 0) {
            recycleAll();
            return;
        }
        HashMap<Object, FreeFlowItem> visible = mLayout.getItemProxies(getScrollX(), getScrollY());
        Iterator<Map.Entry<Object, View>> it = mViews.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, View> entry = it.next();
            if (!visible.containsKey(entry.getKey())) {
                recycle(entry.getKey(), entry.getValue());
                it.remove();
            }
        }
        for (Map.Entry<Object, FreeFlowItem> entry : visible.entrySet()) {
            FreeFlowItem item = entry.getValue();
            View view = mViews.get(entry.getKey());
            if (view == null) {
                view = obtainView(entry.getKey(), item);
                if (view == null) {
                    continue;
                }
            }
            view.measure(MeasureSpec.makeMeasureSpec(item.frame.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(item.frame.height(), MeasureSpec.EXACTLY));
            view.layout(item.frame.left, item.frame.top, item.frame.right, item.frame.bottom);
        }
        invalidate();
    }

    private View obtainView(Object key, FreeFlowItem item) {
        Class type = mAdapter.getViewType(item);
        ArrayList<View> pool = mRecycled.get(type);
        View convertView = pool != null && !pool.isEmpty() ? pool.remove(pool.size() - 1) : null;
        View view = item.isHeader
                ? mAdapter.getHeaderViewForSection(item.itemSection, convertView, this)
                : mAdapter.getItemView(item.itemSection, item.itemIndex, convertView, this);
        if (view == null) {
            return null;
        }
        LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(item.frame.width(), item.frame.height());
        }
        addViewInLayout(view, -1, params, true);
        mViews.put(key, view);
        mViewTypes.put(key, type);
        return view;
    }

    private void recycle(Object key, View view) {
        removeViewInLayout(view);
        Class type = mViewTypes.remove(key);
        ArrayList<View> pool = mRecycled.get(type);
        if (pool == null) {
            pool = new ArrayList<View>();
            mRecycled.put(type, pool);
        }
        pool.add(view);
    }

    private void recycleAll() {
        for (Map.Entry<Object, View> entry : mViews.entrySet()) {
            recycle(entry.getKey(), entry.getValue());
        }
        mViews.clear();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                // A touch that stops a fling does not tap what is under it.
                mDragging = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isBeyondSlop(event)) {
                    startDrag();
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // onInterceptTouchEvent has seen this down already and set up the touch.
                mPressedItem = itemAt(event);
                if (!mDragging && mPressedItem != null && mOnItemLongClickListener != null) {
                    postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isBeyondSlop(event)) {
                    startDrag();
                }
                if (mDragging) {
                    int dx = mLayout != null && mLayout.horizontalScrollEnabled()
                            ? (int) (mLastX - event.getX()) : 0;
                    int dy = mLayout != null && mLayout.verticalScrollEnabled()
                            ? (int) (mLastY - event.getY()) : 0;
                    scrollTo(getScrollX() + dx, getScrollY() + dy);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPress);
                if (mDragging) {
                    fling();
                } else if (!mLongPressed) {
                    FreeFlowItem item = itemAt(event);
                    if (item != null && mOnItemClickListener != null) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        mOnItemClickListener.onItemClick(this, item);
                    }
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPress);
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent event) {
        mDownX = mLastX = event.getX();
        mDownY = mLastY = event.getY();
        mLongPressed = false;
    }

    private void startDrag() {
        mDragging = true;
        removeCallbacks(mLongPress);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private boolean isBeyondSlop(MotionEvent event) {
        if (mLayout == null) {
            return false;
        }
        float dx = mLayout.horizontalScrollEnabled() ? Math.abs(event.getX() - mDownX) : 0;
        float dy = mLayout.verticalScrollEnabled() ? Math.abs(event.getY() - mDownY) : 0;
        return dx > mTouchSlop || dy > mTouchSlop;
    }

    private FreeFlowItem itemAt(MotionEvent event) {
        if (!mPrepared) {
            return null;
        }
        return mLayout.getItemAt(event.getX() + getScrollX(), event.getY() + getScrollY());
    }

    private void fling() {
        mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
        int vx = mLayout.horizontalScrollEnabled() ? (int) mVelocityTracker.getXVelocity() : 0;
        int vy = mLayout.verticalScrollEnabled() ? (int) mVelocityTracker.getYVelocity() : 0;
        if (Math.abs(vx) > mMinFlingVelocity || Math.abs(vy) > mMinFlingVelocity) {
            mScroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0,
                    Math.max(0, mLayout.getContentWidth() - getWidth()), 0,
                    Math.max(0, mLayout.getContentHeight() - getHeight()));
            postInvalidateOnAnimation();
        }
    }

    private void endTouch() {
        mDragging = false;
        mPressedItem = null;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
