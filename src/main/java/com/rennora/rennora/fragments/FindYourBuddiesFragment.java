/*
 * Builds a screen for picking people to invite or follow. A LookupTask reads either the phone's
 * address book or the Facebook friend list on a background thread, and for phone contacts asks the
 * server which numbers belong to existing users. FindYourBuddiesAdapter lists the filtered
 * contacts first and then server search results for the text typed in the search box. Toggling a
 * row's button adds the row to mInviteHash or removes it, which enables or disables the action bar
 * Next button. sendInvtes then follows matched users, texts phone contacts and sends one batched
 * Facebook request, while paging of search results goes through EndlessRealTimeSearchAdapter,
 * whose background load waits on a shared semaphore.
 */
package com.rennora.rennora.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.toolbox.NetworkImageView;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.FindUsersByPhoneCommand;
import com.rennora.rennora.commands.FollowCommand;
import com.rennora.rennora.commands.SearchCommand;
import com.rennora.rennora.commands.SearchResult;
import com.rennora.rennora.events.NextButtonStateUpdateEvent;
import com.rennora.rennora.events.ViewBuddiesEvent;
import com.rennora.rennora.events.ViewProfileEvent;
import com.rennora.rennora.model.DynamicAdapter;
import com.rennora.rennora.model.FacebookManager;
import com.rennora.rennora.model.InviteableContact;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.ScrollPosition;
import com.rennora.rennora.model.SearchObject;
import com.rennora.rennora.model.User;
import com.rennora.rennora.model.UserPhoneSearchResult;
import com.rennora.rennora.utils.Action;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.InviteUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.sticklistview.StickyListHeadersAdapter;
import com.rennora.rennora.views.sticklistview.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindYourBuddiesFragment extends BaseFragment {
	
	private final static String TAG = "FindYourBuddiesFragment";

	/**
	 * A custom Contacts object which maps IDs to Contact data.
	 * 
	 * This collection class stores phone numbers independently, 
	 * so it can return a non-redundant phone number list.  Contacts
	 * are still organized by id, and contain a list of phone numbers.
	 */
	private class Contacts {
		/**
		 * Holds every number accepted by the phone overload of addContact, across all contacts. It
		 * both rejects a number already seen under another contact and is the list sent to the
		 * server for matching; Facebook contacts add nothing here.
		 */
		private final Set<String> mPhoneNumbers = new HashSet<String>();
		private final Map<String, Contact> mContacts = new HashMap<String, Contact>();
		
		/**
		 * A row is skipped if its number is already stored or its name is blank; otherwise rows
		 * are grouped by contact id, and the first accepted row supplies the name. Example: rows
		 * (id 5, number A) and (id 5, number B) give one Contact with two phones, and a later row
		 * (id 9, number A) is ignored.
		 */
		public void addContact(String id, String name, String phone, int phoneType, String phoneTypeLabel) {
			if (mPhoneNumbers.contains(phone))
				return;
			
			if (name == null || name.trim().length() == 0)
				return;
			
			mPhoneNumbers.add(phone);
			Contact c = mContacts.get(id);
			if (c == null) {
				c = new Contact(name);
				mContacts.put(id, c);
			}
			
			c.phones.add(new ContactPhone(phone, phoneType, phoneTypeLabel));
		}
		
		/**
		 * Keyed by the Facebook user id and replaces any contact already stored under that id. No
		 * phone number is recorded.
		 */
		public void addContact(Contact contact) {
			mContacts.put(contact.fbUser.getId(), contact);
		}
		
		public Set<String> getPhoneNumbers() {
			return mPhoneNumbers;
		}
		
		/**
		 * Returns a fresh list, so the adapter can remove and sort ids without touching the map.
		 */
		public List<String> getIds() {
			return new ArrayList<String>(mContacts.keySet());
		}
		
		public Contact get(String id) {
			return mContacts.get(id);
		}
	}
	
	/**
	 * type holds a ContactsContract phone type constant; typeLabel is the custom label that
	 * formatButtonText passes to getTypeLabel.
	 */
	private class ContactPhone {
		String number;
		int type;
		String typeLabel;
		
		public ContactPhone(String number, int type, String typeLabel) {
			this.number = number;
			this.type = type;
			this.typeLabel = typeLabel;
		}
	}
	
	/**
	 * rennoraUser is set when the server matched one of the phones, and fbUser only for
	 * Facebook-sourced contacts. sendInvtes chooses follow, Facebook or text invite by checking
	 * which of these is set. Contact does not override equals, so as an mInviteHash key it is
	 * compared by identity.
	 */
	private class Contact implements InviteableContact {
		String name;
		List<ContactPhone> phones = new ArrayList<ContactPhone>();
		UserPhoneSearchResult rennoraUser = null;
		GraphUser fbUser;
		String primaryPhone; // phone number chosen for the invite when the contact has several
		
		public Contact(String name) {
			this.name = name;
		}
	}

	/**
	 * Ids whose follow succeeded or whose text invite reported completion; setupInviteButton shows
	 * these rows as sent and blocks their buttons.
	 */
	private final List<String> mInvitedIds = new ArrayList<String>();
	private StickyListHeadersListView mContactList;
	private ProgressDialog mProgressDialog;
	private View mActionBar;
	private FindYourBuddiesAdapter mAdapter;
	private boolean mDiscussionMode;
	/**
	 * Updated only when a search succeeds, and reused for endless paging and for the "See more"
	 * footer text.
	 */
	private String mText = ""; // current search text
	private SearchMode mSearchMode = SearchMode.TypeAheadSearch;
	private View mMoreResultsFooter;
	/**
	 * Page size for name search and paging; a page of exactly this size is taken to mean that more
	 * results may exist. Type-ahead search asks for 7 instead.
	 */
	private static final int PAGE_SIZE = 14;
	/**
	 * Accumulates the pages shown by the endless adapter. Its size divided by PAGE_SIZE gives the
	 * next page index, so with 28 loaded results page 2 is requested.
	 */
	private List<SearchObject> mSearchObjects = new ArrayList<SearchObject>();
	/**
	 * Current selections. The key is a Contact or a search-result Profile, and the value is the id
	 * passed on to the invite or follow paths. Next is enabled only while this map is non-empty.
	 */
	private HashMap<Object, String> mInviteHash = new HashMap<Object, String>();
	/**
	 * One fair permit. cacheInBackground takes it before starting a search and then blocks taking
	 * it again, so only the search callback's release lets the background thread continue.
	 */
	private volatile Semaphore blockingSemaphore = new Semaphore(1, true);
	/**
	 * Hands a fetched page from the search callback to appendCachedData, which consumes it and
	 * clears it.
	 */
	private List<SearchObject> mPendingSearchObjects;
	/**
	 * When set, the action bar is hidden and Next is never enabled or wired. sendInvtes then also
	 * skips its toast, its back navigation and the ViewBuddiesEvent.
	 */
	private boolean mPreventAdvancementAfterSend;

	public static FindYourBuddiesFragment newInstance(Bundle args) {
		FindYourBuddiesFragment fragment = new FindYourBuddiesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the fragment's whole lifetime, paired with the unregister in onDestroy.
		BusProvider.register(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any failure from unregistering is swallowed so that destruction can finish.
		try {
			BusProvider.unregister(this);
		} catch (Throwable t) {
			// noop
		}
	}

	/**
	 * Wraps FindYourBuddiesAdapter in the cwac EndlessAdapter. That library shows a pending row at
	 * the end of the list, calls cacheInBackground off the UI thread, then calls appendCachedData
	 * on the UI thread, and keeps loading while cacheInBackground returns true.
	 */
	class EndlessRealTimeSearchAdapter extends EndlessAdapter implements DynamicAdapter {
		private RotateAnimation rotate = null;
		private View pendingView = null;
		private Dialog dialog;
		private boolean mHasMoreSearchResults = true;

		EndlessRealTimeSearchAdapter(BaseAdapter baseAdapter) {
			super(baseAdapter);
			// Spins the throbber around its own center once every 600 ms, restarting forever.
			rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(600);
			rotate.setRepeatMode(Animation.RESTART);
			rotate.setRepeatCount(Animation.INFINITE);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// One non-cancelable loading dialog is shown when the first pending view is built.
			// appendCachedData cancels it and clears the field, so the next page gets a new
			// dialog.
			if (dialog == null) {
				dialog = new Dialog(parent.getContext());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.loading);
				dialog.setCancelable(false);
				dialog.show();
			}
			
			
			View row = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row, null);

			// The row's text is hidden and pendingView is then reassigned to the throbber, which
			// is the view startProgressAnimation spins.
			pendingView = row.findViewById(android.R.id.text1);
			pendingView.setVisibility(View.GONE);
			pendingView = row.findViewById(R.id.throbber);
			pendingView.setVisibility(View.VISIBLE);
			startProgressAnimation();
			return (row);
		}

		@Override
		protected boolean cacheInBackground() {
			// held until the search callback releases it
			blockingSemaphore.acquireUninterruptibly();
			// Searches users and organizations for the last successful query text. The page index
			// is the number of loaded results over PAGE_SIZE, so with 14 loaded, page 1 is
			// requested.
			new SearchCommand(mText, "allUsers,allOrgs", PAGE_SIZE, mSearchObjects.size() / PAGE_SIZE, false) {

				@Override
				public void onSuccess(SearchResult searchResult) {
					Activity activity = getActivity();
					if (activity != null) {
						// The page is only stored here, and appendCachedData adds it on the UI
						// thread. A short page ends paging: 14 results mean more may follow, 9
						// mean stop.
						mPendingSearchObjects = searchResult.getResults();
						mHasMoreSearchResults = searchResult.getResults().size() == PAGE_SIZE;
					}
					// Released even when the fragment has been detached, so the waiting background
					// thread always wakes up.
					blockingSemaphore.release();
				}
				
				@Override
				public void onFailure() {
					super.onFailure();
					Activity activity = getActivity();
					if (activity != null) {
						Toast.makeText(activity, "Failed to load search results", Toast.LENGTH_SHORT).show();
					}
					// A failed page stops further loading, and appendCachedData finds no pending
					// results.
					mHasMoreSearchResults = false;
					blockingSemaphore.release();
				}
			}.execute();
			
			// Blocks until a callback releases the permit, then returns it at once so the next
			// cacheInBackground can acquire it again.
			blockingSemaphore.acquireUninterruptibly();
			blockingSemaphore.release();
			return (mHasMoreSearchResults);
		}

		@Override
		protected void appendCachedData() {
			// The pending results are null after a failure or when the fragment was detached, and
			// then nothing is appended.
			if (mPendingSearchObjects != null) {
				mSearchObjects.addAll(mPendingSearchObjects);
				// Once more than one page is shown, the type-ahead "See more" footer is removed.
				if (mSearchObjects.size() > PAGE_SIZE && mMoreResultsFooter != null)
					mContactList.removeFooterView(mMoreResultsFooter);
			}
			mPendingSearchObjects = null;
			if (dialog != null) {
				dialog.cancel();
				dialog = null;
			}
		}

		void startProgressAnimation() {
			if (pendingView != null) {
				pendingView.startAnimation(rotate);
			}
		}
	}

	/**
	 * Carries the contacts and their sorted, filtered-down id list so that the second adapter
	 * constructor can rebuild without matching or sorting again. getState passes the adapter's own
	 * list rather than a copy.
	 */
	public class FindYourBuddiesAdapterState {

		private Contacts mContacts;
		private List<String> mIds;

		public FindYourBuddiesAdapterState(Contacts contacts, List<String> ids) {
			mContacts = contacts;
			mIds = ids;
		}

		public Contacts getContacts() {
			return mContacts;
		}

		public List<String> getIds() {
			return mIds;
		}
	}
	
	/**
	 * Puts mobile numbers first; equal types compare equal, and any other pair puts the larger
	 * type constant first. Example: home (1) against work (3) returns 2, so work sorts before
	 * home.
	 */
	private class ContactPhoneComparator implements Comparator<ContactPhone> {
		@Override
		public int compare(ContactPhone lh, ContactPhone rh) {
			if (lh.type == rh.type) {
				return 0;
			}
			if (lh.type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
				return -1;
			}
			if (rh.type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
				return 1;
			}
			return rh.type - lh.type;
		}
	}

	/**
	 * Positions below the filtered contact count are contact rows and the rest are search results.
	 * The header id is 0 for the first group and 1 for the second, which gives two sticky
	 * sections.
	 */
	private class FindYourBuddiesAdapter extends BaseAdapter implements
			StickyListHeadersAdapter {

		private Contacts mContacts;
		private List<String> mContactIds;
		private List<String> mFilteredContactIds;
		private List<SearchObject> mSearchResults = new ArrayList<SearchObject>();

		public FindYourBuddiesAdapter(Contacts contacts,
				final Map<String, UserPhoneSearchResult> foundUsersMap) {

			mContacts = contacts;
			// This is a fresh copy from Contacts.getIds, so the removal below does not change the
			// Contacts map.
			mContactIds = mContacts.getIds();
			
			Map<String, UserPhoneSearchResult> foundUsers;
			if (foundUsersMap == null) {
				foundUsers = new HashMap<String, UserPhoneSearchResult>();
			} else {
				foundUsers = foundUsersMap;
			}
			
			
			// For each contact number the server matched, the contact is dropped if that user is
			// already a pending buddy, already a follower, or has an invitation code. Otherwise
			// the match is attached and its full name replaces the address-book name. If several
			// numbers match, the last one processed wins, and duplicate ids in the drop list do no
			// harm to removeAll.
			List<String> idsToDrop = new ArrayList<String>();
			
			for (String id : mContactIds) {
				List<ContactPhone> phones = mContacts.get(id).phones;
				for (ContactPhone phone : phones) {
					String phoneNumber = phone.number;
					if (foundUsers.containsKey(phoneNumber)) {
						UserPhoneSearchResult foundUser = foundUsers.get(phoneNumber);
						User user = RennoraApplication.getCurrentUser();
						if (user.getPendingBuddyIds().contains(foundUser.getId()) ||
								user.getFollowerIds().contains(foundUser.getId()) ||
								!TextUtils.isEmpty(foundUser.getInvitationCode())) {
							idsToDrop.add(id);
						} else {
							Contact contact = mContacts.get(id);
							contact.rennoraUser = foundUsers.get(phoneNumber);
							contact.name = contact.rennoraUser.getFullName();
						}
					}
				}
			}
			
			mContactIds.removeAll(idsToDrop);
			
			// Matched users sort first, then names in case-insensitive order.
			Collections.sort(mContactIds, new ContactComparator());
			// A null filter copies every id into the filtered list and notifies the list.
			setFilterText(null);
		}

		/**
		 * Reuses a saved state as is, without matching or sorting.
		 */
		public FindYourBuddiesAdapter(FindYourBuddiesAdapterState state) {

			mContacts = state.getContacts();
			mContactIds = state.getIds();
			setFilterText(null);
		}

		public FindYourBuddiesAdapterState getState() {
			return new FindYourBuddiesAdapterState(mContacts, mContactIds);
		}

		@Override
		public int getCount() {
			// The contact rows come first, followed by the search-result rows.
			return mFilteredContactIds.size() + mSearchResults.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View buddyListItem;
			if (convertView == null) {
				buddyListItem = FontUtil.inflate(getActivity().getLayoutInflater(),
						R.layout.buddy_row_user, null);
			} else {
				// The image of a recycled row is cleared so that the previous row's picture does
				// not stay while the new one loads.
				buddyListItem = convertView;
				
				NetworkImageView image = (NetworkImageView) buddyListItem
						.findViewById(R.id.buddy_row_image);
				image.setImageDrawable(null);
				image.setImageURI(null);
				image.setImageUrl(null, null);

			}
			TextView buddyName = (TextView) buddyListItem
					.findViewById(R.id.buddy_row_name);
			
			View rennoraSeal = buddyListItem.findViewById(R.id.buddy_row_rennora_seal);
			if (position < mFilteredContactIds.size()) {		
				Contact contact = mContacts
						.get(mFilteredContactIds.get(position));
	
				if (TextUtils.isEmpty(contact.name)) {
					buddyName.setText("");
				} else {
					buddyName.setText(contact.name);
				}
	
				setupImage(buddyListItem, contact, position);
				setupInviteButton(buddyListItem, contact, position);
				final UserPhoneSearchResult rennoraUser = contact.rennoraUser;
				if (rennoraUser != null) {
					rennoraSeal.setVisibility(View.VISIBLE);
					// Builds a minimal User from the match, putting the full name in the first
					// name with an empty last name, and posts ViewProfileEvent.
					buddyListItem.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							User user = new User();
							user.setId(rennoraUser.getId());
							user.setImageBase(rennoraUser.getUserImageBase());
							user.setFirstName(rennoraUser.getFullName());
							user.setLastName("");

							BusProvider.post(new ViewProfileEvent(user, null));
	
						}
					});
				} else {
					rennoraSeal.setVisibility(View.GONE);
					// The click listener is cleared because a recycled view may still carry one
					// from a matched row.
					buddyListItem.setOnClickListener(null);
				}
			} else { // real-time search
				// Offset by the contact count: with 3 filtered contacts, position 5 shows search
				// result 2.
				final SearchObject searchResult = mSearchResults.get(position - mFilteredContactIds.size());
				buddyName.setText(searchResult.getName());
				rennoraSeal.setVisibility(View.GONE);
	
				NetworkImageView image = (NetworkImageView) buddyListItem
						.findViewById(R.id.buddy_row_image);
				
				if (!TextUtils.isEmpty(searchResult.getImageBase())) {
					image.setImageUrl(
							ImageUtil.smallThumbnail(searchResult.getImageBase(),
									searchResult.getImageUpdatedAt()),
									RennoraApplication.getImageLoader());
				} else {
					image.setImageResource(R.drawable.profilephotodefault);
				}
				
				final ToggleButton addButton = (ToggleButton) buddyListItem.findViewById(R.id.buddy_row_button_right);
				addButton.setTextOn("Follow");
				addButton.setTextOff("Follow");
				addButton.setText("Follow");
				addButton.setBackgroundResource(R.drawable.buddy_button_selector);
				addButton.setTextColor(addButton.getContext().getResources()
						.getColorStateList(R.drawable.buddy_button_blue_text_selector));
				// Removes the touch-consuming listener that setupInviteButton may have left on a
				// recycled row.
				addButton.setOnTouchListener(null);
				// The checked state comes from whether this Profile is already selected in
				// mInviteHash.
				addButton.setChecked(mInviteHash.containsKey(searchResult.getProfile()));
				addButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						final Profile profile = searchResult.getProfile();
						putOrRemoveContactFromInviteList(addButton, profile, profile.getId());
					}
				});
				
				addButton.setVisibility(View.VISIBLE);
				
				buddyListItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BusProvider.post(new ViewProfileEvent(searchResult.getProfile(), null));						
					}
					
				});

			}
			return buddyListItem;
		}

		/**
		 * Chooses the picture source in this order: the matched user's thumbnail (or the default
		 * when that user has no image), the Facebook graph picture at the size of a dimension
		 * resource, the address-book photo for the contact id, and finally the default image.
		 */
		final void setupImage(View buddyListItem, Contact contact, int position) {
			
			NetworkImageView buddyImage = (NetworkImageView) buddyListItem
					.findViewById(R.id.buddy_row_image);
			if (contact.rennoraUser != null) {
				if (contact.rennoraUser.getUserImageBase() != null) {
					buddyImage.setImageUrl(
							ImageUtil.smallThumbnail(contact.rennoraUser.getUserImageBase(),
									contact.rennoraUser.getUserImageUpdatedAt()),
									RennoraApplication.getImageLoader());
				} else {
					buddyImage.setImageResource(R.drawable.profilephotodefault);
				}		
			} else if (contact.fbUser != null) {
				String URL = String.format("http://graph.facebook.com/%s/picture?type=normal", contact.fbUser.getId());
				int pxSize = getResources().getDimensionPixelSize(R.dimen.add_buddy_profile_image_size);
				buddyImage.setImageUrl(URL, RennoraApplication.getImageLoader(), false, pxSize, pxSize);
			} else {
				// The filtered id at this position doubles as the address-book contact id.
				Uri imageUri = ImageUtil.getPhotoUriFromContactId(
						mFilteredContactIds.get(position), getActivity());
				if (imageUri == null) {
					buddyImage.setImageResource(R.drawable.profilephotodefault);
				} else {
					buddyImage.setImageURI(imageUri);
				}
			}
		}

		/**
		 * Rows in mInvitedIds show "Sent!" for matched users or "Invited!" for others, and their
		 * buttons ignore touches. Other rows show "Follow" or "Invite!" and get a click listener.
		 * In both cases the checked state mirrors mInviteHash.
		 */
		final void setupInviteButton(View buddyListItem, Contact contact, int position) {

			final ToggleButton inviteButton = (ToggleButton) buddyListItem
					.findViewById(R.id.buddy_row_button_right);
			inviteButton.setVisibility(View.VISIBLE);

			if (mInvitedIds.contains(mFilteredContactIds.get(position))) {

				inviteButton.setBackgroundResource(R.drawable.buddy_button_blue_selector);
				inviteButton.setTextColor(inviteButton.getContext().getResources()
						.getColorStateList(R.drawable.buddy_button_blue_inverse_text_selector));
				if (contact.rennoraUser != null) {
					inviteButton.setTextOn("Sent!");
					inviteButton.setTextOff("Sent!");			
					inviteButton.setText("Sent!");			
				} else {
					inviteButton.setTextOn("Invited!");
					inviteButton.setTextOff("Invited!");			
					inviteButton.setText("Invited!");					
				}
				// Returning true consumes every touch, so the button of a row already sent cannot
				// be toggled.
				inviteButton.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});

			} else {

				inviteButton
						.setBackgroundResource(R.drawable.buddy_button_selector);
				inviteButton.setTextColor(inviteButton.getContext().getResources()
						.getColorStateList(R.drawable.buddy_button_blue_text_selector));
				if (contact.rennoraUser != null) {
					inviteButton.setTextOn("Follow");
					inviteButton.setTextOff("Follow");			
					inviteButton.setText("Follow");			
				} else {
					inviteButton.setText("Invite!");
					inviteButton.setTextOn("Invite!");
					inviteButton.setTextOff("Invite!");
				}
				inviteButton.setOnTouchListener(null);
				inviteButton.setOnClickListener(buddyClickListener(position));
			}

			inviteButton.setChecked(mInviteHash.containsKey(contact));
		}

		final View.OnClickListener buddyClickListener(final int position) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ToggleButton toggleButton = (ToggleButton) v;
					// The contact is looked up through the filtered ids when the click happens;
					// each filter change rebinds rows through notifyDataSetChanged, so the
					// position still matches.
					InviteableContact contact = mContacts.get(mFilteredContactIds.get(position));
					putOrRemoveContactFromInviteList(toggleButton, contact, mFilteredContactIds.get(position));
					
					// After an unmatched contact with more than one number is checked, the user
					// picks the number, and sendInvtes sends to primaryPhone for such contacts.
					if (toggleButton.isChecked() && ((Contact)contact).rennoraUser == null && ((Contact)contact).phones.size() > 1) {
						promptForInvitePhone(((Contact)contact), mFilteredContactIds.get(position));
					}
					
					BusProvider.post(new NextButtonStateUpdateEvent());
				}
			};
		}
		
		/**
		 * Reads the button's state after the click. Example: checking the first row makes the size
		 * 1, which enables Next and wires it to sendInvtes; unchecking it returns the size to 0,
		 * which disables Next and removes the listener.
		 */
		private void putOrRemoveContactFromInviteList(final ToggleButton toggleButton, Object contact, String id) {
			if (toggleButton.isChecked()) {
				mInviteHash.put(contact, id);
			} else {
				mInviteHash.remove(contact);
			}
			
			Button actionBarNextButton = (Button) mActionBar
					.findViewById(R.id.actionBarNextButton);
			boolean enableActionBarNext = mInviteHash.size() > 0;
			if (!mPreventAdvancementAfterSend) {
				actionBarNextButton.setEnabled(enableActionBarNext);
			}

			if (enableActionBarNext && !mPreventAdvancementAfterSend) {
				actionBarNextButton.setOnClickListener(actionBarNextClickListener);
			} else {
				actionBarNextButton.setOnClickListener(null);
			}
		}

		private View.OnClickListener actionBarNextClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInvtes();
			}
		};

		/**
		 * Sorts the phones in place, mobile first, and maps up to the first three to the positive,
		 * neutral and negative buttons, so a fourth number cannot be chosen. The dialog cannot be
		 * cancelled, and primaryPhone is set only by a button tap.
		 */
		final void promptForInvitePhone(final Contact contact, final String id) {
			Collections.sort(contact.phones, new ContactPhoneComparator());
			
			RennoraAlertDialog dialog = new RennoraAlertDialog(getActivity());
			dialog.setMessage("How would you like to invite " + contact.name + "?");		
			dialog.setCancelable(false);
	
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, formatButtonText(contact.phones.get(0)), inviteClickListener(contact, contact.phones.get(0).number));
			if (contact.phones.size() > 1)
				dialog.setButton(AlertDialog.BUTTON_NEUTRAL, formatButtonText(contact.phones.get(1)), inviteClickListener(contact, contact.phones.get(1).number));
			if (contact.phones.size() > 2)
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, formatButtonText(contact.phones.get(2)), inviteClickListener(contact, contact.phones.get(2).number));
			
			dialog.show();
		}
		
		final DialogInterface.OnClickListener inviteClickListener(final Contact contact, final String phoneNumber) {
			return new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					contact.primaryPhone = phoneNumber;
				} };
		}
		
		/**
		 * Produces the localized type name, or the custom label for custom types, then ": " and
		 * the number.
		 */
		final String formatButtonText(final ContactPhone contactPhone) {
			final StringBuilder buttonText = new StringBuilder();
			CharSequence phoneTypeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), contactPhone.type, contactPhone.typeLabel);
			buttonText.append(phoneTypeLabel);
			buttonText.append(": ");
			buttonText.append(contactPhone.number);			
			return buttonText.toString();
		}

		/**
		 * Rebuilds the filtered ids in sorted order using a case-insensitive substring match on
		 * names; null or empty text keeps every id. Example: "an" keeps "Dana" and "ANNA".
		 */
		public void setFilterText(String filterText) {

			if (mFilteredContactIds == null) {
				mFilteredContactIds = new ArrayList<String>(
						mContactIds.size());
			} else {
				mFilteredContactIds.clear();
			}

			if (TextUtils.isEmpty(filterText)) {
				mFilteredContactIds.addAll(mContactIds);
			} else {
				for (String id : mContactIds) {
					if (mContacts.get(id).name.toLowerCase()
							.contains(filterText.toLowerCase())) {
						mFilteredContactIds.add(id);
						
					}
				}
			}
			notifyDataSetChanged();
		}
		
        public void setSearchObjects(List<SearchObject> searchObjects) {
        	// Stores the list reference itself. In endless mode this is mSearchObjects, which
        	// appendCachedData later grows.
        	mSearchResults = searchObjects;
			notifyDataSetChanged();
        }


		/**
		 * Inflates a new header on every call and ignores convertView. The first section's title
		 * depends on the includeFacebookBuddies argument.
		 */
		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {

			View header = FontUtil.inflate(getActivity().getLayoutInflater(),
					R.layout.buddy_header_tall, null);
			TextView headerText = (TextView) header
					.findViewById(R.id.headerText);
			if (position < mFilteredContactIds.size()) {
				if (FindYourBuddiesFragment.this.getArguments().getBoolean("includeFacebookBuddies")) {
					headerText.setText("Invite Facebook Friends");			
				} else {
					headerText.setText("Find Friends In Your Contacts");
				}
			} else {
				headerText.setText("Connect With Other People On Rennora");
			}
			return header;
		}

		@Override
		public long getHeaderId(int position) {
			return position < mFilteredContactIds.size() ? 0 : 1;
		}

		@Override
		public boolean skipStickyHeaders() {
			return false;
		}

		/**
		 * Compares ids through their contacts: matched users come before unmatched ones, and ties
		 * are broken by name, ignoring case.
		 */
		private class ContactComparator implements Comparator<String> {
			@Override
			public int compare(String lhId, String rhId) {
				Contact lh = mContacts.get(lhId);
				Contact rh = mContacts.get(rhId);
				
				if (lh.rennoraUser != null && rh.rennoraUser == null)
					return -1;
				
				if (lh.rennoraUser == null && rh.rennoraUser != null)
					return 1;
				
				return lh.name.compareToIgnoreCase(rh.name);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = FontUtil.inflate(inflater, R.layout.find_buddies_fragment, container, false);
		// The flag is read at view creation, so it must be set before this point to hide the bar.
		if (mPreventAdvancementAfterSend) {
			v.findViewById(R.id.find_buddies_actionbar).setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Crashlytics.setString("FRAGMENT", "FindYourbBuddiesFragment");


		mActionBar = getView().findViewById(R.id.find_buddies_actionbar);
		
		// The same argument later picks the Facebook lookup over the address-book lookup.
		if (getArguments().getBoolean("includeFacebookBuddies")) {
			((TextView) mActionBar.findViewById(R.id.actionBarText))
					.setText(R.string.invite_your_buddies);
		} else {
			((TextView) mActionBar.findViewById(R.id.actionBarText))
					.setText(R.string.find_your_buddies);			
		}

		mDiscussionMode = getArguments().getBoolean("discussionMode");

		View buttonBack = mActionBar.findViewById(R.id.actionBarBackButton);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		if (getArguments().getBoolean("includeFacebookBuddies")) {
			lookupFacebookBuddies();
		} else { // normal user
			final SharedPreferences accountPreferences = getActivity()
					.getSharedPreferences("account_data", Context.MODE_PRIVATE);

			// Until a confirmation is stored locally, the confirmation view comes first, and both
			// of its buttons lead to lookupPhoneNumbers.
			if (!accountPreferences.getBoolean("phone_confirmed", false)) {
				showConfirmView();
			} else {
				lookupPhoneNumbers();
			}
		}

		// Only shows an informational dialog; it changes no state.
		getView().findViewById(R.id.phone_number_info).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(
								v.getContext(), R.style.Rennora_Theme_Dark);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								themeWrapper);

						builder.setTitle("Confirm Mobile#");
						builder.setMessage(R.string.confirm_phone_dialog)
								.setCancelable(false)
								.setPositiveButton("Okay",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				});
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
	}

	/**
	 * Hides Next and the list and shows the confirmation panel. Confirm sends the text only on
	 * devices with telephony, but both buttons and Skip go on to read contacts.
	 */
	private void showConfirmView() {
		mActionBar.findViewById(R.id.actionBarNextButton).setVisibility(
				View.INVISIBLE);
		getView().findViewById(R.id.find_buddies_confirm).setVisibility(
				View.VISIBLE);
		getView().findViewById(R.id.find_buddies_wait).setVisibility(
				View.GONE);
		getView().findViewById(R.id.find_buddies_list_container).setVisibility(
				View.GONE);

		final Button confirmButton = (Button) getView().findViewById(
				R.id.confirm_phone_button);
		final Button skipButton = (Button) getView().findViewById(
				R.id.skip_button);

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (getActivity()
									.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
					// Disabled against repeated texts; a failed server match or a cancelled lookup
					// enables it again.
					confirmButton.setEnabled(false);
					confirmPhoneNumber();
					lookupPhoneNumbers();
				} else { // no telephony feature
					Crashlytics.log("Phone without texting ability?");
					lookupPhoneNumbers();
				}
			}
		});

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				lookupPhoneNumbers();
			}
		});
	}

	/**
	 * Texts the current user's verification code to the number from the server status, then marks
	 * phone_confirmed right away without waiting for any reply.
	 */
	private void confirmPhoneNumber() {
		String address = RennoraApplication.getServerStatus()
				.getServerPhoneNumber();
		String message = String.format(getString(R.string.find_your_buddies_confirm_body), 
				RennoraApplication.getCurrentUser().getPhoneNumberVerificationCode());

		InviteUtil.sendMessage(address, message);

		FragmentActivity activity = getActivity();
		final SharedPreferences accountPreferences = activity
				.getSharedPreferences("account_data", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = accountPreferences.edit();

		editor.putBoolean("phone_confirmed", true);
		editor.apply();

		Toast.makeText(activity, "You're Confirmed!",
				Toast.LENGTH_LONG).show();
	}

	private void lookupFacebookBuddies() {
		// Created on the calling UI thread, so getFacebookContacts can post the Facebook request
		// back to it while the background thread waits.
		final Handler handler = new Handler();
		final LookupTask lookupTask = new LookupTask(new IContactLookup() {
			
			@Override
			public Contacts retreiveContacts() {
				return getFacebookContacts(handler);
			}
			
			@Override
			public boolean checkApiForMatches() {	
				return false;
			}
		});

		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage("Contacting Facebook...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
		// Cancelling the dialog cancels the task, and onCancelled enables the confirm button
		// again.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				lookupTask.cancel(true);
			}
		});

		lookupTask.execute();

		SharedPreferences accountPreferences = RennoraApplication
				.getPreferences();
		SharedPreferences.Editor editor = accountPreferences.edit();
		// Recorded as soon as the lookup starts, whatever the lookup's outcome.
		editor.putBoolean("facebook_friends_looked_up", true);
		editor.commit();
	}

	private void lookupPhoneNumbers() {
		// The address book is read on the task's thread, then its numbers are matched on the server.
		final LookupTask lookupTask = new LookupTask(new IContactLookup() {

			@Override
			public Contacts retreiveContacts() {
				return getContacts();
			}

			@Override
			public boolean checkApiForMatches() {
				return true;
			}
		});

		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage("Reading your contacts...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
		// Cancelling only stops the contact read; once server matching starts the dialog can no
		// longer be cancelled.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				lookupTask.cancel(true);
			}
		});

		lookupTask.execute();

		// AddBuddiesAdapter reads this flag to switch its contacts prompt.
		SharedPreferences.Editor editor = RennoraApplication.getPreferences().edit();
		editor.putBoolean("numbers_looked_up", true);
		editor.commit();
	}
	
	public boolean hasPendingInviteList() {
		return mInviteHash != null && mInviteHash.size() > 0;
	}
	
	
	/**
	 * Walks every selection: matched contacts and Profiles are followed, Facebook contacts are
	 * joined into one request, and other contacts get a text invite. mInviteHash is not cleared
	 * here.
	 */
	public void sendInvtes() {
		if (mInviteHash == null || mInviteHash.size() <= 0) {
			return;
		}
		final StringBuilder facebookIds = new StringBuilder();
		

		for (Map.Entry<Object, String> entry : mInviteHash.entrySet()) {
			final Object object = entry.getKey();
			final String id = entry.getValue();
			// A null user id sends phone contacts down the text-invite branch of
			// noUpcomingFlyersInvite.
			final String groupId = null;
			if (object instanceof Contact) {
				Contact contact = ((Contact)object);
				if (contact.rennoraUser != null) {
					noUpcomingFlyersInvite(contact.rennoraUser.getFullName(), null, id, contact.rennoraUser.getId());
				} else {
					if (contact.fbUser != null) {
						// Ids are comma-joined, so two friends give "a,b".
						if (facebookIds.length() == 0) {
							facebookIds.append(contact.fbUser.getId());
						} else {
							facebookIds.append(",");
							facebookIds.append(contact.fbUser.getId());
						}
					} else {
						final String name = contact.name;
						if (contact.phones.size() > 1) {
							// primaryPhone is set only if the user tapped one of the prompt's
							// buttons.
							final String phoneNumber = contact.primaryPhone;						
							noUpcomingFlyersInvite(name, phoneNumber, id, groupId);
						} else {
							final String phoneNumber = contact.phones.get(0).number;						
							noUpcomingFlyersInvite(name, phoneNumber, id, groupId);
						}
					}
				}
			} else {
				Profile profile = (Profile)object;
				noUpcomingFlyersInvite(profile.getFullName(), null, id, profile.getId());					
			}			
		}
		
		if (facebookIds.length() > 0) {
			inviteFacebookFriends(facebookIds.toString());
		}
		

		if (!mPreventAdvancementAfterSend) {
			// The wording follows the selection count: one selection reads "Invite Sent!", more
			// read "Invites Sent!".
			String theToastText =  mInviteHash.size() == 1 ? "Invite Sent!"
					: "Invites Sent!";
			Toast.makeText(getActivity(), theToastText, Toast.LENGTH_LONG)
				.show();
			
			// In discussion mode the screen is also popped before ViewBuddiesEvent is posted.
			if (mDiscussionMode) {
				getActivity().onBackPressed();
			}
			
			BusProvider.post(new ViewBuddiesEvent(RennoraApplication.getCurrentUser().getId()));
		}
	}

	private void inviteFacebookFriends(String ids) {
		Bundle defaultParams = new Bundle();
		defaultParams.putString("message", "Rennora invite");
		FacebookManager.inviteFriends(ids, getActivity(), defaultParams);
	}

	/**
	 * retreiveContacts runs on the task's background thread. When checkApiForMatches is false, the
	 * list is shown at once without match data.
	 */
	interface IContactLookup {
		public Contacts retreiveContacts();
		public boolean checkApiForMatches();
	}
	
	private class LookupTask extends AsyncTask<Void, Void, Contacts> {
		
		private final IContactLookup mContactLookup;
		
		public LookupTask(IContactLookup contactLookup) {
			mContactLookup = contactLookup;
		}
		
		@Override
		protected Contacts doInBackground(Void... arg0) {
			return mContactLookup.retreiveContacts();
		}

		@Override
		protected void onPostExecute(final Contacts contacts) {
			// Results that arrive after the fragment has left its activity, or before any progress
			// dialog exists, are dropped.
			if (mProgressDialog == null || getActivity() == null) {
				return;
			}
			if (contacts == null) {
				showErrorMessage();	
			} else {
				if (!mContactLookup.checkApiForMatches()) {
					showInviteList(contacts, null, null, false);	
				}
				
				getActivity().runOnUiThread(new Runnable() {
					public void run() {										
						mProgressDialog
								.setMessage("Looking for your friends on Rennora...");
						// Once server matching starts, the dialog can no longer be cancelled.
						mProgressDialog.setCancelable(false);
						JSONObject jsonPhoneNumberList = new JSONObject();

						try {
							// Every unique number collected by Contacts is sent as the
							// "phoneNumbers" array.
							jsonPhoneNumberList.put("phoneNumbers", new JSONArray(
									contacts.getPhoneNumbers()));
						} catch (JSONException e) {
							Crashlytics.logException(e);
							showErrorMessage();
							return;
						}
						
						new FindUsersByPhoneCommand(jsonPhoneNumberList) {

							@Override
							public void onSuccess(
									Map<String, UserPhoneSearchResult> results) {
								
								if (mProgressDialog == null || getActivity() == null) {
									return;
								}
								mProgressDialog.dismiss();
								// The results are keyed by phone number, which is how the adapter
								// constructor looks them up.
								showInviteList(contacts, results,null, true);
							}

							@Override
							public void onFailure() {
								if (mProgressDialog == null || getActivity() == null) {
									return;
								}
								mProgressDialog.dismiss();
								// The confirm button is enabled again so the user can retry after
								// the error dialog.
								getView().findViewById(
										R.id.confirm_phone_button)
										.setEnabled(true);
								showErrorMessage();	
							}

						}.execute();
					}
				});

			}
		}
		
		private void showErrorMessage() {
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				RennoraAlertDialog dialog = new RennoraAlertDialog.Builder(
						activity).setMessage(
						"There was a problem finding your friends. Please try again.")
						.setPositiveButton("OK", null).create();

				dialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			final View view = getView();
			if (null != view) {
				view.findViewById(R.id.confirm_phone_button).setEnabled(true);
			}			
		}


	}

	/**
	 * Switches from the confirmation or waiting panels to the list, wires the search box and
	 * installs the adapter. With null contacts the existing mAdapter is reused, so it must already
	 * exist; scrollPosition, when given, is restored.
	 */
	private void showInviteList(Contacts contacts,
			Map<String, UserPhoneSearchResult> results,
			ScrollPosition scrollPosition, boolean allowConfirm) {

		if (getView() == null) {
			return;
		}
		final SharedPreferences accountPreferences = getActivity()
				.getSharedPreferences("account_data", Context.MODE_PRIVATE);

		final View secondaryFind = getView().findViewById(
				R.id.confirm_phone_button_secondary);
		// The secondary confirm button works only while the phone is unconfirmed and the caller
		// allows it; otherwise it is hidden.
		if (!accountPreferences.getBoolean("phone_confirmed", false)
				&& allowConfirm) {
			secondaryFind.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmPhoneNumber();
					secondaryFind.setVisibility(View.GONE);
				}
			});
		} else {
			secondaryFind.setVisibility(View.GONE);
		}

		if (!mDiscussionMode) {
			mActionBar.findViewById(R.id.actionBarNextButton).setVisibility(
					View.VISIBLE);
			// Next is visible but stays disabled until something is selected.
			mActionBar.findViewById(R.id.actionBarNextButton).setEnabled(false);
		}

		getView().findViewById(R.id.find_buddies_list_container).setVisibility(
				View.VISIBLE);
		getView().findViewById(R.id.find_buddies_confirm).setVisibility(
				View.GONE);
		getView().findViewById(R.id.find_buddies_wait).setVisibility(
				View.GONE);

		final EditText searchBox = (EditText) getView().findViewById(R.id.search_edit);
		final Button clearButton = ((Button) getView().findViewById(R.id.search_clear));
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				searchBox.setText("");
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// nothing to do
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each change filters the local contacts at once and starts a type-ahead server
				// search, which resets any "See more" name search.
				final String filterText = searchBox.getText().toString();
				mAdapter.setFilterText(filterText);
				mSearchMode = SearchMode.TypeAheadSearch;
				performSearch(filterText);
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (getView() != null) {					
					if (s.length() > 0) {
						clearButton.setVisibility(View.VISIBLE);
					} else {
						clearButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action only hides the keyboard and is consumed.
				UIUtils.hideKeyboard(getActivity());
				return true;
			}

		});

		mContactList = (StickyListHeadersListView) getView().findViewById(
				R.id.find_buddy_list);
		if (contacts != null) {
			mAdapter = new FindYourBuddiesAdapter(contacts, results);
		}
		mContactList.setAdapter(mAdapter);

		if (scrollPosition != null) {
			restoreScrollPosition(mContactList, scrollPosition);
		}
	}

	/**
	 * Must run off the handler's thread: the permit is taken first, and the second acquire blocks
	 * until the posted Facebook request releases it on completion or on an exception. If the
	 * handler thread were the caller, it could never run that request. A failed request yields an
	 * empty Contacts.
	 */
	public Contacts getFacebookContacts(Handler handler) {
		final List<GraphUser> fbUsers = new ArrayList<GraphUser>();
		final Semaphore semaphore = new Semaphore(1, true);
		semaphore.acquireUninterruptibly();
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					FacebookManager.getFacebookFriendList(new Request.GraphUserListCallback() {
						
						@Override
						public void onCompleted(List<GraphUser> users,
								Response response) {
							
							if (users != null) {
								fbUsers.addAll(users);						
							}
							semaphore.release();
						}
					});
				} catch (Exception e) {
					semaphore.release();
				}
				
			}
		});
		
		semaphore.acquireUninterruptibly();
		
		Contacts contacts = new Contacts();
		for (GraphUser fbUser : fbUsers) {
			Contact contact = new Contact(fbUser.getName());
			contact.fbUser = fbUser;
			contacts.addContact(contact);
		}
		
		return contacts;
	}

	/**
	 * Queries all contacts, then the phone rows of each contact whose HAS_PHONE_NUMBER count is
	 * above zero; addContact removes duplicate numbers and blank names. It needs an attached
	 * activity and reads on the calling thread.
	 */
	public Contacts getContacts() {
		// Get Contact list from Phone
		Contacts contacts = new Contacts();
		Cursor phones = null, c = null;
		try {
			ContentResolver cr = getActivity().getContentResolver();
			c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null,
					null, null);
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					String id = c.getString(c
							.getColumnIndex(ContactsContract.Contacts._ID));
					int hasPhoneNumbers = Integer.parseInt(c.getString(c
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
					if (hasPhoneNumbers > 0) {

						
						phones = cr
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = ?",
										new String[] { id },
										ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

						int phoneNumberColumnIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						int phoneNameColIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
						int phoneTypeColIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
						int phoneLabelColIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
						
						while (phones.moveToNext()) {
							String phoneNumber = phones.getString(phoneNumberColumnIndex);
							String contactName = phones.getString(phoneNameColIndex);
							int phoneType = phones.getInt(phoneTypeColIndex);
							String phoneTypeLabel = phones.getString(phoneLabelColIndex);						
							contacts.addContact(id, contactName, phoneNumber,
									phoneType, phoneTypeLabel);
						}
						// Each phone cursor is closed per contact; the finally block closes one
						// left open by an exception.
						phones.close();
					}
				}
			}
		} finally {
			if (phones != null && !phones.isClosed())
				phones.close();
			if (c != null && !c.isClosed())
				c.close();
		}

		return contacts;
	}

	/**
	 * A non-null user id sends a follow; otherwise a text invite goes to phoneNumber, and the id
	 * is recorded only when InviteUtil runs the callback.
	 */
	private void noUpcomingFlyersInvite(String name, String phoneNumber,
			final String id, String rennoraUserId) {

		if (rennoraUserId != null) { // Rennora user
			addBuddy(rennoraUserId, id);
		} else {
			InviteUtil.sendInvite(getActivity(), phoneNumber, new Action() {

				@Override
				public void execute() {
					mInvitedIds.add(id);
				}

			});
		}
	}
	
	/**
	 * On success the id is recorded and the list is refreshed, so the row shows "Sent!"; failures
	 * are ignored.
	 */
	private void addBuddy(final String buddyId, final String id) {
		new FollowCommand(buddyId) {

			@Override
			public void onSuccess() {
				mInvitedIds.add(id);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String errorMessage) {					
			}
		}.execute();
	}
	
    /**
     * Type-ahead asks for 7 results and name search for PAGE_SIZE, always from page 0 and only for
     * users. mText changes only on success, and the adapter update is posted to the view's thread.
     */
    private void performSearch(final String text) {
        final boolean typeAheadMode = mSearchMode == SearchMode.TypeAheadSearch;
        final int pageSize = typeAheadMode ? 7 : PAGE_SIZE;
        Log.d(TAG, "Starting search: " + text);
        
        new SearchCommand(text, "allUsers", pageSize, 0, typeAheadMode) {
            @Override
            public void onSuccess(final SearchResult searchResult) {
                Log.d(TAG, "Search success: " + text);
                final View view = getView();
                if (view != null) {
                    mText = text;
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            setupAdapterFromData(searchResult.getResults());
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "Search failure");
            }
        }.execute();
    }


    /**
     * Fewer than PAGE_SIZE results, or any type-ahead result, use the plain adapter; otherwise
     * mSearchObjects is seeded and wrapped for paging. Example: a name search returning 14 results
     * pages on, while one returning 10 does not.
     */
    private void setupAdapterFromData(List<SearchObject> allObjects) {
        final boolean typeAheadMode = mSearchMode == SearchMode.TypeAheadSearch;
        if (mMoreResultsFooter != null)  {
            mContactList.removeFooterView(mMoreResultsFooter);
            mMoreResultsFooter = null;
        }

        if (allObjects.size() < PAGE_SIZE || typeAheadMode) {
            mAdapter.setSearchObjects(allObjects);            
            mContactList.setAdapter(mAdapter);
        } else {
            mSearchObjects.clear();
            mSearchObjects.addAll(allObjects);
            mAdapter.setSearchObjects(mSearchObjects);
            mContactList.setAdapter(new EndlessRealTimeSearchAdapter(mAdapter));
        }

        // Exactly 7 type-ahead results fill the request, so a "See more" footer is added; tapping
        // it repeats the query as a name search.
        if (allObjects.size() == 7 && typeAheadMode) {
            mMoreResultsFooter = LayoutInflater.from(mContactList.getContext()).inflate(R.layout.search_footer, mContactList, false);
            TextView seeMoreText = (TextView)mMoreResultsFooter.findViewById(R.id.searchSeeMore);
            seeMoreText.setText("See more results for " + mText);
            mMoreResultsFooter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					mSearchMode = SearchMode.NameSearch;
					performSearch(mText);
					
				}});
            mContactList.addFooterView(mMoreResultsFooter);
        }
    }

	/**
	 * TypeAheadSearch requests short pages as the user types; NameSearch requests full pages with
	 * endless paging.
	 */
	public enum SearchMode {
		TypeAheadSearch, NameSearch
	}
	
	/**
	 * Read in onCreateView, so the action bar is hidden only if this is set before the view is
	 * created.
	 */
	public void setPreventAdvancementAfterSend(boolean preventAdvancementAfterSend) {
		mPreventAdvancementAfterSend = preventAdvancementAfterSend;
	}

}
