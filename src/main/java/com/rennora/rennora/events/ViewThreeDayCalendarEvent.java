/*
 * Event for the three-day calendar, carrying its date and a saved scroll position. As in
 * ViewSingleFlyerEvent, the position can be read once per allowScrollStateRead(true), and the
 * flyer-id accessors keep nothing.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.model.ScrollPosition;

import org.joda.time.DateTime;

public class ViewThreeDayCalendarEvent extends BaseEvent {
	private DateTime mDate;
	private ScrollPosition mScrollPosition;
	private boolean mAllowRead;
	public ViewThreeDayCalendarEvent(DateTime dateTime) {
		mDate = dateTime;
	}
	public DateTime getDate() {
		return mDate;
	}
	public void setDate(DateTime date) {
		mDate = date;
	}
	public String getFlyerId() {
		return null;
	}
	public void setFlyerId(String id) {};
	/**
	 * Clears the grant on a successful read, so a position is handed out at most once per
	 * allowScrollStateRead(true).
	 */
	public ScrollPosition getScrollPosition() {
		if (mAllowRead) {
			mAllowRead = false;
			return mScrollPosition; 
		} else {
			return null;
		}
	}
	public void setScrollPosition(ScrollPosition pos) {
		mScrollPosition = pos;
	}
	public void allowScrollStateRead(boolean bool) {
		mAllowRead = bool;
	}
}
