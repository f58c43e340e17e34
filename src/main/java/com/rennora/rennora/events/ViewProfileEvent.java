/*
 * Event naming a profile to show, with a date, invitee ids and an optional GoToPostEvent kept for
 * later. Whether an activity is launched defaults to true. The scroll-position and flyer-id
 * accessors keep nothing and return null, so this event never restores a scroll position or
 * exposes a flyer.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.ScrollPosition;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ViewProfileEvent extends BaseEvent {
	/**
	 * Starts as an empty list, so getInvitees returns null only if setInvitees was given null.
	 */
	private List<String> mInvitees = new ArrayList<String>(); 
	private Profile mProfile;
	private GoToPostEvent mPendingEvent;
	private boolean mLaunchActivity;
	
	private DateTime mDate;
	
	public ViewProfileEvent(Profile profile, DateTime date, boolean launchActivity) {
		mProfile = profile;
		mDate = date;
		mLaunchActivity = launchActivity;
	}
	public ViewProfileEvent(Profile profile, DateTime date) {
		this(profile, date, true);
	}
	public DateTime getDate() {
		return mDate;
	}
	public void setDate(DateTime date) {
		mDate = date;
	}
	public ScrollPosition getScrollPosition() {
		return null;
	}
	public void setScrollPosition(ScrollPosition pos) { }
	public String getFlyerId() {
		return null;
	}
	public void setFlyerId(String id) {};
	public Profile getProfile() {
		return mProfile;
	}
	public void setProfile(Profile profile) {
		mProfile = profile;
	}
	public List<String> getInvitees() {
		return mInvitees;
	}
	/**
	 * Stores the caller's list itself, so the caller's later changes show through getInvitees.
	 */
	public void setInvitees(ArrayList<String> invitees) {
		mInvitees = invitees;
	}
	/**
	 * Returns true whatever the event holds.
	 */
	public boolean shouldCancelAllPendingNetworkRequests() {
		return true;
	}
	public void setPendingEvent(GoToPostEvent pendingPost) {
		mPendingEvent = pendingPost;
	}
	public GoToPostEvent getPendingEvent() {
		return mPendingEvent;
	}
	public boolean launchActivity() {
		return mLaunchActivity;
	}
}
