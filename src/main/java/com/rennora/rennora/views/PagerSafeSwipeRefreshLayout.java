/*
 * A swipe-to-refresh layout that won't take over a gesture when the gesture moves sideways. It
 * also holds back when the day pager inside it reports that its inner content is not scrolled to
 * the top, so the pager or inner list gets those touches instead. ACTION_DOWN resets the state
 * that the following ACTION_MOVE events read.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.rennora.rennora.R;
import com.rennora.rennora.fragments.DayPagerFragment;

public class PagerSafeSwipeRefreshLayout extends SwipeRefreshLayout {
    private float mPrevX;
    private boolean mDeclined;
    /**
     * The distance in pixels, scaled for the device, that a pointer may move before it counts as a
     * drag.
     */
    private int mTouchSlop;

    public PagerSafeSwipeRefreshLayout(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public PagerSafeSwipeRefreshLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Stores the starting x and clears the decline flag for the new gesture.
                mPrevX = event.getX();
                mDeclined = false;
                break;
            case MotionEvent.ACTION_MOVE:
                final float eventX = event.getX();
                final float xDiff = Math.abs(eventX - mPrevX);

                // Once horizontal travel from the down point exceeds the slop, mDeclined stays
                // true until the next ACTION_DOWN. Moving back toward the start does not let the
                // refresh gesture resume.
                if (mDeclined || xDiff > mTouchSlop){
                    mDeclined = true;
                    return false;
                }

                // Don't intercept while the inner child of the day pager isn't scrolled to its top
                if (getChildCount() > 0){
                    View child = getChildAt(0);
                    if (child != null) {
                        ViewPager pager = (ViewPager) child.findViewById(R.id.three_day_pager);
                        if (pager != null) {
                            PagerAdapter adapter = pager.getAdapter();
                            // Only the first child is searched, and only an adapter of the
                            // DayPagerFragment.StatePagerAdapter type is asked.
                            if (adapter != null && adapter instanceof DayPagerFragment.StatePagerAdapter){
                                DayPagerFragment.StatePagerAdapter statePagerAdapter = (DayPagerFragment.StatePagerAdapter) adapter;
                                if (!statePagerAdapter.isInnerChildScrolledToTop()) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                break;
        }
        // Every other case, including vertical moves within the slop, falls through to the normal
        // swipe-to-refresh handling.
        return super.onInterceptTouchEvent(event);
    }
}
