package com.rennora.rennora.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Small view and screen helpers shared by the screens.
 */
public class UIUtils {

    /**
     * Columns of the calendar-like pickers; text sized for one column fits all of them.
     */
    private static final int CALENDAR_COLUMNS = 7;
    private static final String CALENDAR_SAMPLE_TEXT = "Wed";
    private static final float CALENDAR_MAX_TEXT_SP = 22f;
    private static final float CALENDAR_MIN_TEXT_SP = 10f;

    private UIUtils() {
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            focused = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The largest text size, in sp for setTextSize(float), at which a day name still fits in one
     * of the seven columns across the screen, with some padding on each side.
     */
    public static float getCalendarColumnFittedTextSize(TextView view) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        float columnWidth = metrics.widthPixels / (float) CALENDAR_COLUMNS * 0.8f;

        Paint paint = new Paint(view.getPaint());
        float size = CALENDAR_MAX_TEXT_SP;
        while (size > CALENDAR_MIN_TEXT_SP) {
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, metrics));
            if (paint.measureText(CALENDAR_SAMPLE_TEXT) <= columnWidth) {
                break;
            }
            size -= 1f;
        }
        return size;
    }

    public static int getScreenWidth(View view) {
        return view.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * True when the item's on-screen bounds cross the horizontal line through the middle of the
     * list.
     */
    public static boolean viewIntersectsVerticalCenter(View item, View list) {
        if (item == null || list == null) {
            return false;
        }

        int[] location = new int[2];
        list.getLocationOnScreen(location);
        int center = location[1] + list.getHeight() / 2;

        item.getLocationOnScreen(location);
        return location[1] <= center && location[1] + item.getHeight() >= center;
    }
}
