/*
 * Small working replacement for android-wheel's ArrayWheelAdapter: the items of an array.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Lists array elements as text, via toString unless already CharSequence.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
    private final T[] mItems;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        mItems = items;
    }

    @Override
    protected CharSequence getItemText(int index) {
        T item = mItems[index];
        return item instanceof CharSequence ? (CharSequence) item : item.toString();
    }

    @Override
    public int getItemsCount() {
        return mItems.length;
    }
}
