/*
 * Shows one day's flyers, together with that day's picks, in a sticky-header list, and keeps the
 * list's scroll position, floating header and view tracking in step with the user. Loading starts
 * in onActivityCreated: refreshFlyers runs GetFlyerListCommand, then GetRennoraPicksCommand, and
 * both the success and failure of the picks request go on to continueLoading. continueLoading
 * stamps mLastLoadTime before loadFlyersIntoView builds or updates mAdapter. The first load
 * creates the adapter and attaches the click, long-click, scroll and header-click listeners, while
 * later loads hand new data to the existing adapter through setNewData. mScrollPosition is saved
 * in onSaveInstanceState and restored in onCreate, and mFlyerId and mInitialFlyerPosition choose
 * and track a flyer to jump to. Bus subscriptions are registered in onResume and dropped in
 * onPause, so refresh and deletion events reach only a resumed fragment.
 */
package com.rennora.rennora.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.adapters.FlyerAdapter;
import com.rennora.rennora.commands.DeleteFlyerCommand;
import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.commands.GetRennoraPicksCommand;
import com.rennora.rennora.events.AccountsChangedEvent;
import com.rennora.rennora.events.FindYourBuddiesEvent;
import com.rennora.rennora.events.FlyerDeletedEvent;
import com.rennora.rennora.events.FlyerListDateChangedEvent;
import com.rennora.rennora.events.PushNewPostEvent;
import com.rennora.rennora.events.RefreshListEvent;
import com.rennora.rennora.events.SetSelectedTabEvent;
import com.rennora.rennora.events.ViewDiscussionEvent;
import com.rennora.rennora.events.ViewProfileEvent;
import com.rennora.rennora.model.EventManager;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.FlyerTag;
import com.rennora.rennora.model.RennoraPick;
import com.rennora.rennora.model.ScrollPosition;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.Action;
import com.rennora.rennora.utils.Action1;
import com.rennora.rennora.utils.ActionUtil;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.utils.ViewTracker;
import com.rennora.rennora.views.FlyerListItemView;
import com.rennora.rennora.views.TabBar;
import com.rennora.rennora.views.sticklistview.StickyListHeadersListView;
import com.rennora.rennora.views.sticklistview.WrapperView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The fragment that displays all of the Pinyatas happening on the
 * day specified in the arguments, shown in a list together with the Rennora picks for that day.
 */
public class DayViewFragment extends DateBasedFragment {
    private final static String TAG = "DayViewFragment";
    /**
     * Stored in mInitialFlyerPosition once the user scrolls away from the flyer that was jumped
     * to. Because it is below zero, the scroll listener stops watching and posts the tab event
     * only once. It also differs from the -1 that scrollToFlyer records when the flyer id is
     * absent.
     */
    private static final int POSITION_ALREADY_SCROLLED_OUT = -2;
    /**
     * Set each time a load finishes in continueLoading. onResume does nothing while it is still
     * null, so a resume cannot trigger a reload before the first load.
     */
    private DateTime mLastLoadTime;
    /**
     * Last scroll position away from the very top seen by the scroll listener. It survives
     * recreation through the "scrollPosition" bundle key and is the fallback position in
     * setScrollPosition.
     */
    private ScrollPosition mScrollPosition;
    /**
     * Together with mScrollPosition being null, gates the automatic jump to a current flyer in
     * setScrollPosition.
     */
    private boolean mUsedScrollPosition;
    /**
     * Adapter position of the flyer last jumped to by scrollToFlyer, -1 when the id was not found,
     * or POSITION_ALREADY_SCROLLED_OUT once scrolled away. Only values of zero or more make the
     * scroll listener watch it.
     */
    protected int mInitialFlyerPosition = -1;
    /**
     * Flyer requested through the "flyerId" argument. It stays pending until a jump to it
     * succeeds, then it is cleared so later calls fall through to the saved position.
     */
    private String mFlyerId;
    /**
     * Replaced by each successful picks request and emptied on failure. It is handed to the
     * adapter with every load.
     */
    private List<RennoraPick> mPicks = new ArrayList<>();
    /**
     * Header that updateHeader removes from the list before putting a placeholder adapter on it.
     */
    private View mPreviousHeader;
    /**
     * Null until the first load. Its being null is what makes setupFlyerListView create the
     * adapter and attach the listeners.
     */
    protected FlyerAdapter mAdapter;

    /**
     * Expects args to hold a serializable DateTime under "date" and, optionally, a String under
     * "flyerId"; onCreate reads both.
     */
    public static DayViewFragment newInstance(Bundle args) {
        DayViewFragment fragment = new DayViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The layout must contain R.id.flyerList,
        // which other methods cast both to ListView and to StickyListHeadersListView.
        View view = FontUtil.inflate(inflater, R.layout.flyer_fragment, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the position saved by onSaveInstanceState so that the first adapter setup
            // can return to it.
            mScrollPosition = savedInstanceState.getParcelable("scrollPosition");
        }
        // getArguments is dereferenced without a check, so the fragment needs arguments, as
        // newInstance supplies.
        mCurrentDate = (DateTime) getArguments().getSerializable("date");
        mFlyerId = getArguments().getString("flyerId");

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tags crash reports with this fragment's name.
        Crashlytics.setString("FRAGMENT", "DayViewFragment");
        // Runs before the first load, while mAdapter is still null. The empty placeholder adapter
        // set here is replaced by the one built in setupFlyerListView.
        updateHeader();

        // A visible fragment starts loading at once and allows the cache. A hidden one posts the
        // same call to run 700 ms later, and refreshFlyers then adds a further 50 ms while it is
        // still hidden.
        if (mIsCurrentlyVisible) {
            refreshFlyers(null, true);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshFlyers(null, true);
                }
            }, 700);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores null when no position away from the top was ever seen, and onCreate then restores
        // null.
        outState.putParcelable("scrollPosition", mScrollPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Remove the previous header and put an empty adapter on the list
     */
    private void updateHeader() {
        // Does nothing before the view exists. The fresh FlyerAdapter passes true and a null
        // footer, unlike getFlyerAdapter, which passes false and a footer view.
        View view = getView();
        if (view != null) {
            ListView currentFlyerList = (ListView) view.findViewById(R.id.flyerList);
            if (mPreviousHeader != null) {
                currentFlyerList.removeHeaderView(mPreviousHeader);
                mPreviousHeader = null;
            }

            FlyerAdapter customAdapter = new FlyerAdapter(this,
                    new ArrayList<Flyer>(), new ArrayList<RennoraPick>(), null, mCurrentDate, true, getMoreAction());
            currentFlyerList.setAdapter(customAdapter);
        }
    }

    /**
     * Both picks callbacks end here, so the load time is stamped whether or not the picks arrived.
     */
    private void continueLoading(List<Flyer> flyers, boolean responseIsCache, boolean useCache, SwipeRefreshLayout swipeLayout) {
        mLastLoadTime = new DateTime();
        loadFlyersIntoView(flyers, responseIsCache, useCache, swipeLayout);
    }

    /**
     * Set the flyers in the UI
     *
     * @param flyers        The flyers that we should display
     */
    private void loadFlyersIntoView(List<Flyer> flyers, boolean responseIsCache, boolean useCache, SwipeRefreshLayout swipeLayout) {
        // Command callbacks can arrive after the fragment has lost its view or activity, so both
        // are checked before the list is touched.
        View view = getView();
        Activity activity = getActivity();
        if (view != null && activity != null) {
            ListView currentFlyerList = (ListView) view.findViewById(R.id.flyerList);
            ScrollPosition moveToPos = null;
            // A position is captured only for pull-to-refresh or uncached loads. For a cached load
            // without a swipe layout, moveToPos stays null and setScrollPosition falls back to
            // mScrollPosition.
            if (swipeLayout != null || !useCache) {
                moveToPos = getScrollPosition(currentFlyerList);
            }
            LayoutInflater inflater = LayoutInflater.from(currentFlyerList.getContext());
            // Recorded before setupFlyerListView creates mAdapter on the first load. Scroll
            // restoration therefore happens only on that first load, and later loads do not move
            // the list here.
            boolean hadAdapterBeforeLoad = mAdapter != null;
            setupFlyerListView(flyers, inflater, currentFlyerList, swipeLayout);

            if (!hadAdapterBeforeLoad) {
                setScrollPosition(moveToPos);
            }
        }
    }

    /**
     * Set up the ListView for incoming flyer data, or hand the new data to the existing adapter
     *
     * @param flyers             The flyers to display in the list
     * @param inflater           the LayoutInflater to use for the view
     * @param currentFlyerList   the target listview
     */
    private void setupFlyerListView(List<Flyer> flyers,LayoutInflater inflater, ListView currentFlyerList, SwipeRefreshLayout swipeLayout) {
        // onShow and onHide later update isVisible in place on this same tag object.
        FlyerTag tag = new FlyerTag();
        tag.isVisible = mIsCurrentlyVisible;
        tag.isEmpty = flyers.size() == 0;
        currentFlyerList.setTag(tag);

        // A new footer is built on every load, so the find-buddies button reflects the current
        // user's follower count each time.
        View footerView = createAddBuddiesFooter(inflater);

        final FragmentActivity activity = getActivity();
        // Runs on the first load, while mAdapter is null. The adapter comes from the overridable
        // getFlyerAdapter, and the listeners below are attached only in this branch.
        if (mAdapter == null || !(mAdapter instanceof FlyerAdapter)) {
            mAdapter = getFlyerAdapter(flyers,mPicks,footerView,activity);
            currentFlyerList.setAdapter(mAdapter);
            currentFlyerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    // Rows without a view holder tag are ignored. Tapping a flyer row marks the
                    // day-view tutorial as seen, hides its hint in this row and opens the flyer's
                    // discussion.
                    FlyerAdapter.FlyerViewHolder viewHolder = (FlyerAdapter.FlyerViewHolder) v.getTag();
                    if (viewHolder != null) {
                        SharedPreferences.Editor prefs = RennoraApplication.getPreferences().edit();
                        prefs.putBoolean("hasSeenDayViewTutorial", true);
                        // commit writes the preference synchronously on the main thread before the
                        // discussion opens.
                        prefs.commit();
                        viewHolder.tutorial.setVisibility(View.GONE);

                        FlyerAdapter.openDiscussion(viewHolder.flyer, (RennoraBaseActivity) activity);
                    }
                }
            });
            currentFlyerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                    // The sticky list wraps each row in a WrapperView, so the holder sits on its
                    // first child. Returning true consumes the long press even when no flyer was
                    // found.
                    if (v instanceof WrapperView) {
                        View realView = ((WrapperView)v).getChildAt(0);
                        if (realView != null) {
                            FlyerAdapter.FlyerViewHolder viewHolder = (FlyerAdapter.FlyerViewHolder) realView.getTag();
                            if (viewHolder != null) {
                                getMoreAction().execute(viewHolder.flyer);
                            }
                        }
                    }
                    return true;
                }
            });
            currentFlyerList.setOnScrollListener(new AbsListView.OnScrollListener() {
                // These fields persist across onScroll calls: whether the floating header is out
                // of view, whether a fling is in progress, the theme's action bar height (read
                // lazily), the running header animation, and the previous position used to compute
                // scroll deltas.
                private boolean mIsHidden = true;
                private boolean mIsFling = false;
                private int mActionBarHeight;
                private ObjectAnimator mHeaderAnimator;
                ScrollPosition mPreviousScrollPosition;

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    //Set fling
                    mIsFling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                }

                @Override
                public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (mIsCurrentlyVisible) {
                        // Called on every scroll callback while the fragment is visible, so
                        // EventManager can be told about the same flyer many times. ViewTracker
                        // hears about each flyer only once because of the viewed flag.
                        reportFlyersViewed(firstVisibleItem, visibleItemCount);
                    }
                    ScrollPosition testScrollPos = getScrollPosition(currentFlyerList);

                    // Index 0 with bottom 0 counts as the very top and is not saved, so
                    // mScrollPosition keeps the last position away from the top.
                    if (testScrollPos.index != 0 || testScrollPos.bottom != 0) {
                        mScrollPosition = testScrollPos;
                    }

                    //If we scroll away from our flyer then have it no longer display flyer specific UI
                    if (mInitialFlyerPosition >= 0 && (mInitialFlyerPosition < firstVisibleItem || mInitialFlyerPosition > firstVisibleItem + 1)) {
                        // Fires once the jumped-to flyer is neither the first visible row nor the
                        // row after it. Example: after a jump to position 4, a first visible row
                        // of 6 gives 4 < 6. The marker is set first so this runs only once, and
                        // exceptions from posting are swallowed.
                        try {
                            mInitialFlyerPosition = POSITION_ALREADY_SCROLLED_OUT;
                            BusProvider.post(new SetSelectedTabEvent(TabBar.TAB_CALENDAR));
                        } catch (Exception e) {}
                    }

                    // Both headers are read from the list's keyed tags. Without a floating header,
                    // all of the hide-and-show logic is skipped.
                    final View magicHeader = (View) currentFlyerList.getTag(R.id.magic_header);
                    if (magicHeader != null) {
                        // The action bar height is read from the theme once and cached. 0 means it
                        // has not been read yet, so a theme value of 0 causes a re-read on every
                        // scroll.
                        if (mActionBarHeight == 0) {
                            TypedArray actionBarSize = getActivity().getTheme().obtainStyledAttributes(new int[]{
                                    android.R.attr.actionBarSize
                            });
                            mActionBarHeight = (int) actionBarSize.getDimension(0, 0);
                            actionBarSize.recycle();
                        }

                        final View mainHeader = (View) currentFlyerList.getTag(R.id.main_header);
                        //show the menu if we are at the top visibly
                        if (testScrollPos.index == 0 && testScrollPos.bottom == 0 && magicHeader.getVisibility() == View.INVISIBLE) {
                            // At the very top, an invisible floating header is reset to its
                            // resting place and shown.
                            magicHeader.setTranslationY(0);
                            magicHeader.setVisibility(View.VISIBLE);
                        }
                        // Deltas are computed only between two callbacks with the same first
                        // visible index. Crossing to a new index just updates the previous
                        // position without moving the header.
                        if (testScrollPos != null && mPreviousScrollPosition != null) {
                            if (testScrollPos.index == mPreviousScrollPosition.index) {
                                // The change in bottom between consecutive callbacks. In the
                                // branch below, non-negative values can show the header and
                                // negative values hide it.
                                float normalizedDiff = testScrollPos.bottom - mPreviousScrollPosition.bottom;
                                // While row 0 is the first visible row, the header follows the
                                // scroll pixel by pixel instead of animating.
                                if (testScrollPos.index == 0) {
                                    clearAnimation();
                                    float newTranslationY = magicHeader.getTranslationY() + normalizedDiff;
                                    int mainTop = mainHeader.getTop();
                                    // During a fling, the header is not allowed to go above the
                                    // main header's top.
                                    if (mIsFling && newTranslationY < mainTop) {
                                        magicHeader.setTranslationY(mainTop);
                                    } else {
                                        magicHeader.setTranslationY(newTranslationY);
                                    }
                                    mIsHidden = false;

                                    // If less than 30 dp of the header would still show, it is
                                    // parked fully out of view, past the action bar, and marked
                                    // hidden. Example: with a height of 120, a translation of -95
                                    // and 30 dp equal to 60 px, -95-60=-155 <= -120, so it snaps
                                    // to -120 minus the action bar height.
                                    if (magicHeader.getTranslationY() - UIUtils.convertDpToPixel(30, getActivity()) <= -magicHeader.getHeight()) {
                                        magicHeader.setTranslationY(-magicHeader.getHeight() + -mActionBarHeight);
                                        mIsHidden = true;
                                    }
                                    // The header never moves below its resting translation of 0.
                                    if (magicHeader.getTranslationY() > 0) {
                                        magicHeader.setTranslationY(0);
                                    }
                                } else {
                                    // Below the first row, small moves are ignored. A hidden
                                    // header is shown only after a move of at least 18 dp during a
                                    // fling, or 25 dp otherwise. Example at 2 px per dp: a 40 px
                                    // move during a fling shows it (40 >= 36), but without a fling
                                    // it needs 50 px.
                                    float magicSauce = UIUtils.convertDpToPixel(18, getActivity());
                                    float flingScroll = UIUtils.convertDpToPixel(25, getActivity());
                                    //Scrolling down
                                    if (normalizedDiff >= 0) {
                                        //Show with small threshold if fling or big scroll
                                        if (((normalizedDiff >= magicSauce && mIsFling) || normalizedDiff >= flingScroll) && mIsHidden) {
                                            mIsHidden = false;
                                            clearAnimation();
                                            mHeaderAnimator = ObjectAnimator.ofFloat(magicHeader, "translationY", 0);
                                            mHeaderAnimator.setDuration(400);
                                            mHeaderAnimator.start();
                                            magicHeader.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        // Any negative delta hides a showing header with a 400 ms
                                        // slide to just above the action bar.
                                        if (!mIsHidden) {
                                            mIsHidden = true;
                                            clearAnimation();
                                            // This animator is kept in mHeaderAnimator, so
                                            // clearAnimation cancels either animation.
                                            mHeaderAnimator = ObjectAnimator.ofFloat(magicHeader, "translationY", -magicHeader.getHeight() + -mActionBarHeight);
                                            mHeaderAnimator.setDuration(400);
                                            mHeaderAnimator.start();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Stored on every callback, even when there is no floating header, so deltas
                    // always compare consecutive callbacks.
                    mPreviousScrollPosition = testScrollPos;
                }

                // Cancelling leaves the header wherever the animation stopped, and the next move
                // starts from there.
                private void clearAnimation() {
                    if (mHeaderAnimator != null) {
                        mHeaderAnimator.cancel();
                        mHeaderAnimator = null;
                    }
                }
            });

            ((StickyListHeadersListView) currentFlyerList).setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky, int x) {
                    // The header's tag holds its Flyer. A tap with x inside the thumbnail's width
                    // opens the profile, and other taps open the discussion.
                    Flyer flyer = (Flyer) header.getTag();
                    if (x > 0 && header.findViewById(R.id.flyerHeaderThumbnailImage).getWidth() > x) {
                        BusProvider.post(new ViewProfileEvent(flyer.getProfile(), mCurrentDate));
                    } else if (flyer != null) {
                        ViewDiscussionEvent event = new ViewDiscussionEvent(flyer, flyer.getTitle(), true);
                        BusProvider.post(event);
                    }
                }
            });
            // Stops the pull-to-refresh spinner once the data is shown.
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
            if (mIsCurrentlyVisible) {
                // A fragment that is already visible on its first load runs onShow itself. That
                // marks the list tag visible and posts FlyerListDateChangedEvent.
                onShow();
            }
        } else {
            // Later loads reuse the adapter and its listeners. mPicks here is whatever the last
            // picks request left.
            mAdapter.setNewData(flyers, mPicks, footerView, activity);
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Returns a new action on each call. Given a flyer, it shows the flyer action menu on the
     * activity and, if the menu's delete action runs, sends DeleteFlyerCommand.
     */
    final Action1<Flyer> getMoreAction() {
        return new Action1<Flyer>() {
            @Override
            public void execute(final Flyer flyer) {
                runOnActivity(new ActivityAction() {
                    @Override
                    public void execute(final FragmentActivity activity) {
                        ActionUtil.showFlyerActions((RennoraBaseActivity) activity, flyer, null, new Action() {
                            @Override
                            public void execute() {
                                new DeleteFlyerCommand(flyer.getId()) {
                                    @Override
                                    public void onSuccess() {
                                        //Remove the contents of the stale cache
                                        GetFlyerListCommand.sFlyerCache.remove(flyer.getDateTime().withTimeAtStartOfDay().toString());
                                        // The day's cache entry is removed first so that no later
                                        // cached read returns the deleted flyer. Its key is the
                                        // same start-of-day string that onResume reads. The event
                                        // then makes every subscribed fragment reload without the
                                        // cache.
                                        BusProvider.post(new FlyerDeletedEvent(flyer));
                                    }

                                    @Override
                                    public void onFailure() {
                                        Toast.makeText(DayViewFragment.this.getActivity(), "Unable to delete Adventure", Toast.LENGTH_LONG).show();
                                    }
                                }.execute();
                            }
                        }, null);
                    }
                });
            }
        };
    }

    private View createAddBuddiesFooter(LayoutInflater inflater) {
        // Inflated with no parent, because the adapter places it as the list footer.
        View addBuddies = FontUtil.inflate(inflater, R.layout.flyer_navigation_controls, null);
        User user = RennoraApplication.getCurrentUser();
        RennoraApplication.getServerStatus();

        // The button appears only for signed-in, non-guest users with fewer than 10 followers. For
        // example, 9 followers shows it, while 10 leaves the layout's default visibility.
        if (user != null && !user.isGuest() && user.getFollowerIds().size() < 10) {
            View findABuddyButton = addBuddies.findViewById(R.id.findBuddies);
            findABuddyButton.setVisibility(View.VISIBLE);
            findABuddyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusProvider.post(new FindYourBuddiesEvent(null, null));
                }
            });
        }
        return addBuddies;
    }

    /**
     * With useCache true, GetFlyerListCommand may answer from its cache. Pull-to-refresh passes
     * its swipe layout so the spinner can be stopped, and the current user must be non-null.
     */
    protected void refreshFlyers(final SwipeRefreshLayout swipeLayout, final boolean useCache) {
        final GetFlyerListCommand getRennoraListCommand;
        getRennoraListCommand = new GetFlyerListCommand(
                mCurrentDate, RennoraApplication.getCurrentUser().getId(), useCache, getFlyerType(), null) {

            @Override
            public void onSuccess(final ArrayList<Flyer> flyers, final boolean responseIsCache) {
                // Picks are fetched only while the fragment is attached. A flyer result that
                // arrives after detaching is dropped, and mLastLoadTime stays unchanged.
                final FragmentActivity activity = DayViewFragment.this.getActivity();
                if (activity != null) {
                    new GetRennoraPicksCommand(DayViewFragment.this.mCurrentDate) {
                        @Override
                        public void onSuccess(List<RennoraPick> picks) {
                            // mPicks becomes the returned list, so a later failure's clear empties
                            // whatever list the last success supplied.
                            mPicks = picks;
                            continueLoading(flyers, responseIsCache, useCache, swipeLayout);
                        }

                        @Override
                        public void onFailure() {
                            mPicks.clear();
                            continueLoading(flyers, responseIsCache, useCache, swipeLayout);
                        }
                    }.execute();
                }
            }

            @Override
            public void onFailure() {
                // Only the spinner is handled here, and the list keeps whatever it showed before.
                super.onFailure();
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(false);
                }
            }
        };
        // Execution is posted rather than run directly: after 0 ms when visible and 50 ms when
        // hidden, so hidden pages start after requests already queued at 0 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getRennoraListCommand.execute();
            }
        }, mIsCurrentlyVisible? 0 : 50);
    }

    /**
     * Overridable factory, so subclasses can supply a different adapter for the same list.
     */
    protected FlyerAdapter getFlyerAdapter(List<Flyer> flyers,List<RennoraPick> picks , final View footerView,final FragmentActivity fragmentActivity) {
        return new FlyerAdapter(this, flyers, picks, footerView, mCurrentDate, false, getMoreAction());
    }

    /**
     * Overridable request type. This class asks for TodaysAdventures.
     */
    protected GetFlyerListCommand.FlyerRequestType getFlyerType() {
        return GetFlyerListCommand.FlyerRequestType.TodaysAdventures;
    }

    @Override
    public void onShow() {
        // Marks the list tag visible and posts FlyerListDateChangedEvent, but only while the view
        // exists.
        super.onShow();
        View view = getView();
        if (view != null) {
            ListView flyerList = (ListView) view.findViewById(R.id.flyerList);
            if (flyerList != null) {
                FlyerTag tag = (FlyerTag) flyerList.getTag();
                if (tag != null) {
                    tag.isVisible = true;
                }
            }
            BusProvider.post(new FlyerListDateChangedEvent());
        }
    }

    /**
     * Applies the first case that fits: a pending mFlyerId jump, then the given position or
     * mScrollPosition, then, only with no saved position, an automatic jump on today's list.
     * loadFlyersIntoView calls it after the adapter's first setup.
     */
    public void setScrollPosition(ScrollPosition scrollPosition) {
        View view = getView();
        if (view != null) {
            ScrollPosition pos = scrollPosition;
            ListView currentFlyerList = (ListView) view.findViewById(R.id.flyerList);
            if (currentFlyerList != null) {
                if (pos == null) {
                    pos = mScrollPosition;
                }
                if (mFlyerId != null) {
                    if (scrollToFlyer(currentFlyerList, mFlyerId)) {
                        mFlyerId = null;
                    }
                } else if (pos != null) {
                    // When there is a position to restore, the automatic jump below is skipped.
                    restoreScrollPosition(currentFlyerList, pos);
                } else if (mScrollPosition == null && !mUsedScrollPosition) {
                    //If we have no flyers to check for scrolling, then do nothing.
                    if (mAdapter.getCount() > 1) {
                        //Try to scroll to a flyer that is happening now.
                        if (mCurrentDate != null && mCurrentDate.equals(new DateTime().withTimeAtStartOfDay().toDateTime())) {
                            // Reached only for today's date with more than one adapter row.
                            // Exactly one flyer happening now is jumped to directly, none goes to
                            // the start and end search, and several prefer one hosted by the
                            // current user.
                            List<Flyer> flyersHere = mAdapter.getFlyersHappeningNow();
                            if (flyersHere.size() == 1) {
                                //Scroll to this flyer.
                                Flyer flyer = flyersHere.get(0);
                                scrollToFlyer(currentFlyerList, flyer.getId());
                            } else if (flyersHere.size() == 0) {
                                //See what is closest
                                List<Flyer> flyers = mAdapter.getFlyers();
                                if (flyers.size() > 1) {
                                    // No flyer is running now. If even the earliest start is still
                                    // ahead, every flyer is upcoming and the list jumps to the
                                    // earliest one. Example: at 9:00 with flyers at 10:00 and
                                    // 14:00, the 10:00 flyer is chosen.
                                    Flyer flyer = getEarliestStartTimeFlyer(flyers);
                                    if (flyer.getDateTime().isAfterNow()) {
                                        //Scroll to the next flyer
                                        scrollToFlyer(currentFlyerList, flyer.getId());
                                    } else {
                                        // Some flyer has already started. If even the latest end
                                        // has passed, the day is over and the list jumps to the
                                        // flyer that ended last. Before this check,
                                        // getLatestEndTimeFlyer fills in missing end times as the
                                        // start plus one hour.
                                        flyer = getLatestEndTimeFlyer(flyers);
                                        if (flyer.getEndTime().isBeforeNow()) {
                                            scrollToFlyer(currentFlyerList, flyer.getId());
                                        } else {
                                            //Find first after now
                                            flyer = getFirstFlyerAfterNow(flyers);
                                            // Otherwise the first flyer in list order that starts
                                            // after now is chosen. The result is null when none is
                                            // left to start.
                                            if (flyer != null) {
                                                scrollToFlyer(currentFlyerList, flyer.getId());
                                            }
                                        }
                                    }
                                }
                            } else {
                                //Check for one hosted by me
                                List<Flyer> hostedByMe = getFlyersHostedByMe(flyersHere);
                                // Among several flyers running now, the first in list order that
                                // the current user hosts wins.
                                if (hostedByMe.size() > 0) {
                                    scrollToFlyer(currentFlyerList, hostedByMe.get(0).getId());
                                } else {
                                    //Find earliest finishing and put that at the top
                                    Flyer flyer = getEarliestEndTimeFlyer(flyersHere);
                                    // Otherwise the running flyer that ends soonest is put at the
                                    // top.
                                    scrollToFlyer(currentFlyerList, flyer.getId());
                                }
                            }
                        }
                    }
                } else {
                    // Reached only when no position is available and mUsedScrollPosition is set.
                    // Clearing the flag lets a later call make the automatic jump.
                    mUsedScrollPosition = false;
                }
            }
        }
    }

    /**
     * Records the looked-up position in mInitialFlyerPosition, even when it is -1, then places
     * that row at the top of the list. Returns false when there is no adapter or the id is absent,
     * which keeps mFlyerId pending.
     */
    private boolean scrollToFlyer(ListView currentFlyerList, String flyerId) {
        boolean scrolled = false;
        if (mAdapter != null) {
            int position = mAdapter.positionForFlyerId(flyerId);
            mInitialFlyerPosition = position;
            if (position != -1) {
                currentFlyerList.setSelectionFromTop(position, 0);
                scrolled = true;
            }
        }
        return scrolled;
    }

    /**
     * Returns the flyer with the smallest start time. Strict isBefore keeps the earlier of tied
     * flyers in list order, and the result is null for an empty list.
     */
    private static Flyer getEarliestStartTimeFlyer(List<Flyer> flyers) {
        Flyer earliestStart = null;
        for (Flyer flyer : flyers) {
            if (earliestStart == null) {
                earliestStart = flyer;
            } else if (flyer.getDateTime().isBefore(earliestStart.getDateTime())) {
                earliestStart = flyer;
            }
        }
        return earliestStart;
    }

    /**
     * Missing end times are taken as the start plus one hour and stored back into each flyer, so
     * callers can read getEndTime afterwards. Strict isAfter keeps the earlier of tied flyers, and
     * the result is null for an empty list.
     */
    private static Flyer getLatestEndTimeFlyer(List<Flyer> flyers) {
        Flyer latestEnd = null;
        for (Flyer flyer : flyers) {
            if (latestEnd == null) {
                latestEnd = flyer;
                DateTime compareEndTime = flyer.getEndTime();
                if (compareEndTime == null) {
                    compareEndTime = flyer.getDateTime().plusHours(1);
                }
                flyer.setEndTime(compareEndTime);
            } else {
                DateTime compareEndTime = flyer.getEndTime();
                if (compareEndTime == null) {
                    compareEndTime = flyer.getDateTime().plusHours(1);
                    flyer.setEndTime(compareEndTime);
                }
                if (compareEndTime.isAfter(latestEnd.getEndTime())) {
                    latestEnd = flyer;
                }
            }
        }
        return latestEnd;
    }

    /**
     * Returns the first flyer in list order that starts after now, which is not necessarily the
     * soonest. Returns null when there is none.
     */
    private static Flyer getFirstFlyerAfterNow(List<Flyer> flyers) {
        for (Flyer flyer : flyers) {
            if (flyer.getDateTime().isAfterNow()) {
                return flyer;
            }
        }
        return null;
    }

    /**
     * Compares user ids with TextUtils.equals, so a null id matches only another null. A current
     * user is required.
     */
    private static List<Flyer> getFlyersHostedByMe(List<Flyer> flyers) {
        List<Flyer> result = new ArrayList<Flyer>();
        String userId = RennoraApplication.getCurrentUser().getId();
        for (Flyer flyer : flyers) {
            if (TextUtils.equals(flyer.getUserId(), userId)) {
                result.add(flyer);
            }
        }
        return result;
    }

    /**
     * Missing end times are taken as start plus one hour and written back into each flyer.
     * Returns null for an empty list.
     */
    private static Flyer getEarliestEndTimeFlyer(List<Flyer> flyers) {
        Flyer earliestEnd = null;
        for (Flyer flyer : flyers) {
            if (earliestEnd == null) {
                earliestEnd = flyer;
                DateTime compareEndTime = flyer.getEndTime();
                if (compareEndTime == null) {
                    compareEndTime = flyer.getDateTime().plusHours(1);
                }
                flyer.setEndTime(compareEndTime);
            } else {
                DateTime compareEndTime = flyer.getEndTime();
                if (compareEndTime == null) {
                    compareEndTime = flyer.getDateTime().plusHours(1);
                    flyer.setEndTime(compareEndTime);
                }
                if (compareEndTime.isBefore(earliestEnd.getEndTime())) {
                    earliestEnd = flyer;
                }
            }
        }
        return earliestEnd;
    }

    @Override
    public void onHide() {
        // Mirrors onShow for the list tag, but posts no event.
        super.onHide();
        View view = getView();
        if (view != null) {
            ListView flyerList = (ListView) view.findViewById(R.id.flyerList);
            if (flyerList != null) {
                FlyerTag tag = (FlyerTag) flyerList.getTag();
                if (tag != null) {
                    tag.isVisible = false;
                }
            }
        }
    }

    @Subscribe
    public void handlePushNewPostEvent(final PushNewPostEvent event) {
        // Pushed posts are ignored until the first load has created the adapter.
        if (mAdapter != null) {
            mAdapter.handlePushNewPostEvent(event);
        }
    }

    public int getFlyerCount() {
        // Returns 0 before the first load or when the adapter has no flyer list.
        return mAdapter != null && mAdapter.getFlyers() != null ? mAdapter.getFlyers().size() : 0;
    }

    private void reportFlyersViewed(int firstVisibleItem, int visibleItemCount) {
        // The upper bound skips the last visible item. A first of 3 and count 4 checks 3, 4 and 5.
        // Only FlyerAdapter.VIEW_TYPE_FLYER is read as a flyer.
        for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount - 1; i++) {
            // Each flyer in range is marked viewed locally and sent to ViewTracker once, while
            // EventManager.viewedFlyer is called for it on every pass.
            if (mAdapter.getItemViewType(i) == FlyerAdapter.VIEW_TYPE_FLYER) {
                Flyer flyer = (Flyer) mAdapter.getItem(i);
                if (flyer != null) {
                    if (!flyer.isViewed()) {
                        flyer.setViewed(true);
                        ViewTracker.flyerViewed(flyer.getFlyerId());
                    }
                    EventManager.viewedFlyer(flyer.getId());
                }
            }
        }
    }

    /**
     * Checks up to five on-screen children, starting from the first visible one. Returns true as
     * soon as a flyer item view inside one of them crosses the vertical centre of the fragment's
     * view.
     */
    public boolean isFlyerAtCenter() {
        View view = getView();
        if (view != null && mAdapter != null && mAdapter.getCount() > 0) {
            ListView currentFlyerList = (ListView) view.findViewById(R.id.flyerList);
            if (currentFlyerList != null) {
                //Get current and next view
                int firstItem = currentFlyerList.getFirstVisiblePosition() - currentFlyerList.getHeaderViewsCount();
                for (int i = firstItem; i < firstItem + 5; i++) {
                    View current = currentFlyerList.getChildAt(i - firstItem);
                    if (current != null && current instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) current;
                        FlyerListItemView flyerView = findFirstFlyerView(vg);
                        if (flyerView != null && UIUtils.viewIntersectsVerticalCenter(flyerView, view)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search that commits to the first child that is a ViewGroup. If that subtree
     * holds no FlyerListItemView, it returns null without checking later siblings.
     */
    private FlyerListItemView findFirstFlyerView(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View view = vg.getChildAt(i);
            if (view instanceof FlyerListItemView) {
                return (FlyerListItemView) view;
            } else if (view instanceof ViewGroup) {
                return findFirstFlyerView((ViewGroup) view);
            }
        }
        return null;
    }

    @Subscribe
    public void listRefreshListner(final RefreshListEvent event) {
        // A RefreshListEvent reloads this day from the server, bypassing the cache.
        refreshFlyers(null, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, matching the unregister in onPause.
        BusProvider.register(this);
        //If we haven't loaded yet don't bother
        GetFlyerListCommand.FlyerCache cachedFlyers = GetFlyerListCommand.sFlyerCache.get(mCurrentDate.withTimeAtStartOfDay().toString());
        // Acts only after a completed load, and only when this day has a cache entry. An entry
        // marked needsUpdate forces a server reload, while an entry newer than the last load is
        // re-read from the cache. Example: loaded at 10:00 and the cache refreshed at 10:05, so a
        // resume at 10:10 reloads with the cache.
        if (mLastLoadTime != null && cachedFlyers != null) {
            if (cachedFlyers.needsUpdate) {
                refreshFlyers(null, false);
            } else if (cachedFlyers.cacheTime.isAfter(mLastLoadTime)) {
                refreshFlyers(null, true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Subscribe
    public void handleAccountsChangedEvent(AccountsChangedEvent event) {
        // Account changes reload the list without the cache.
        refreshFlyers(null, false);
    }

    @Subscribe
    public void handleFlyerDeletedEvent(FlyerDeletedEvent flyer) {
        // A deletion on any day triggers an uncached reload of this day's list.
        refreshFlyers(null, false);
    }
}
