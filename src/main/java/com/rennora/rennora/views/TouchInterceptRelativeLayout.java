package com.rennora.rennora.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * This class is a wrapper for RelativeLayouts and other traditional
 * ViewGroups that allows us to add in custom intercept touch listeners.
 */
public class TouchInterceptRelativeLayout extends RelativeLayout {

  private OnInterceptTouchListener mOnInterceptTouchListener;

  public TouchInterceptRelativeLayout(Context context) {
    super(context);
  }

  public TouchInterceptRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TouchInterceptRelativeLayout(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * A set listener replaces the default interception entirely. Returning true takes the rest of
   * the gesture away from child views. A null listener restores the normal behaviour.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return 
        mOnInterceptTouchListener != null ? mOnInterceptTouchListener
            .onInterceptTouchEvent(ev) : super.onInterceptTouchEvent(ev);
  }

  public void setOnInterceptTouchListener(
      OnInterceptTouchListener onInterceptTouchListener) {
    this.mOnInterceptTouchListener = onInterceptTouchListener;
  }
  

  /**
   * Decides whether touch events are intercepted by this layout.
   */
  public interface OnInterceptTouchListener {
    /**
     * Called for every event passed through onInterceptTouchEvent. Return true to intercept.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev);
  }
}
