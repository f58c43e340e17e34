/*
 * Lets the user pick which of the current user's followers get a flyer, then either returns the
 * chosen ids to the caller or posts the flyer privately to them. onCreate reads the flyer, an
 * optional cached image and any preselected ids from the intent. It then builds a multiple-choice
 * list whose first row stands for all followers and checks the preselected rows. The follower id
 * list is shared by reference with the adapter, which sorts it by name, so each row position is
 * that sorted index plus one. The action bar's next button posts when an image was found and
 * otherwise returns the selection.
 */
package com.rennora.rennora;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.rennora.rennora.commands.CreateImageCommand;
import com.rennora.rennora.fragments.CreateFlyerFragment;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.views.RoundImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class PickFollowersActivity extends RennoraBaseActivity {
	public static final String BUNDLE_FLYER = "flyer";
	public static final String BUNDLE_IMAGE_ID = "bundle_image_id";
	/**
	 * Optional string list extra; when present it replaces the flyer's own invited followers as
	 * the starting selection.
	 */
	public static final String BUNDLE_INVITED_FOLLOWERS = "invited_followers";
	/**
	 * Custom result code sent when the flyer was posted here, as opposed to RESULT_OK, which
	 * carries a followerIds extra instead.
	 */
	public static final int RESULT_POSTED = 100;
	private ArrayList<String> mInvitedFollowers;

	/**
	 * Row n (n ≥ 1) shows follower n − 1 and row 0 is the select-all toggle; check state lives in
	 * the ListView, not in the adapter.
	 */
	private class FollowerAdapter extends BaseAdapter {
		final List<String> mFollowerIds;

		public FollowerAdapter(List<String> buddyIds) {
			mFollowerIds = buddyIds;
			// Sorts the passed list in place, so the caller's list takes the same order. Users
			// that can't be loaded or have no full name go first, and the rest compare ignoring
			// case, e.g. "bob", unnamed, "Alice" become unnamed, "Alice", "bob".
			Collections.sort(mFollowerIds, new Comparator<String>() {

				@Override
				public int compare(String lhs, String rhs) {
					User user1 = User.getUser(lhs);
					User user2 = User.getUser(rhs);
					if ((user1 == null || user1.getFullName() == null) && (user2 == null || user2.getFullName() == null))
						return 0;
					if (user1 == null || user1.getFullName() == null)
						return -1;
					if (user2 == null || user2.getFullName() == null)
						return 1;
					return user1.getFullName().compareToIgnoreCase(user2.getFullName());
				}
			});
		}

		@Override
		public int getCount() {
			return mFollowerIds.size() + 1; // +1 for the "All your followers" row
		}

		/**
		 * Rows have no item objects; selection is read by position from the ListView.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			FollowerRowHolder viewHolder;
			// check if it's recycled
			if (convertView == null) {
				// inflate a new one
				view = FontUtil.inflate(getLayoutInflater(), R.layout.spcw_share_follower_row, null);

				// prepare view holder
				viewHolder = new FollowerRowHolder();
				viewHolder.image = (RoundImageView) view.findViewById(R.id.spcw_share_row_image);
				viewHolder.name = (TextView) view.findViewById(R.id.spcw_share_row_name);
				viewHolder.checkbox = (CheckBox) view.findViewById(R.id.spcw_share_row_checkbox);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (FollowerRowHolder) view.getTag();
			}
			// Each branch sets the text, image and click listener again, because a recycled view
			// still holds what its previous position set.
			if (position == 0) {
				viewHolder.name.setText("All your followers");
				viewHolder.image.setImageDrawable(getApplicationContext().getResources()
						.getDrawable(R.drawable.avatar_rennora));
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Row 0 unchecked: check rows 0 through size inclusive, which is all size
						// + 1 rows; otherwise clearChoices unchecks everything, row 0 included.
						if (!mFollowerList.getCheckedItemPositions().get(0)) {
							for (int i = 0; i <= mFollowerIds.size(); i++)
								mFollowerList.setItemChecked(i, true);
						} else {
							mFollowerList.clearChoices();
						}
						// Rebinds the visible rows after the check states change.
						notifyDataSetChanged();
					}
				});
				view.setFocusable(true);
				view.setClickable(true);
			} else {

				// load image
				User user = User.getUser(mFollowerIds.get(position - 1));
				// A follower whose user can't be loaded gets a null image URL and a null name,
				// which clears what a recycled view showed.
				if (user != null) {
					viewHolder.image.setImageUrl(ImageUtil.smallThumbnail(user.getImageBase(), null),
							RennoraApplication.getImageLoader());
					viewHolder.name.setText(user.getFullName());
				} else {
					viewHolder.image.setImageUrl(null, RennoraApplication.getImageLoader());
					viewHolder.name.setText(null);
				}

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the captured position. Clicking a checked follower unchecks it and
						// also row 0, since not all followers are selected any more; checking the
						// last unchecked follower does not check row 0.
						if (!mFollowerList.getCheckedItemPositions().get(position)) {
							mFollowerList.setItemChecked(position, true);
						} else {
							mFollowerList.setItemChecked(position, false);
							mFollowerList.setItemChecked(0, false);
						}
						notifyDataSetChanged();
					}
				});
				view.setFocusable(true);
				view.setClickable(true);
			}

			return view;
		}

	}

	/**
	 * Keeps the row's child views in the view tag so recycled rows skip findViewById.
	 */
	private class FollowerRowHolder {
		public CheckBox checkbox;
		public RoundImageView image;
		public TextView name;
	}

	private View mActionBar;
	private Flyer mFlyer;

	/**
	 * Same list object the adapter sorts, so after the adapter is built its index i is row i + 1.
	 */
	private ArrayList<String> mFollowerIds;
	private ListView mFollowerList;
	private Bitmap mImage;
	private String mImageId;
	/**
	 * True when an image was found; chooses posting over returning the selection.
	 */
	private boolean mShouldPost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BusProvider.register(this);

		// The flyer extra must be present, because mFlyer is dereferenced below without a null
		// check.
		mFlyer = getFlyer();
		// getImage runs while mImage is still null, so it looks up the intent's image id in the
		// image cache; a cache miss leaves the activity in return-selection mode.
		mImage = getImage();

		mInvitedFollowers = getIntent().getStringArrayListExtra(BUNDLE_INVITED_FOLLOWERS);
		if (mInvitedFollowers == null)
			mInvitedFollowers = mFlyer.getInvitedFollowers();

		setContentView(FontUtil.inflate(getLayoutInflater(), R.layout.pick_followers_activity, null));

		mActionBar = findViewById(R.id.rennora_actionbar);
		mFollowerIds = RennoraApplication.getCurrentUser().getFollowerIds();
		mFollowerList = (ListView) findViewById(R.id.spcw_share_follower_list);
		mFollowerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mFollowerList.setItemsCanFocus(false);
		mFollowerList.setAdapter(new FollowerAdapter(mFollowerIds));
		// Must come after setAdapter, since the adapter constructor sorts mFollowerIds; the + 1
		// skips the select-all row, which stays unchecked even if every follower was invited.
		for (int i = 0; i < mFollowerIds.size(); i++) {
			if (mInvitedFollowers.contains(mFollowerIds.get(i)))
				mFollowerList.setItemChecked(i + 1, true);
		}
		mShouldPost = mImage != null;

		// When posting, the flyer's own id wins over the intent image id that getImage stored.
		if (mShouldPost) {
			mImageId = mFlyer.getId();
			if (mImageId == null)
				mImageId = getImageId();
		}
		setupActionbar();

		// A flyer without an id is marked unsaved and a CreateImageCommand is run; its success
		// callback fills in the image base and id on this same flyer object.
		if (mFlyer.getId() == null) {
			mFlyer.setSaved(false);
			new CreateImageCommand("flyer") {

				@Override
				public void onSuccess(String imageBase, String flyerId) {
					mFlyer.setImageBase(imageBase);
					mFlyer.setId(flyerId);
				}

			}.execute();
		}
	}

	private void setupActionbar() {
		mActionBar.findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});
		((TextView) mActionBar.findViewById(R.id.actionBarText)).setText("Share With...");
		Button nextButton = ((Button) mActionBar.findViewById(R.id.actionBarNextButton));
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posting path: RESULT_POSTED is set and the activity finishes after a fixed 3000
				// ms delay, not when postFlyer reports back.
				if (mShouldPost) {
					showProgress();
					postFlyer();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_POSTED);
							finish();
						}
					}, 3000);
				} else {
					// Return path: the caller gets the checked ids under the key "followerIds"
					// with RESULT_OK.
					Intent result = new Intent();
					result.putExtra("followerIds", getSelectedFollowerIds());
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
		if (mShouldPost)
			nextButton.setText(R.string.post);
		else
			nextButton.setText(R.string.done);
	}

	@Override
	public void onBackPressed() {
		// Set before super so the cancel code is in place when the default handling finishes the
		// activity.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	protected String getImageId() {
		return getIntent().getStringExtra(BUNDLE_IMAGE_ID);
	}

	protected Bitmap getImage() {

		// Reads the intent image id only while no bitmap is held; a cache miss returns null
		// without setting mImage, though mImageId is already recorded.
		if (mImage == null) {
			String imageId = getIntent().getStringExtra(BUNDLE_IMAGE_ID);
			if (imageId != null) {
				mImageId = imageId;

				CacheableBitmapDrawable wrapper = RennoraApplication.getImageCache().get(mImageId);
				if (wrapper == null)
					return null;
				mImage = wrapper.getBitmap();
			}
		}

		return mImage;
	}

	protected Flyer getFlyer() {
		return (Flyer) getIntent().getParcelableExtra(BUNDLE_FLYER);
	}

	/**
	 * Walks the followers in sorted order and reads row i + 1 for follower i, so row 0's own state
	 * never adds ids; an empty follower list gives an empty list.
	 */
	private ArrayList<String> getSelectedFollowerIds() {
		ArrayList<String> followerIds = new ArrayList<String>();
		SparseBooleanArray positions = mFollowerList.getCheckedItemPositions();
		for (int i = 0; i < mFollowerIds.size(); i++) {
			if (positions.get(i + 1))
				followerIds.add(mFollowerIds.get(i));
		}
		return followerIds;
	}

	/**
	 * Stores the selection on the flyer and marks it non-public before handing the flyer and
	 * bitmap to CreateFlyerFragment.postFlyer.
	 */
	private void postFlyer() {
		mFlyer.setInvitedFollowers(getSelectedFollowerIds());
		mFlyer.setPublic(false);
		CreateFlyerFragment.postFlyer(this, mFlyer, mImage, null, false);
	}
}
