/*
 * Shows the buddy list of the user whose id is in the "personId" argument, loaded through that
 * user's profile. Once the activity is created the profile is fetched; on success the list gets a
 * fresh AddBuddiesAdapter and every edit mode resets, and on failure a toast appears. The fragment
 * is on the event bus from onCreate to onDestroy. Refresh events reload the profile and remove
 * events drop a row from the adapter. Each of three edit events toggles one section's edit mode
 * and relabels the button that sent it.
 */
package com.rennora.rennora.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.adapters.AddBuddiesAdapter;
import com.rennora.rennora.commands.GetUserProfileCommand;
import com.rennora.rennora.events.EditBuddyListEvent;
import com.rennora.rennora.events.EditInviteBuddyListEvent;
import com.rennora.rennora.events.EditPendingBuddyListEvent;
import com.rennora.rennora.events.RefreshListEvent;
import com.rennora.rennora.events.RemoveListItemEvent;
import com.rennora.rennora.model.EditableBuddyAdapter;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.NonSwipingViewPager;
import com.rennora.rennora.views.sticklistview.StickyListHeadersListView;
import com.squareup.otto.Subscribe;

public class BuddiesFragment extends BaseFragment {
	
	public static final int PAGING_AMOUNT = 1000;
	/**
	 * Set only after a profile load succeeds, so the remove and edit handlers expect a load to
	 * have finished.
	 */
	private EditableBuddyAdapter mAdapter;  
	/**
	 * Each flag tracks one adapter section and is reset to false whenever a new adapter is built.
	 */
	private boolean mIsInEditMode;
	private boolean mIsInEditPendingMode;
	private boolean mIsInEditInvitedMode;

	
	/**
	 * The arguments must include the "personId" string used to fetch the profile.
	 */
	public static BuddiesFragment newInstance(Bundle args) {
		BuddiesFragment fragment = new BuddiesFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = FontUtil.inflate(inflater, R.layout.buddies_fragment, container, false);
		
		//Setup actionbar title
		TextView actionBarText = (TextView)view.findViewById(R.id.actionBarText);
		actionBarText.setText("Find Friends");
		
		//Setup button
		view.findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mimics pressing the back button
				getActivity().onBackPressed();
			}
		});
		
		return view;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so events keep arriving while the view is
		// destroyed and rebuilt.
		BusProvider.register(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any failure while unregistering is swallowed so that destruction always completes.
		try {
			BusProvider.unregister(this);
		} catch (Throwable e) {}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Tags crash reports with this fragment's name.
		Crashlytics.setString("FRAGMENT", "BuddiesFragment");

		// Null because this load does not come from a pull-to-refresh gesture.
		setupForUserAccount(null);
	}
	
	/**
	 * When refreshView is given, it is told the refresh is complete on success or failure, as long
	 * as the fragment is still attached.
	 */
	private void setupForUserAccount(final PullToRefreshBase<NonSwipingViewPager> refreshView) {
		GetUserProfileCommand getAccountUserProfileCommand = new GetUserProfileCommand(getArguments().getString("personId")) {
			@Override
			public void onSuccess(final User user) {
				View view = getView();
				Activity activity = getActivity();
				// Results that arrive after the view or activity is gone are ignored.
				if (view != null && activity != null) {
					hideProgress();
					// setupBuddyListView casts this list to StickyListHeadersListView, so the
					// layout must use that class for flyerList.
					ListView lv = (ListView)view.findViewById(R.id.flyerList);
					
					setupBuddyListView(lv, user);

					if (refreshView != null)
					{
						refreshView.onRefreshComplete();
					}
				}
			}
			@Override 
			public void onFailure(Throwable t, String s) {
				FragmentActivity activity = getActivity(); 
				if (activity != null) {
					Toast.makeText(activity, "Failed to load buddies", Toast.LENGTH_SHORT).show();
					if (refreshView != null)
					{
						refreshView.onRefreshComplete();
					}
				}
			}
		};
		getAccountUserProfileCommand.execute();
	}

	/*
	 * Sets the buddy adapter on the list and forwards header taps on the edit button to that button.
	 */
	private void setupBuddyListView(ListView lv, User user)
	{

		 
		// The list's context is cast to RennoraBaseActivity. The new adapter replaces any earlier
		// one, which is why all edit flags are cleared next.
		mAdapter = new AddBuddiesAdapter((RennoraBaseActivity)lv.getContext(), user, false);
		mIsInEditMode = mIsInEditPendingMode = mIsInEditInvitedMode = false;
		// The edit modes label the rows' remove button with it.
		mAdapter.setRemoveString(R.string.drop_subscriber);
		lv.setAdapter((BaseAdapter) mAdapter);
		((StickyListHeadersListView)lv).setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header,
					int itemPosition, long headerId, boolean currentlySticky, int xPos) {
				View header2 = header.findViewById(R.id.editBuddiesHeaderButton);
				if (header2.getVisibility() == View.VISIBLE) {
					if (xPos>header2.getLeft()) {
						header2.performClick();
						return;
					}
				} 
			}
		});
	}
	
	/*
	 * Reloads the buddy list when a refresh is requested.
	 */
	@Subscribe
	public void listRefreshListener(RefreshListEvent e)
	{
		setupForUserAccount(null);
	}
	
	@Subscribe
	public void listRefreshListener(RemoveListItemEvent e)
	{
		// Removes the row named by the event from the adapter.
		mAdapter.removeRow(e.getRow());
	}
	
	@Subscribe
	public void editBuddyListListener(EditBuddyListEvent event)
	{
		// First event enters edit mode and labels the button done_excited; the next leaves it and
		// restores the edit label.
		mIsInEditMode = !mIsInEditMode;
		mAdapter.putBuddyListInEditMode(mIsInEditMode);
		Button assocButton = event.getButton();
		assocButton.setText(mIsInEditMode ? R.string.done_excited : R.string.edit);
	}
	@Subscribe
	public void editPendingBuddyListListener(EditPendingBuddyListEvent event)
	{
		// Same toggle as above, for the pending section.
		mIsInEditPendingMode = !mIsInEditPendingMode;
		mAdapter.putPendingBuddyListInEditMode(mIsInEditPendingMode);
		Button assocButton = event.getButton();
		assocButton.setText(mIsInEditPendingMode ? R.string.done_excited : R.string.edit);
	}
	
	@Subscribe
	public void editInvitedBuddyListListener(EditInviteBuddyListEvent event)
	{
		// Same toggle, for the invited section.
		mIsInEditInvitedMode = !mIsInEditInvitedMode;
		mAdapter.putInviteBuddyListInEditMode(mIsInEditInvitedMode);
		Button assocButton = event.getButton();
		assocButton.setText(mIsInEditInvitedMode ? R.string.done_excited : R.string.edit);
	}
	
	

}
