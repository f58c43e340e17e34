/*
 * Stand-in for Caldroid's CaldroidListener (early releases, package com.caldroid): what a
 * calendar tells its host about taps on days and month changes.
 */
package com.caldroid;

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener {
    public abstract void onSelectDate(Date date, View view);

    /**
     * @param month 1 to 12
     */
    public void onChangeMonth(int month, int year) {
    }
}
