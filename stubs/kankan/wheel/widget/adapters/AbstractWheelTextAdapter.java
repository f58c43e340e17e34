/*
 * Small working replacement for android-wheel's AbstractWheelTextAdapter: each item is a centred
 * TextView holding getItemText(index).
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    private static final int TEXT_SIZE_SP = 24;

    private final Context mContext;

    protected AbstractWheelTextAdapter(Context context) {
        mContext = context;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : new TextView(mContext);
        configureTextView(view);
        view.setText(getItemText(index));
        return view;
    }

    /**
     * Called on every item view before its text is set; subclasses style it here.
     */
    protected void configureTextView(TextView view) {
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        view.setLines(1);
    }
}
