/*
 * Small working replacement for android-wheel's WheelView: shows the current item's view, moves to
 * the next item on a swipe up or a tap on the lower half and to the previous one on a swipe down
 * or a tap on the upper half (wrapping when cyclic), and tells the changing listeners.
 */
package kankan.wheel.widget;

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

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends FrameLayout {
    private WheelViewAdapter mViewAdapter;
    private int mCurrentItem;
    private boolean mCyclic;
    private final List<OnWheelChangedListener> mChangingListeners =
            new ArrayList<OnWheelChangedListener>();
    private final int mTouchSlop;
    private float mDownY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A null adapter empties the wheel; the current item is kept.
     */
    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        mViewAdapter = viewAdapter;
        showCurrentItem();
    }

    public void setCyclic(boolean isCyclic) {
        mCyclic = isCyclic;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    /**
     * Only the current item is shown, so there are no neighbours to shade.
     */
    public void setDrawShadows(boolean drawShadows) {
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /**
     * The real wheel draws a foreground drawable over the centre item; this one shows the item
     * alone, so any value (the app passes a colour) is accepted and nothing is drawn.
     */
    public void setWheelForeground(int resource) {
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Out-of-range indexes wrap on a cyclic wheel and are ignored otherwise, as is any index while
     * the wheel has no items.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = mViewAdapter != null ? mViewAdapter.getItemsCount() : 0;
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            showCurrentItem();
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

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
                    params != null ? params.width : LayoutParams.MATCH_PARENT,
                    params != null ? params.height : LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getY() - mDownY) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float moved = event.getY() - mDownY;
                int steps;
                if (Math.abs(moved) > mTouchSlop) {
                    // One item per item height swiped, at least one.
                    int itemHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
                    steps = Math.max(1, itemHeight > 0 ? Math.round(Math.abs(moved) / itemHeight) : 1);
                    steps = moved < 0 ? steps : -steps;
                } else {
                    steps = event.getY() < getHeight() / 2f ? -1 : 1;
                }
                int target = mCurrentItem + steps;
                if (!mCyclic && mViewAdapter != null) {
                    target = Math.max(0, Math.min(target, mViewAdapter.getItemsCount() - 1));
                }
                setCurrentItem(target, true);
                return true;
            default:
                return true;
        }
    }
}
