/*
 * Event for showing one flyer, holding the ids of the user, author and organization, the action
 * bar style and an optional pending event that clearPending drops. A saved scroll position can be
 * read only after allowScrollStateRead(true). Each grant covers one read, so later reads return
 * null until it is granted again.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.model.ActionBarMode;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.ScrollPosition;

public class ViewSingleFlyerEvent extends BaseEvent {
	private ScrollPosition mScrollPosition;
	private Flyer mFlyer;
	private boolean mAllowRead;
	/**
	 * Returned by getId.
	 */
	private final String mUserId;
	private final String mAuthorId;
	private final String mOrgId;
	private ActionBarMode mActionBarStyle;
	private BaseEvent mPendingEvent;
	
	public ViewSingleFlyerEvent(String id, Flyer flyer, ActionBarMode action, String authorId, String orgId) {
		mUserId = id;
		mFlyer = flyer;
		mActionBarStyle = action;
		mAuthorId = authorId;
		mOrgId = orgId;
	}
	
	public ViewSingleFlyerEvent(String id, Flyer flyer, ActionBarMode action, String authorId, String orgId, BaseEvent pendingEvent) {
		this(id, flyer, action, authorId, orgId);
		mPendingEvent = pendingEvent;
	}
	
	public String getId() {
		return mUserId;
	}
	
	/**
	 * Example: after setScrollPosition(p) and allowScrollStateRead(true), the first call returns p
	 * and the second returns null.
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
	
	public Flyer getFlyer() {
		return mFlyer;
	}
	/**
	 * Null when no flyer was given.
	 */
	public String getFlyerId() {
		return mFlyer == null ? null : mFlyer.getFlyerId();
	}

	/**
	 * Writes through to the Flyer object itself, so anyone holding that flyer sees the new id;
	 * ignored when there is no flyer.
	 */
	public void setFlyerId(String id) {
		if (mFlyer != null) {
			mFlyer.setId(id);
		}
	}
	
	public String getAuthorId() {
		return mAuthorId;
	}
	public String getOrgId() {
		return mOrgId;
	}
	
	public ActionBarMode getActionBarStyle() {
		return mActionBarStyle;
	}
	
	public BaseEvent getPendingEvent() {
		return mPendingEvent;
	}
	
	public void clearPending() {
		mPendingEvent = null;
	}
}
