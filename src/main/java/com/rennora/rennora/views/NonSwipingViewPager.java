/*
 * ViewPager whose two touch hooks return false without consulting the pager while the flag is off,
 * so touches reach the children or parents instead.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by finger can be switched off; setCurrentItem still pages.
 */
public class NonSwipingViewPager extends ViewPager {

    private boolean mFingerSwipingEnabled = true;

    public NonSwipingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFingerSwipingEnabled(boolean isEnabled) {
        mFingerSwipingEnabled = isEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The check short-circuits: while disabled the pager never intercepts, so its drag
        // tracking never starts.
        return mFingerSwipingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mFingerSwipingEnabled && super.onTouchEvent(ev);
    }
}
