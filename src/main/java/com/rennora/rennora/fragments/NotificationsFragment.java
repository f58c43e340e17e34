/*
 * Shows the user's event updates as a list of new and old events, with an empty-state header when
 * there are none and a Clear button that is visible only while events exist. The fragment holds
 * its own mNewEvents and mOldEvents lists and rebuilds a NotificationAdapter over them through
 * showEvents whenever they change. On each resume it posts a RefreshNotificationsEvent on the bus.
 * When that completes, it copies the new and old events from EventManager and marks the new ones
 * viewed. Clear empties both local lists and EventManager's events. Bus registration spans
 * onCreate to onDestroy, not the view's lifetime.
 */
package com.rennora.rennora.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.adapters.NotificationAdapter;
import com.rennora.rennora.events.FetchNewEventsEvent;
import com.rennora.rennora.events.RefreshNotificationsEvent;
import com.rennora.rennora.model.Event;
import com.rennora.rennora.model.EventManager;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.NonSwipingViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is responsible for displaying updates about various types of
 * events in the app.
 * 
 */
public class NotificationsFragment extends BaseFragment {

	/********************************************************
	 * Attributes
	 ********************************************************/

	private ListView mNotificationList;
	/**
	 * Events already seen, handed to each NotificationAdapter together with mNewEvents.
	 */
	private List<Event> mOldEvents = new ArrayList<Event>();
	private List<Event> mNewEvents = new ArrayList<Event>();
	/**
	 * Inflated without a parent so that it can be attached as a list header when there are no
	 * events.
	 */
	private View mEmptyView;

	/********************************************************
	 * Static Constructor
	 ********************************************************/

	public static NotificationsFragment newInstance() {
		Bundle args = new Bundle();

		NotificationsFragment fragment = new NotificationsFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/********************************************************
	 * Overridden base class methods
	 ********************************************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = FontUtil.inflate(inflater,
				R.layout.notifications_fragment, container, false);

		// Create empty view
		mEmptyView = FontUtil.inflate(inflater, R.layout.notifications_empty,
				null);

		// Add clear button onclick listener
		Button clearButton = (Button) rootView
				.findViewById(R.id.actionBarNextButton);
		((TextView) rootView.findViewById(R.id.actionBarText))
				.setText("Updates");
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the local lists and EventManager are cleared, since the resume refresh
				// copies its lists from EventManager.
				mNewEvents.clear();
				mOldEvents.clear();
				EventManager.clearEvents();
				ListView updateList = (ListView) getView().findViewById(
						R.id.notificationStickList);
				if (updateList != null) {
					showEvents(updateList);
				}
				updateClearButton();
			}
		});
		return rootView;
	}

	/**
	 * Gives the list a new adapter over the current events, with the empty view as its header
	 * when there are none.
	 */
	private void showEvents(ListView updateList) {
		NotificationAdapter adapter = new NotificationAdapter(
				getActivity(), mOldEvents, mNewEvents);
		// Detaching the adapter first lets the header be added or removed, because older ListView
		// versions accept addHeaderView only before an adapter is set.
		updateList.setAdapter(null);
		// The header checks keep at most one empty-view header. Going from 0 events to 2 removes
		// it, and going from 2 to 0 adds it back only if none is present.
		if (adapter.getCount() > 0) {
			if (updateList.getHeaderViewsCount() > 0) {
				updateList.removeHeaderView(mEmptyView);
			}
		} else {
			if (updateList.getHeaderViewsCount() == 0) {
				updateList.addHeaderView(mEmptyView);
			}
		}
		updateList.setAdapter(adapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    BusProvider.register(this);
	}
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
	    // Any failure from unregistering is ignored so that teardown always completes.
	    try { BusProvider.unregister(this); } catch (Throwable ignore) {}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Crashlytics.setString("FRAGMENT", "NotificationsFragment");
		View rootView = getView();
		final Activity activity = getActivity();
		// If view or activity is null, it is not safe to do anything
		if (rootView == null || activity == null) {
			return;
		}
		// The list starts from whatever the event lists hold at this point, so the empty header
		// shows until onResume's refresh fills them.
		mNotificationList = (ListView) getView().findViewById(
				R.id.notificationStickList);
		NotificationAdapter adapter = new NotificationAdapter(getActivity(),
				mOldEvents, mNewEvents);
		if (adapter.getCount() == 0) {
			mNotificationList.addHeaderView(mEmptyView);
		}
		mNotificationList.setAdapter(adapter);
		updateClearButton();
	}

	/********************************************************
	 * Helper Methods
	 ********************************************************/

	/**
	 * Make "Clear" button visible if and only if the notification list is not
	 * empty
	 */
	private void updateClearButton() {
		// If view is null, it is not safe to do anything
		if (getView() == null) {
			return;
		}
		Button clearButton = (Button) getView().findViewById(
				R.id.actionBarNextButton);
		if (clearButton != null) {
			// When a header is present, ListView.getAdapter returns a wrapper whose count includes
			// the headers, so events exist only if the count exceeds the header count. With no
			// events and the empty header, 1 > 1 is false and the button is hidden; with 3 events
			// and no header, 3 > 0 shows it.
			Adapter adapter = mNotificationList.getAdapter();
			if (adapter != null
					&& adapter.getCount() > mNotificationList
							.getHeaderViewsCount()) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the button's space in the action bar layout.
				clearButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	static float convertDpToPixels(int dp) {
		// Scales by the screen density, so 10 dp becomes 20 px on a display with density 2.0.
		return TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, RennoraApplication
						.getContext().getResources().getDisplayMetrics());
	}

	private PullToRefreshBase.OnRefreshListener<NonSwipingViewPager> getOnRefreshListener() {

		return new PullToRefreshBase.OnRefreshListener<NonSwipingViewPager>() {
			@Override
			public void onRefresh(
					final PullToRefreshBase<NonSwipingViewPager> refreshView) {
				BusProvider.post(new FetchNewEventsEvent(new FetchNewEventsEvent.OnCompleteAction() {
					@Override
					public void execute(List<Event> allEvents,
							List<Event> newEvents, List<Event> oldEvents,
							List<Event> buddyRequests) {
						// Fetched events go in front of the kept ones: fetched [a, b] with kept
						// [c] gives [a, b, c]. The fetched list itself becomes the field, so later
						// clears act on it. An empty fetch leaves the kept list unchanged.
						if (newEvents.size() > 0) {
							if (mNewEvents.size() > 0){
								newEvents.addAll(mNewEvents);
								mNewEvents = newEvents;
							} else {
								mNewEvents = newEvents;
							}
						}
						if (oldEvents.size() > 0) {
							if (mOldEvents.size() > 0){
								oldEvents.addAll(mOldEvents);
								mOldEvents = oldEvents;
							} else {
								mOldEvents = oldEvents;
							}
						}

						showEvents(mNotificationList);
						updateClearButton();
						
						// We have completed refreshing
						if (refreshView != null){
							refreshView.onRefreshComplete();
						}
						
						EventManager.newEventsViewed();
					}
				}));

			}
		};
	}

	/********************************************************
	 * Event Receivers
	 ********************************************************/
	@Override
	public void onResume() {
		super.onResume();
		BusProvider.post(new RefreshNotificationsEvent() {
			@Override
			public RefreshNotificationsEvent.OnCompleteAction getOnCompleteAction() {
				return new RefreshNotificationsEvent.OnCompleteAction() {
					@Override
					public void execute(List<Event> allEvents,
							List<Event> newEvents, List<Event> oldEvents,
							List<Event> buddyRequests) {
						// The action may run after the view is gone. That case is logged to
						// Crashlytics and the update is skipped.
						View rootView = getView();
						if (rootView == null) {
							Crashlytics.logException(new Exception("view is null"));
							return;
						}
						// The lists passed to the action are not used. Both fields are refilled in
						// place from EventManager, keeping the same list objects.
						mNewEvents.clear();
						mNewEvents.addAll(EventManager.getNewEvents());
						mOldEvents.clear();
						mOldEvents.addAll(EventManager.getOldEvents());
						EventManager.newEventsViewed();
						ListView updateList = (ListView) rootView
								.findViewById(R.id.notificationStickList);
						if (updateList != null) {
							showEvents(updateList);
						}
						updateClearButton();
					}
				};
			}
		});

	}
	
	public void setNotificationList(ListView notificationList){
		mNotificationList = notificationList;
	}
	
	/**
	 * Copies into the existing list rather than replacing it, so anything holding a reference to
	 * mOldEvents sees the new contents.
	 */
	public void setOldEvents(List<Event> oldEvents){
		mOldEvents.clear();
		mOldEvents.addAll(oldEvents);
	}
	
	public void setNewEvents(List<Event> newEvents){
		mNewEvents.clear();
		mNewEvents.addAll(newEvents);
	}
	
	public void setEmptyView(View emptyView){
		mEmptyView = emptyView;
	}
	
}
