/*
 * Binds one day's flyers and the picks that follow them to rows of a sticky-header list, and holds
 * the helpers used around those rows. Each adapter callback starts from getItemViewType, which
 * maps a position to a flyer, pick, footer or no-flyers row using the sizes of the flyer and pick
 * lists. getItem, getView, getHeaderView and getHeaderId then switch on that type. The flyer list
 * is the caller's own list, and setNewData and handlePushNewPostEvent change it in place and end
 * in notifyDataSetChanged, so rows are rebuilt from the new sizes. Static helpers format relative
 * times, convert dp to pixels and open a flyer's discussion after fetching a page of its posts.
 */
package com.rennora.rennora.adapters;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.DiscussionV2Activity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.commands.GetPostsCommand;
import com.rennora.rennora.events.PushNewPostEvent;
import com.rennora.rennora.events.SetSelectedTabEvent;
import com.rennora.rennora.events.ViewProfileEvent;
import com.rennora.rennora.events.ViewSearchEvent;
import com.rennora.rennora.fragments.BaseFragment;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.RennoraPick;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.utils.Action1;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.ValidClickChecker;
import com.rennora.rennora.views.GifMovieView;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.RennoraPickView;
import com.rennora.rennora.views.TabBar;
import com.rennora.rennora.views.sticklistview.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * List adapter for one day's flyers, followed by picks, for a sticky-header list. Row layout:
 * positions 0..n-1 are flyers, then the picks, then the footer. With no flyers, a single "no
 * flyers" row is shown and picks and footer are dropped.
 */
public class FlyerAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

	/**
	 * Preference key read in getView; while it is false or absent, the tutorial overlay is shown
	 * on the first flyer row.
	 */
	public static final String HAS_SEEN_DAY_VIEW_TUTORIAL = "hasSeenDayViewTutorial";
	/**
	 * Held weakly; each use calls get() to reach the activity for inflating headers, loading
	 * drawables, creating views and posting work to the UI thread.
	 */
	private WeakReference<RennoraBaseActivity> mActivity;
	/**
	 * The caller's list, not a copy; setNewData and handlePushNewPostEvent change it in place, and
	 * its size fixes where the picks and the footer start.
	 */
	private final List<Flyer> mFlyers;
	private final List<RennoraPick> mPicks;
	/**
	 * Formatted as the weekday name for the day row and passed in ViewProfileEvent when a flyer's
	 * author is tapped.
	 */
	private final DateTime mCurrentDate;
	/**
	 * Run with the row's flyer when its menu button is tapped; it may be null, and the tap then
	 * does nothing.
	 */
	private final Action1<Flyer> mMoreButtonAction;
	/**
	 * Returned as the last row when there are flyers; a blank View is used when it is null.
	 */
	private final View mFooter;
	/**
	 * Chooses the no-flyers layout: true uses the plain layout, false the layout with a search
	 * button.
	 */
	private final boolean mSimpleFooter;

	/**
	 * Shared header id for every pick row, so the sticky list groups all picks under one picks
	 * header instead of one header per row.
	 */
	private static final int HEADER_ID_PICK = 1000;

	//********************************************************
	//****** Adapter View Type Control ***********************
	//********************************************************
	private static final int VIEW_TYPE_DAY_TITLE = 0;
	public static final int VIEW_TYPE_FLYER = 1;
	private static final int VIEW_TYPE_PICK = 2;
	private static final int VIEW_TYPE_NO_FLYERS = 3;
	private static final int VIEW_TYPE_FOOTER = 4;

	/**
	 * ListView needs each value returned by getItemViewType to be below this count, so it must
	 * stay one more than the largest type constant.
	 */
	private static final int VIEW_TYPE_COUNT = 5;

    public FlyerAdapter(BaseFragment fragment, List<Flyer> flyers, List<RennoraPick> picks, View footer, DateTime date, boolean simpleFooter, Action1<Flyer> moreButtonAction) {

		mActivity = new WeakReference<RennoraBaseActivity>((RennoraBaseActivity) fragment.getActivity());
		mFlyers = flyers;
		mPicks = picks;
		mFooter = footer;
		mCurrentDate = date;
		mSimpleFooter = simpleFooter;
		mMoreButtonAction = moreButtonAction;
	}

	@Override
	public boolean skipStickyHeaders() {
		return false;
	}

	//********************************************************
	//****** StickyListHeadersListView Header Control ********
	//********************************************************
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		// Flyer rows get no header, pick rows get the picks header, and the footer and no-flyers
		// rows get an empty layout; each call inflates a fresh view and convertView is not reused.
		View view;

		switch (getItemViewType(position)) {

			case VIEW_TYPE_PICK:

				view = FontUtil.inflate(mActivity.get().getLayoutInflater(), R.layout.rennora_picks_header, parent, false);
				break;
			case VIEW_TYPE_FLYER: {

				view = null;
				break;
			}
			default:
				view = FontUtil.inflate(mActivity.get().getLayoutInflater(), R.layout.empty, parent, false);
		}

		return view;
	}

	@Override
	public long getHeaderId(int position) {

		long headerId;

		// Picks all return 1000 so they share one header; every other row uses its own position,
		// which makes it its own header group.
		switch (getItemViewType(position)) {

			case VIEW_TYPE_PICK:
				headerId = HEADER_ID_PICK;
				break;
			default:
				headerId = position;
		}

		return headerId;
	}

	//********************************************************
	//****** Adapter Implementation **************************
	//********************************************************

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {

		// Flyer is the default, so every position below the flyer count stays a flyer row.
		int viewType = VIEW_TYPE_FLYER;

		// Position 0 with an empty flyer list is the only case that yields the no-flyers row.
		if (position == VIEW_TYPE_DAY_TITLE && mFlyers.size() == 0) {

			viewType = VIEW_TYPE_NO_FLYERS;
		}

		else if (position >= mFlyers.size()) {
			// Picks start after max(size, 1) rows. With 3 flyers and 2 picks, positions 3-4 are
			// picks and 5 is the footer.
			if (position < Math.max(mFlyers.size(), 1) + mPicks.size()) {
				viewType = VIEW_TYPE_PICK;
			}
			else if (position >= Math.max(mFlyers.size(), 1) + mPicks.size()) {

				viewType = VIEW_TYPE_FOOTER;
			}
		}

		return viewType;
	}

	@Override
	public int getCount() {
		// With 3 flyers and 2 picks this is 6, the last row being the footer. With no flyers it
		// is 1, and neither picks nor the footer are counted.
		int flyerCount = Math.max(mFlyers.size(), 1) + (mFlyers.size() > 0 ? mPicks.size() + 1 : 0);
		return flyerCount;
	}

	@Override
	public Object getItem(int position) {

		Object obj = null;

		// Flyer positions index mFlyers directly, while pick positions are shifted back by
		// max(size, 1): with 3 flyers, position 4 is pick 1. Footer and no-flyers rows have no
		// item and give null.
		switch (getItemViewType(position)) {
			case VIEW_TYPE_FLYER:
				if (position < mFlyers.size() && position >= 0) {
					obj = mFlyers.get(position);
				}
				break;
			case VIEW_TYPE_PICK:
				position = position - Math.max(mFlyers.size(), 1);
				if (position >= 0 && position < mPicks.size()) {
					obj = mPicks.get(position);
				}
				break;
			case VIEW_TYPE_DAY_TITLE:
			case VIEW_TYPE_FOOTER:
			case VIEW_TYPE_NO_FLYERS:
				break;
		}
		return obj;
	}

	/**
	 * Positions double as ids, so a row's id changes whenever rows before it are added or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;

		switch(getItemViewType(position)) {
			case VIEW_TYPE_DAY_TITLE:
				if (convertView == null) {
					view = FontUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.date_header, parent, false);
				} else {
					view = convertView;
				}

				final TextView textView = (TextView) view.findViewById(R.id.date_header);
				// The pattern EEEE gives the full weekday name of the adapter's date.
				textView.setText(mCurrentDate.toString("EEEE"));
				break;
			case VIEW_TYPE_FLYER: {

				// getItem gives null for an out-of-range flyer position, and the row is then null.
				final Flyer flyer = (Flyer) getItem(position);
				if (flyer == null) {
					view = null;
					break;
				}

				// Flyer rows are always inflated fresh and convertView is ignored, so each call
				// builds a new holder and new listeners.
				View v = FontUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.day_flyer, parent, false);

				final FlyerViewHolder holder = new FlyerViewHolder();

				holder.image = (NetworkImageView) v.findViewById(R.id.flyer_image);
				holder.gif = (GifMovieView) v.findViewById(R.id.flyer_gif);

				holder.title = (TextView) v.findViewById(R.id.flyer_title);
				holder.postCount = (TextView) v.findViewById(R.id.flyer_post_count);
				holder.location = (TextView) v.findViewById(R.id.flyer_location);

				holder.userImage = (NetworkImageView) v.findViewById(R.id.flyer_user_image);
				holder.userName = (TextView) v.findViewById(R.id.flyer_user_name);

				holder.menuButton = v.findViewById(R.id.flyer_menu);
				holder.nameContainer = v.findViewById(R.id.flyer_name_container);


				holder.tutorial = v.findViewById(R.id.day_view_tutorial);

				v.setTag(holder);

				final SharedPreferences preferences = RennoraApplication.getPreferences();
				final boolean hasSeenTutorial = preferences.getBoolean(FlyerAdapter.HAS_SEEN_DAY_VIEW_TUTORIAL, false);
				// Compares by reference with the first flyer, so only the row for position 0 shows
				// the tutorial, and only until the preference becomes true.
				holder.tutorial.setVisibility(hasSeenTutorial == false && getItem(position) == mFlyers.get(0) ? View.VISIBLE : View.GONE);

				holder.flyer = flyer;
				holder.title.setText(flyer.getTitle());

				if (TextUtils.isEmpty(flyer.getLocationTitle())) {
					holder.location.setVisibility(View.GONE);
				} else {
					holder.location.setVisibility(View.VISIBLE);
					holder.location.setText(flyer.getLocationTitle());
				}

				holder.postCount.setText(String.valueOf(flyer.getFullPostCount()) + " Posts");

				holder.userImage.setImageUrl(ImageUtil.smallThumbnail(flyer.getUserImageBase(), null), RennoraApplication.getImageLoader());
				holder.userName.setText(flyer.getUserFullName());

				v.setId(R.id.flyerListItem);

				holder.image.setImageUrl(null, null);
				if (!flyer.isGif()) {

					final String url = ImageUtil.image(flyer.getImageBase(), null);

					// If the full image is not yet in the image cache, the flyer's base64 low-res
					// image is decoded and shown until the network load replaces it; a cached
					// image skips the decode.
					if (RennoraApplication.getImageCache().contains(url) == false) {

						final String lowRes = flyer.getLowResImage();
						if (lowRes != null) {
							holder.image.setImageDrawable(
									new CacheableBitmapDrawable(
											ImageUtil.decodeBase64Bitmap(lowRes), RennoraApplication.RECYCLE_POLICY));
						}
					}
					holder.image.setImageUrl(url,  RennoraApplication.getImageLoader());
				}
				else {
					setupGif(holder, flyer);
				}

				// A badge background marks flyers that have unread posts; other rows get no
				// background.
				if (flyer.getUnreadPostCount() > 0) {
					final Drawable drawable = mActivity.get().getResources().getDrawable(R.drawable.new_activity_badge);
					holder.postCount.setBackgroundDrawable(drawable);
				} else {
					holder.postCount.setBackgroundDrawable(null);
				}

				// A focusable child inside a list row keeps the ListView from handling taps on the
				// row itself, so the button is made non-focusable.
				holder.menuButton.setFocusable(false);
				holder.menuButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mMoreButtonAction != null) {
							mMoreButtonAction.execute(flyer);
						}
					}
				});

				holder.nameContainer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						BusProvider.post(new ViewProfileEvent(flyer.getProfile(), mCurrentDate, true));
					}
				});

				// Adds a 1dp gap below each flyer, scaled by screen density: 2 px at density 2.
				final int px = (int)convertDpToPixels(1);
				v.setPadding(0, 0, 0, px);

				view = v;
				break;
			}
			
			case VIEW_TYPE_PICK : {
				
				if (convertView == null) {
					// A recycled convertView is cast straight to RennoraPickView. This relies on
					// ListView returning only views of the same type.
					view = new RennoraPickView(mActivity.get());
				} else {
					view = convertView;
				}
				RennoraPick pick = (RennoraPick) getItem(position);
				((RennoraPickView) view).setPick(pick);
				break;
			}

			case VIEW_TYPE_FOOTER: {

				// The same footer view instance is returned on every call rather than being
				// inflated each time.
				if (mFooter != null) {
					view = mFooter;
				} else {
					view = new View(mActivity.get());
				}
				break;
			}
			
			case VIEW_TYPE_NO_FLYERS: {
				if (mSimpleFooter) {
					view = FontUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.no_adventures_simple, parent, false);
				} else {
					view = FontUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.empty_today_view, null);
					// The search button switches to the search tab and then opens search, but only
					// when ValidClickChecker.allowClick() returns true.
					view.findViewById(R.id.empty_search).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (ValidClickChecker.allowClick()) {
								BusProvider.post(new SetSelectedTabEvent(TabBar.TAB_SEARCH));
								BusProvider.post(new ViewSearchEvent());
							}
						}
					});
				}
				break;
			}
			default: {
				view = new View(mActivity.get());
			}
		}
		return view;
	}

	/**
	 * Row state for a flyer view, stored as the view's tag; it keeps the bound flyer together with
	 * its child views.
	 */
	public class FlyerViewHolder {
		public GifMovieView gif;
		public NetworkImageView image;
		public TextView title;
		public TextView location;
		public TextView postCount;

		public NetworkImageView userImage;
		public TextView userName;
		public View menuButton;

		public Flyer flyer;
		public View timeContainer;
		public View nameContainer;
		public View tutorial;
	};

	/**
	 * Binds a gif flyer. A movie already cached for the gif URL is set directly; otherwise loading
	 * starts from the URL and the low-res image fills the static image view in the meantime. The
	 * gif view is made visible only through the loaded callback, which is attached before the
	 * movie or URL is set.
	 */
	private void setupGif(final FlyerViewHolder holder, Flyer post) {
		final String url = ImageUtil.gif(post.getImageBase(), null);
		
		Movie movie = GifMovieView.getCachedMovie(url);
		holder.gif.setOnMovieLoaded(new Runnable() {

				@Override
				public void run() {
					holder.gif.setVisibility(View.VISIBLE);
				}
		});
		
		if (movie == null) {
			holder.gif.setGifUrl(url);
			final String lowRes = post.getLowResImage();
			if (lowRes != null) {
				holder.image.setImageDrawable(
						new CacheableBitmapDrawable(
								ImageUtil.decodeBase64Bitmap(lowRes), RennoraApplication.RECYCLE_POLICY));
			}
		} else {
			holder.gif.setMovie(movie);
		}
	}

	//********************************************************
	//****** Static Helper Methods ***************************
	//********************************************************

	@SuppressWarnings("deprecation")
	public static String getTimeString(DateTime time) {
		// Turns a past time into a short age label: minutes under an hour, then hours, days, weeks
		// and years, with each tier starting once the time is one second past its threshold; null
		// gives null. Each tier above minutes measures to just under one unit after now: 3 hours
		// ago yields a 3h0m59s period and "3h", and 10 days ago measured in weeks spans
		// 10d23h59m59s, giving "1w".
		final String timeString;

		if (time == null) {
			timeString = null;
		}

		//      More than 51 weeks ago
		else if (time.isBefore(DateTime.now().minusWeeks(51).minusSeconds(1))) {
			final Period delta = new Period(time, DateTime.now().plusYears(1).minusSeconds(1));
			timeString = String.format("%sy", delta.getYears());
		}
//      More than 6 days ago
		else if (time.isBefore(DateTime.now().minusDays(6).minusSeconds(1))) {
			final Period delta = new Period(time, DateTime.now().plusDays(1).minusSeconds(1), PeriodType.weeks());
			timeString = String.format("%sw", delta.getWeeks());
		}
//      More than 23 hours ago
		else if (time.isBefore(DateTime.now().minusHours(23).minusSeconds(1))) {
			final Period delta = new Period(time, DateTime.now().plusHours(1).minusSeconds(1));
			timeString = String.format("%sd", delta.getDays());
		}
//      More than 59 minutes ago
		else if (time.isBefore(DateTime.now().minusMinutes(59).minusSeconds(1))) {
			final Period delta = new Period(time, DateTime.now().plusMinutes(1).minusSeconds(1));
			timeString = String.format("%sh", delta.getHours());
		}
//      Less than an hour ago
		else {
			// Under an hour the plain difference is used, so 30 minutes ago gives "30m" and
			// anything under a minute gives "0m".
			final Period delta = new Period(time, DateTime.now());
			timeString = String.format("%sm", delta.getMinutes());
		}

		return timeString;
	}

	/**
	 * Fetches a page of 7 posts for the flyer; on success it opens the discussion screen with
	 * those posts loaded, and on failure it shows an alert.
	 */
	public static void openDiscussion(final Flyer flyer, final RennoraBaseActivity activity) {

        // Mark flyer dirty
        GetFlyerListCommand.FlyerCache cache = GetFlyerListCommand.sFlyerCache.get(flyer.getDateTime().withTimeAtStartOfDay().toString());
        // The cache entry for the flyer's day is keyed by its start-of-day string; if no entry
        // exists, nothing is flagged.
        if (cache != null) {
            cache.needsUpdate = true;
        }

        // postOffset counts read posts. With 20 posts and 5 unread it is 15, so the page starts at
        // the first unread post. With none unread it is 20, and the last 7 are loaded from 13
        // instead; with 4 posts and none unread the start is clamped to 0.
        final int postOffset = flyer.getPostCount() - flyer.getUnreadPostCount();
		final int offset;
		int num = 7;
		if (postOffset >= flyer.getPostCount()) {
			offset = Math.max(0, flyer.getPostCount() - num);
		} else {
			offset = postOffset;
		}

		new GetPostsCommand(flyer.getId(), offset, num, GetPostsCommand.FilterMode.All) {

			@Override
			public void onSuccess(List<Post> posts, int offset, int total) {

				final Intent intent = new Intent(activity, DiscussionV2Activity.class);
				// Posts the flyer already holds are dropped, so only this page, placed at its
				// offset, goes with the flyer in the intent.
				flyer.getPostContainer().clear();
				flyer.putPosts(posts, offset);
				intent.putExtra("flyer", flyer);
				// This extra is the read count, not the page's start offset; the two differ when
				// nothing was unread.
				intent.putExtra("offset", postOffset);
				activity.startActivityForResult(intent, RennoraBaseActivity.REQUEST_DISCUSSION);
				activity.overridePendingTransition(R.anim.slide_left_in, R.anim.no_op);
			}

			@Override
			public void onFailure() {
				new RennoraAlertDialog.Builder(activity).
						setMessage("We had trouble loading this story. Please try again.").
						setPositiveButton("OK", null).
						create().show();
			}
		}.execute();
	}

	/**
	 * Converts dp to pixels with the app's current display metrics: 1dp at density 1.5 gives 1.5.
	 */
	static float convertDpToPixels(int dp) {
		Resources r = RennoraApplication.getContext().getResources();
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

		return pixels;
	}


	/**
	 * No sections are provided, and both section lookups map everything to 0.
	 */
	@Override
	public Object[] getSections() {
		return new Object[0];
	}

	@Override
	public int getPositionForSection(int section) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	/**
	 * Handles push new posts for a particular flyer in the current view
	 * @param event
	 */
	public void handlePushNewPostEvent(final PushNewPostEvent event) {
		// The event offset is the index of the newest post and oldOffset the last known index, so
		// only a newer post changes the flyer. With 10 posts (oldOffset 9) and offset 12, the
		// count becomes 13 and unread grows by 3. The change and notifyDataSetChanged run on the
		// UI thread, and every flyer with a matching id is checked, not just the first.
		String flyerId = event.getFlyerId();
		for (final Flyer flyer: mFlyers) {
			if (TextUtils.equals(flyer.getId(), flyerId)) {
				final int newOffset = event.getOffset();
				final int oldOffset = flyer.getPostCount() - 1;
				if (newOffset > oldOffset) {
					mActivity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							flyer.setPostCount(newOffset + 1);
							flyer.setUnreadPostCount(flyer.getUnreadPostCount() + (newOffset - oldOffset));
							FlyerAdapter.this.notifyDataSetChanged();
						}
					});
				}
			}
		}
	}

	/**
	 * Flyers take the first rows, so a flyer's list index is also its adapter position; -1 means
	 * no flyer has the id.
	 */
	public int positionForFlyerId(String flyerId) {
		int index = 0;
		for (Flyer flyer: mFlyers) {
			if (TextUtils.equals(flyer.getId(), flyerId)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Returns a new list of the flyers whose isHappeningNow is true, in list order.
	 */
	public List<Flyer> getFlyersHappeningNow() {
		List<Flyer> out = new ArrayList<Flyer>();
		for (Flyer flyer: mFlyers) {
			if (flyer.isHappeningNow()) {
				out.add(flyer);
			}
		}
		return out;
	}

	/**
	 * Returns the adapter's own list, so changes to it show in the rows after the next
	 * notifyDataSetChanged.
	 */
	public List<Flyer> getFlyers() {
		return mFlyers;
	}

	/**
	 * Merges a fresh flyer list into the current one in place. A null list, or an empty list when
	 * nothing is shown, changes nothing; an empty current list takes all the new flyers in their
	 * given order.
	 */
	public void setNewData(List<Flyer> flyers, List<RennoraPick> picks, View footer, FragmentActivity activity) {
		if (flyers != null && (flyers.size() > 0 || mFlyers.size() > 0)) {

			if (mFlyers.size() == 0) {

				mFlyers.addAll(flyers);

				notifyDataSetChanged();

			} else {

				boolean requiresSort = false;
				boolean needsNotify = false;

				// Flyers are matched by equals through indexOf. A known flyer is updated in place
				// and counts as a change only if updateFromFlyer returns true; an unknown one is
				// appended and forces a sort.
				for (Flyer newFlyer : flyers) {

					int index = mFlyers.indexOf(newFlyer);
					if (index >= 0) {

						Flyer oldFlyer = mFlyers.get(index);

						if (oldFlyer.updateFromFlyer(newFlyer)) {
							needsNotify = true;
						}

					} else {

						requiresSort = true;
						needsNotify = true;
						mFlyers.add(newFlyer);
					}
				}

				// Flyers missing from the new list are collected first and removed afterwards, so
				// the list is not changed while it is being iterated; newly appended flyers are in
				// the new list and stay.
				List<Flyer> flyersToRemove = new ArrayList<Flyer>();
				for (Flyer prevFlyer : mFlyers) {
					if (!flyers.contains(prevFlyer)) {
						flyersToRemove.add(prevFlyer);
					}
				}

				if (flyersToRemove.size() > 0) {

					needsNotify = true;
					mFlyers.removeAll(flyersToRemove);
				}

				// Sorting by dateTime happens only when flyers were added; updates and removals
				// keep the existing order.
				if (requiresSort) {
					Collections.sort(mFlyers, new Comparator<Flyer>() {

						@Override
						public int compare(Flyer lhs, Flyer rhs) {
							return lhs.getDateTime().compareTo(rhs.getDateTime());
						}
					});
				}

				// Rows are rebuilt only when something changed, so a refresh with identical data
				// triggers no notify.
				if (needsNotify) {

					notifyDataSetChanged();
				}
			}
		}
	}
}
