/*
 * Small working replacement for android-spinnerwheel's AbstractWheel: shows the current item's
 * view, steps to the next or previous item on a swipe or a tap on either half (along the wheel's
 * direction) and tells the changing listeners.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

public abstract class AbstractWheel extends FrameLayout {
    private WheelViewAdapter mViewAdapter;
    private int mCurrentItem;
    private final List<OnWheelChangedListener> mChangingListeners =
            new ArrayList<OnWheelChangedListener>();
    private final int mTouchSlop;
    private float mDownPosition;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * True when the wheel turns left and right, false when it turns up and down.
     */
    protected abstract boolean isHorizontal();

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        mViewAdapter = viewAdapter;
        showCurrentItem();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Indexes outside the adapter's items are ignored.
     */
    public void setCurrentItem(int index) {
        int count = mViewAdapter != null ? mViewAdapter.getItemsCount() : 0;
        if (index < 0 || index >= count || index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        showCurrentItem();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    /**
     * Only the current item's view is ever a child here, whereas the library's wheel lays out
     * several visible items around the current one.
     */
    private void showCurrentItem() {
        View old = getChildCount() > 0 ? getChildAt(0) : null;
        removeAllViews();
        if (mViewAdapter == null || mCurrentItem >= mViewAdapter.getItemsCount()) {
            return;
        }
        View item = mViewAdapter.getItem(mCurrentItem, old, this);
        if (item != null) {
            ViewGroup.LayoutParams params = item.getLayoutParams();
            addView(item, new LayoutParams(
                    params != null ? params.width : LayoutParams.WRAP_CONTENT,
                    params != null ? params.height : LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    private float position(MotionEvent event) {
        return isHorizontal() ? event.getX() : event.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownPosition = position(event);
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(position(event) - mDownPosition) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownPosition = position(event);
                return true;
            case MotionEvent.ACTION_UP:
                float moved = position(event) - mDownPosition;
                int steps;
                if (Math.abs(moved) > mTouchSlop) {
                    // One item per item length swiped, at least one.
                    View item = getChildCount() > 0 ? getChildAt(0) : null;
                    int length = item == null ? 0 : isHorizontal() ? item.getWidth() : item.getHeight();
                    steps = Math.max(1, length > 0 ? Math.round(Math.abs(moved) / length) : 1);
                    steps = moved < 0 ? steps : -steps;
                } else {
                    float half = (isHorizontal() ? getWidth() : getHeight()) / 2f;
                    steps = position(event) < half ? -1 : 1;
                }
                int count = mViewAdapter != null ? mViewAdapter.getItemsCount() : 0;
                // The wheel jumps straight to the clamped item, with none of the scroll animation,
                // fling or cyclic wrap that the library's wheel offers.
                setCurrentItem(Math.max(0, Math.min(mCurrentItem + steps, count - 1)));
                return true;
            default:
                return true;
        }
    }
}
