/*
 * Small working replacement for Android-PullToRefresh's PullToRefreshBase: a LinearLayout hosting
 * the view that createRefreshableView makes. Pulling it from its start (or end) when the subclass
 * says it is ready drags the view along and, pulled far enough, calls the OnRefreshListener;
 * onRefreshComplete ends the refresh.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /** Pull distance, in dp, that starts a refresh. */
    private static final int REFRESH_DISTANCE_DP = 64;
    /** The view follows the finger at this fraction of the pull. */
    private static final float FRICTION = 0.5f;

    public static enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public static interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private T mRefreshableView;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /** 1 while pulling from the start, -1 from the end, 0 when not pulling. */
    private int mPullDirection;
    private float mPullOffset;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(getPullToRefreshScrollDirection() == Orientation.HORIZONTAL
                ? HORIZONTAL : VERTICAL);
        // Only the refreshable view is added, so no loading header or footer is ever drawn. The
        // library, by contrast, wraps the view in loading layouts that show the pull and refresh
        // state.
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    public abstract Orientation getPullToRefreshScrollDirection();

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        setPullOffset(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mPullDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                checkPullStart(event);
                break;
            default:
                break;
        }
        return mPullDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mPullDirection = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPullDirection == 0) {
                    checkPullStart(event);
                }
                if (mPullDirection != 0) {
                    float pulled = (alongPull(event) * mPullDirection) * FRICTION;
                    // The pull moves the view itself by translation. The library instead scrolls
                    // its loading layout into view.
                    setPullOffset(Math.max(0, pulled) * mPullDirection);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPullDirection != 0) {
                    float distance = REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density;
                    boolean refresh = event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(mPullOffset) >= distance * FRICTION;
                    mPullDirection = 0;
                    // The view snaps back at once, with no animation, even when a refresh starts.
                    // The library scrolls back smoothly and keeps its header shown until
                    // onRefreshComplete.
                    setPullOffset(0);
                    if (refresh && mOnRefreshListener != null) {
                        mRefreshing = true;
                        mOnRefreshListener.onRefresh(this);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void checkPullStart(MotionEvent event) {
        if (mRefreshing) {
            return;
        }
        float along = alongPull(event);
        float across = getPullToRefreshScrollDirection() == Orientation.HORIZONTAL
                ? event.getY() - mDownY : event.getX() - mDownX;
        if (Math.abs(along) <= mTouchSlop || Math.abs(along) <= Math.abs(across)) {
            return;
        }
        // Either end can start a pull whenever the subclass is ready. The library's default mode
        // pulls only from the start.
        if (along > 0 && isReadyForPullStart()) {
            mPullDirection = 1;
        } else if (along < 0 && isReadyForPullEnd()) {
            mPullDirection = -1;
        }
    }

    private float alongPull(MotionEvent event) {
        return getPullToRefreshScrollDirection() == Orientation.HORIZONTAL
                ? event.getX() - mDownX : event.getY() - mDownY;
    }

    private void setPullOffset(float offset) {
        mPullOffset = offset;
        if (getPullToRefreshScrollDirection() == Orientation.HORIZONTAL) {
            mRefreshableView.setTranslationX(offset);
        } else {
            mRefreshableView.setTranslationY(offset);
        }
    }
}
