/*
 * Base for the app's fragments: it tracks whether the fragment is shown, reads and restores
 * ListView scroll positions, and shows progress through the host activity or through an
 * in-fragment shade. Each showFragmentProgress restarts a 30-second Timer that hides the shade.
 * Hiding posts the visibility change to the UI thread, because the timer calls it from its own
 * thread. Calls that need the activity are skipped when it is missing or finishing.
 */
package com.rennora.rennora.fragments;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.model.ScrollPosition;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseFragment extends SherlockFragment {
	
	/**
	 * Set by onShow and cleared by onHide; overrides must call super to keep it accurate.
	 */
	protected boolean mIsCurrentlyVisible = false;
	/**
	 * Milliseconds; the shade is hidden after 30 s even if no caller hides it.
	 */
	private static final int HIDE_PROGRESS_DELAY = 30000;
	
	protected interface ActivityAction {
		void execute(FragmentActivity act);
	}
	
	private Timer mProgressTimer;
	
	/**
	 * Runs the action only while the fragment has an activity that isn't finishing; otherwise the
	 * action is dropped without notice.
	 */
	protected void runOnActivity(ActivityAction action) {
		FragmentActivity activity = getActivity();
		if (activity != null && action != null && !activity.isFinishing()) {
			action.execute(activity);
		}
	}
	
	/**
	 * Returns false, meaning the press was not handled; subclasses override to take it.
	 */
	public boolean handleBackPress() {
		return false;
	}
	
	public void resuming() {}
	
	public void onShow() {
		mIsCurrentlyVisible = true;
	}
	
	public void onHide() {
		mIsCurrentlyVisible = false;
	}
	
	/**
	 * Captures the first visible row and its top offset in pixels; e.g. row 5 scrolled 12 px past
	 * the top gives (5, -12). A null list, or a list with no children, gives offset 0.
	 */
	protected ScrollPosition getScrollPosition(ListView lv) {
		int index, bottom;
		ScrollPosition pos;
		if (lv != null) {
			index = lv.getFirstVisiblePosition();
			View v = lv.getChildAt(0);
			bottom = (v == null) ? 0 : v.getTop();
			pos = new ScrollPosition(index, bottom);
		} else {
			pos = new ScrollPosition(0, 0);
		}
		return pos;
	}
	
	/**
	 * Same computation as getScrollPosition.
	 */
	protected ScrollPosition getScrollPositionTemp(ListView lv) {
		int index, bottom;
		ScrollPosition pos;
		if (lv != null) {
			index = lv.getFirstVisiblePosition();
			View v = lv.getChildAt(0);
			bottom = (v == null) ? 0 : v.getTop();
			pos = new ScrollPosition(index, bottom);
		} else {
			pos = new ScrollPosition(0, 0);
		}
		return pos;
	}
	
	/**
	 * Reapplies a saved index and offset; does nothing when either argument is null, so a one-shot
	 * read that returned null leaves the list where it is.
	 */
	protected void restoreScrollPosition(ListView lv, ScrollPosition pos) {
		if (lv!= null && pos != null) {
			lv.setSelectionFromTop(pos.index, pos.bottom);
		}
	}
	
	protected void showProgress() {
		// Assumes the host activity is a RennoraBaseActivity.
		RennoraBaseActivity baseAct = ((RennoraBaseActivity)getActivity());
		// Skipped when the fragment has no activity or the activity is finishing.
		if (baseAct != null && !baseAct.isFinishing()) {
			baseAct.showProgress();
		}
	}
	
	protected void hideProgress() {
		RennoraBaseActivity baseAct = ((RennoraBaseActivity)getActivity());
		if (baseAct != null && !baseAct.isFinishing()) {
			baseAct.hideProgress();
		}
	}
	
	/**
	 * Synchronized with hideFragmentProgress so the timer swap and cancel don't interleave.
	 * Cancelling the earlier timer first means only the latest show's 30-second timeout can hide
	 * the shade.
	 */
	public synchronized void showFragmentProgress() {
		if (getView() != null) {
			final View progressShade = getView().findViewById(R.id.fragment_progress);
			if (progressShade != null) {
				progressShade.setVisibility(View.VISIBLE);
				if (mProgressTimer != null) {
					mProgressTimer.cancel();
				}
				mProgressTimer = new Timer();
				mProgressTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						hideFragmentProgress();
					}
				}, HIDE_PROGRESS_DELAY);
			}
		}
	}
	
	/**
	 * Also runs on the timer thread, so the visibility change is posted to the UI thread. Apart
	 * from cancelling the timer, does nothing once the view is gone or the activity is finishing.
	 */
	public synchronized void hideFragmentProgress() {
		// When called from the timer's own task, cancel still lets that running task finish.
		if (mProgressTimer != null) {
			mProgressTimer.cancel();
		}
		if (getView() != null) {
			final View progressShade = getView().findViewById(R.id.fragment_progress);
			if (progressShade != null) { 
				Activity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							progressShade.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		}
	}

}
