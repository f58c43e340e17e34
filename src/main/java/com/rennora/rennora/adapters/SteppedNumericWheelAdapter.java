package com.rennora.rennora.adapters;

import android.content.Context;
import android.widget.TextView;

import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.UIUtils;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Numeric Wheel adapter.
 * Adds step to all the numbers
 */
public class SteppedNumericWheelAdapter extends AbstractWheelTextAdapter {

    /**
     * The default min value
     */
    private static final int DEFAULT_MIN_VALUE = 0;

    private final Context mContext;

    /**
     * The default max value
     */
    public static final int DEFAULT_MAX_VALUE = 9;

    /**
     * The default step value
     */
    private static final int DEFAULT_STEP_VALUE = 1;

    // Values
    private int mMinValue;
    private int mMaxValue;
    private int mStepValue;
    private String mFormat;

    /**
     * Constructor
     * @param context the current context
     */
    public SteppedNumericWheelAdapter(Context context) {
        this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE, DEFAULT_STEP_VALUE);
    }

    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param stepValue the step
     */
    public SteppedNumericWheelAdapter(Context context, int minValue, int maxValue, int stepValue) {
        this(context, minValue, maxValue, stepValue, null);
    }

    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param stepValue the step
     * @param format the format string
     */
    public SteppedNumericWheelAdapter(Context context, int minValue, int maxValue, int stepValue, String format) {
        super(context);
        mContext = context;
        this.mMinValue = minValue;
        this.mMaxValue = maxValue;
        this.mStepValue = stepValue;
        this.mFormat = format;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Indices outside the item count give null.
        if (index >= 0 && index < getItemsCount()) {
            // For example, min 0 and step 15 give 45 at index 3.
            int value = mMinValue + (mStepValue * index);
            // The format receives an int, so it needs an integer conversion, e.g. "%02d" turns 5
            // into "05".
            return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // Integer division drops a partial last step: min 0, max 59, step 15 gives 4 items (0, 15,
        // 30, 45). A step of 0 throws ArithmeticException.
        return (mMaxValue - mMinValue) / mStepValue + 1;
    }

    @Override
    protected void configureTextView(TextView view) {
        super.configureTextView(view);
        view.setTypeface(FontUtil.getTypeface(mContext, "Roboto-Regular.ttf"));
        view.setTextSize(UIUtils.getCalendarColumnFittedTextSize(view));
        // Padding is in raw pixels, not dp.
        view.setPadding(0, 17, 0, 17);
    }
}
