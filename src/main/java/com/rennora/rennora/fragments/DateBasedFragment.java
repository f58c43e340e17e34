/*
 * Base for fragments tied to one day; the current date starts at midnight today and falls back to
 * it when set to null.
 */
package com.rennora.rennora.fragments;

import org.joda.time.DateTime;

public abstract class DateBasedFragment  extends BaseFragment {
	
	protected DateTime mCurrentDate = DateTime.now().withTimeAtStartOfDay();
	
	public void onHide() {
		super.onHide();
	}

	public DateTime getCurrentDate() {
		return mCurrentDate;
	}

	/**
	 * Null resets to the start of today; any other value is stored as given, time of day included.
	 */
	public void setDate(DateTime dt) {
		if (dt==null) {
			mCurrentDate = DateTime.now().withTimeAtStartOfDay();
		} else {
			mCurrentDate = dt;
		}
	}

}
