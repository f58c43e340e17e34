/*
 * Small working replacement for android-wheel's NumericWheelAdapter: the numbers from min to max.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Item i shows decimal min plus i; no format option.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int mMinValue;
    private final int mMaxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return Integer.toString(mMinValue + index);
    }

    @Override
    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }
}
