/*
 * Abstract base fragment that fills the ListView with id flyerList with flyers for mCurrentDate
 * and wires its clicks, long clicks, sticky-header clicks and a scroll-driven header animation.
 * onActivityCreated calls createList, which installs an empty placeholder adapter through
 * updateHeader and then calls refreshFlyers. refreshFlyers takes flyers from one of three sources,
 * in this order: flyers the subclass hands back, the profile's starting flyer, or a
 * GetFlyerListCommand, optionally followed by a picks fetch. Every path ends in continueLoading,
 * then loadFlyersIntoView and setupFlyerListView, which build the real adapter into mAdapter. When
 * cached data was shown, an uncached reload is scheduled 300 ms later.
 */
package com.rennora.rennora.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.adapters.FlyerAdapter;
import com.rennora.rennora.commands.DeleteFlyerCommand;
import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.commands.GetRennoraPicksCommand;
import com.rennora.rennora.events.FindYourBuddiesEvent;
import com.rennora.rennora.events.PushNewPostEvent;
import com.rennora.rennora.events.RefreshListEvent;
import com.rennora.rennora.events.SetSelectedTabEvent;
import com.rennora.rennora.events.ViewDiscussionEvent;
import com.rennora.rennora.events.ViewProfileEvent;
import com.rennora.rennora.model.EventManager;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.FlyerTag;
import com.rennora.rennora.model.OnCompleteAction;
import com.rennora.rennora.model.RennoraPick;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.ScrollPosition;
import com.rennora.rennora.model.ServerStatus;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.Action;
import com.rennora.rennora.utils.Action1;
import com.rennora.rennora.utils.ActionUtil;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.utils.ViewTracker;
import com.rennora.rennora.views.FlyerListItemView;
import com.rennora.rennora.views.NonSwipingViewPager;
import com.rennora.rennora.views.TabBar;
import com.rennora.rennora.views.sticklistview.StickyListHeadersListView;
import com.rennora.rennora.views.sticklistview.WrapperView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses decide where flyers come from, whether picks and the footer appear, what happens
 * after a delete, and whether profile controls bypass the cache.
 */
public abstract class FlyerListBaseFragment extends DateBasedFragment {

    private static final String TAG = "FlyerListBaseFragment";
    /**
     * Stored in mInitialFlyerPosition once the initial flyer has left the screen. Because it is
     * negative, the onScroll check never fires again, so the calendar tab is selected only once.
     */
    private static final int POSITION_ALREADY_SCROLLED_OUT = -2;
    protected final boolean mSimpleFooter;
    protected BaseAdapter mAdapter;
    /**
     * A value of -1 means there is no initial flyer. A non-negative value is a list position that
     * onScroll watches until it scrolls out of view.
     */
    protected int mInitialFlyerPosition;
    private Profile mProfile;
    /**
     * The header the listener last added to the list. updateHeader removes it before asking for a
     * new one, so headers do not stack up across reloads.
     */
    private View mPreviousHeader;
    private NewListCreatedListener mNewListCreatedListener;
    /**
     * Replaced when the picks fetch succeeds and cleared when it fails. It is passed to every
     * adapter that setupFlyerListView builds, so a cached pass reuses whatever picks are already
     * held.
     */
    private List<RennoraPick> mPicks = new ArrayList<RennoraPick>();

    public FlyerListBaseFragment() {
        mSimpleFooter = false;

        mInitialFlyerPosition = -1;
    }

    public void setNewListCreatedListener(NewListCreatedListener newListCreatedListener) {
        mNewListCreatedListener = newListCreatedListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Crashlytics.setString("FRAGMENT", "FlyerListBaseFragment");

        // The list is rebuilt, and data reloaded, each time the activity is created.
        createList();
    }

    protected void createList() {
        updateHeader();

        // The "profile" argument must be present whenever refreshFlyers reaches the fetch branch,
        // because that branch calls mProfile.getId().
        mProfile = getArguments().getParcelable("profile");

        if (mIsCurrentlyVisible) {
            showProgress();
        }

        // The first load allows the cache, and a cache hit triggers a delayed uncached reload in
        // loadFlyersIntoView. The null refreshView means no pull indicator is involved.
        refreshFlyers(null, true);
    }

    /**
     * Update the set header on the flyer list.
     */
    public void updateHeader() {
        // getView is null before the view exists or after it is destroyed, and then the header and
        // adapter are left untouched.
        final View view = getView();

        if (view != null) {
            final ListView flyerList = (ListView) view.findViewById(R.id.flyerList);

            if (mPreviousHeader != null) {
                flyerList.removeHeaderView(mPreviousHeader);

                mPreviousHeader = null;
            }

            if (mNewListCreatedListener != null) {
                // The listener is expected to add its header to flyerList and report that header
                // back through the callback, which stores it for removal on the next call.
                mNewListCreatedListener.execute(flyerList, new OnCompleteAction() {
                    @Override
                    public void execute(View newHeader) {
                        mPreviousHeader = newHeader;
                    }
                });
            }

            // A placeholder adapter with empty lists and no footer, so the header shows while
            // loading. setupFlyerListView replaces it. It is set after the listener adds its
            // header, because older ListView versions reject headers added once an adapter is set.
            final FlyerAdapter adapter = new FlyerAdapter(FlyerListBaseFragment.this, new ArrayList<Flyer>(), new ArrayList<RennoraPick>(), null, mCurrentDate, true, getMoreAction());

            flyerList.setAdapter(adapter);
        }
    }

    /**
     * Single funnel that every source in refreshFlyers passes through, including the picks
     * callbacks.
     */
    private void continueLoading(List<Flyer> flyers, boolean cacheUsed, PullToRefreshBase<NonSwipingViewPager> refreshView) {
        loadFlyersIntoView(flyers, cacheUsed, refreshView);
    }

    private void loadFlyersIntoView(List<Flyer> flyers, boolean cacheUsed, PullToRefreshBase<NonSwipingViewPager> refreshView) {
        final View view = getView();
        final Activity activity = getActivity();

        // If the fragment is detached, the list is not rebuilt, but a cached result still
        // schedules the follow-up reload below.
        if ((view != null) && (activity != null)) {

            if (mIsCurrentlyVisible) {
                hideProgress();
            }

            final ListView flyerList = (ListView) view.findViewById(R.id.flyerList);
            final LayoutInflater layoutInflater = LayoutInflater.from(flyerList.getContext());

            setupFlyerListView(flyers, layoutInflater, flyerList, refreshView);
        }

        // Call again after a slight delay
        if (cacheUsed) {
            // new Handler() binds to the calling thread's looper, so this must run on a looper
            // thread. The reload passes useCache false to fetch fresh data, and a null refreshView
            // because no pull gesture is pending.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshFlyers(null, false);
                }
            }, 300);
        }
    }

    private void setupFlyerListView(List<Flyer> flyers,
                                    LayoutInflater layoutInflater,
                                    final ListView flyerList,
                                    PullToRefreshBase<NonSwipingViewPager> refreshView) {

        // The FlyerTag on the list carries visibility and emptiness. onShow and onHide flip
        // isVisible on whichever tag is current, and a fresh tag is made on every rebuild.
        final FlyerTag flyerTag = new FlyerTag();
        flyerTag.isVisible = mIsCurrentlyVisible;
        flyerTag.isEmpty = (flyers.size() == 0);
        flyerList.setTag(flyerTag);

        final View footer;

        // With no footer, the adapter receives null.
        if (shouldShowFooter()) {
            footer = createAddBuddiesFooter(layoutInflater);
        } else {
            footer = null;
        }

        final FragmentActivity activity = getActivity();
        // getFlyerAdapter is the override point for the adapter. mAdapter is replaced on every
        // load, and getFlyerCount and reportFlyersViewed read it.
        mAdapter = getFlyerAdapter(flyers, mPicks, footer, activity);

        flyerList.setAdapter(mAdapter);
        flyerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows whose tag is a FlyerViewHolder open a discussion. Untagged rows, such
                // as headers and footers, are ignored.
                if (view.getTag() != null) {
                    final FlyerAdapter.FlyerViewHolder flyerTag = (FlyerAdapter.FlyerViewHolder) view.getTag();

                    if (flyerTag != null) {
                        FlyerAdapter.openDiscussion(flyerTag.flyer, (RennoraBaseActivity) activity);
                    }
                }
            }
        });

        flyerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled = false;

                // If we are using the sticky list view, we need to go through the wrapped view
                if (view instanceof WrapperView) {
                    // StickyListHeadersListView wraps each row, so the FlyerViewHolder tag sits on
                    // the inner mItem view.
                    view = ((WrapperView) view).mItem;
                }

                if ((view != null) && (view.getTag() != null)) {
                    final View v = view;
                    final FlyerAdapter.FlyerViewHolder flyerTag = (FlyerAdapter.FlyerViewHolder) v.getTag();

                    if (flyerTag != null) {
                        final Flyer flyer = flyerTag.flyer;

                        if (flyer != null) {
                            // A long press opens the same action sheet as the adapter's "more"
                            // action, including the delete option.
                            getMoreAction().execute(flyer);
                        }

                        // The press counts as handled whenever a holder is found, even if it
                        // carries no flyer, so no click follows.
                        handled = true;
                    }
                }

                return handled;
            }
        });

        flyerList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fling state lowers the reveal threshold in onScroll from 25 dp to 18 dp and
                // changes how index-0 clamping runs.
                mIsFling = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            }

            // Per-listener animation state. The header starts as hidden, mActionBarHeight is
            // resolved lazily, and mPreviousScrollPosition is the baseline for the next scroll
            // delta.
            boolean mIsHidden = true;
            ObjectAnimator mHeaderAnimator;
            private int mActionBarHeight;
            private boolean mIsFling;
            ScrollPosition mPreviousScrollPosition;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // scroll listener report flyers viewed
                if (mIsCurrentlyVisible) {
                    // Views are only counted while this fragment is the visible one.
                    reportFlyersViewed(firstVisibleItem, visibleItemCount);
                }

                final ScrollPosition scrollPosition = getScrollPosition(flyerList);

                // once the initial flyer has scrolled out of view, select the first tab
                if ((mInitialFlyerPosition >= 0) && ((mInitialFlyerPosition < firstVisibleItem) || (mInitialFlyerPosition > firstVisibleItem + 1))) {
                    try {
                        mInitialFlyerPosition = POSITION_ALREADY_SCROLLED_OUT;

                        BusProvider.post(new SetSelectedTabEvent(TabBar.TAB_CALENDAR));

                    } catch (Exception e) {
                    }

                }

                final ScrollPosition testScrollPos = scrollPosition;

                // Here is the header animation.
                final View tag = (View) flyerList.getTag(R.id.magic_header);
                if (tag != null) {
                    if (mActionBarHeight == 0) {
                        // Resolves actionBarSize from the theme once, in pixels. The TypedArray
                        // must be recycled after reading.
                        final TypedArray values = getActivity().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });

                        mActionBarHeight = (int) values.getDimension(0, 0);

                        values.recycle();
                    }

                    final View mainheader = (View) flyerList.getTag(R.id.main_header);

                    // This forces the header to show up if our first index is zero and our bottom is zero.
                    if ((testScrollPos.index == 0) && (testScrollPos.bottom == 0) && (tag.getVisibility() == View.INVISIBLE)) {
                        tag.setTranslationY(0.0f);

                        tag.setVisibility(View.VISIBLE);
                    }

                    // Deltas are only computed when the same item index is first in both events,
                    // because bottom offsets of different items are not comparable. On an index
                    // change, only the new position is recorded.
                    if ((testScrollPos != null) && (mPreviousScrollPosition != null) && (testScrollPos.index == mPreviousScrollPosition.index)) {
                        // A positive diffY means the item moved down, toward the list's top.
                        // Example: a bottom of 400 that becomes 380 gives -20, content moving up.
                        final float diffY = (testScrollPos.bottom - mPreviousScrollPosition.bottom);

                        if (testScrollPos.index == 0) {
                            // the first item is showing, header should be totally visible and keep pace with scrolling

                            clearAnimation();

                            // Move the header along with the scroll, but never above the main header's top.
                            float calculatedYValue = tag.getTranslationY() + diffY;

                            // Both branches below amount to taking the larger of the calculated
                            // value and the main header's top. Example: with a top of -120, a
                            // calculated -150 becomes -120, while -80 stays -80.
                            int largestYValue = mainheader.getTop();

                            if ((mIsFling && (calculatedYValue < largestYValue))) {
                                tag.setTranslationY(largestYValue);
                            } else {
                                if (largestYValue > calculatedYValue) {
                                    tag.setTranslationY(largestYValue);
                                } else {
                                    tag.setTranslationY(calculatedYValue);
                                }
                            }

                            mIsHidden = false;

                            // Hide the header entirely once it is scrolled up past its height minus 50 dps.
                            final float bufferHeight = UIUtils.convertDpToPixel(50.0f, getActivity());

                            // The header hides once the translation is at or below -(height +
                            // buffer). Example: with height 200 and a 100 px buffer, -300 hides
                            // it, and it is moved to -(200 + action bar height).
                            if ((tag.getTranslationY() + bufferHeight) <= -tag.getHeight()) {
                                tag.setTranslationY(-tag.getHeight() + (-mActionBarHeight));

                                mIsHidden = true;
                            }

                            // If our translation goes over zero, clamp to zero
                            if (tag.getTranslationY() > 0) {
                                tag.setTranslationY(0);
                            }
                        } else {
                            // show the header on a large enough downward scroll, hide it on any upward scroll

                            final float minUpdate = UIUtils.convertDpToPixel(18.0f, getActivity());
                            // A downward delta of 25 dp always reveals the header, and 18 dp is
                            // enough while flinging. Any upward delta hides it.
                            final float minFastUpdate = UIUtils.convertDpToPixel(25.0f, getActivity());

                            if (diffY >= 0) {
                                if (((diffY >= minUpdate) && mIsFling) || (diffY >= minFastUpdate)) {
                                    if (mIsHidden) {
                                        // we want to start showing header
                                        mIsHidden = false;

                                        clearAnimation();

                                        // animate back to fully shown, which is zero
                                        mHeaderAnimator = ObjectAnimator.ofFloat(tag, "translationY", 0.0f);
                                        mHeaderAnimator.setDuration(400);
                                        mHeaderAnimator.start();

                                        tag.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                if (!mIsHidden) {
                                    mIsHidden = true;

                                    clearAnimation();

                                    // The hide target is above the action bar as well. Example: a
                                    // 200 px header with a 112 px bar animates to -312.
                                    final ObjectAnimator menuAnimator = ObjectAnimator.ofFloat(tag, "translationY", -tag.getHeight() + (-mActionBarHeight));
                                    menuAnimator.setDuration(400);
                                    menuAnimator.start();
                                }
                            }
                        }
                    }
                }

                // Recorded on every event, so the next delta compares consecutive scroll
                // callbacks.
                mPreviousScrollPosition = testScrollPos;
            }

            // Cancels the running show animation, so a manual translation or a new animation does
            // not fight it.
            private void clearAnimation() {
                if (mHeaderAnimator != null) {
                    mHeaderAnimator.cancel();

                    mHeaderAnimator = null;
                }
            }
        });

        ((StickyListHeadersListView) flyerList).setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {

            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition,
                                      long headerId, boolean currentlySticky, int xPos) {
                // The sticky header's tag is expected to be its Flyer.
                final Flyer flyer = (Flyer) header.getTag();
                final View headerIcon = header.findViewById(R.id.flyerHeaderThumbnailImage);

                // A tap whose x falls inside the thumbnail's width (xPos > 0) opens the profile.
                // Any other tap opens the discussion with card-flip transitions.
                if ((xPos > 0) && (headerIcon != null) && (headerIcon.getWidth() > xPos)) {
                    BusProvider.post(new ViewProfileEvent(flyer.getProfile(), mCurrentDate));
                } else if (flyer != null) {
                    final ViewDiscussionEvent event = new ViewDiscussionEvent(flyer, flyer.getTitle(), true);

                    event.setAnimations(new Pair<Integer, Integer>(R.animator.card_flip_right_in, R.animator.card_flip_right_out));
                    event.setExitAnimations(new Pair<Integer, Integer>(R.animator.card_flip_left_in, R.animator.card_flip_left_out));

                    BusProvider.post(event);
                }
            }

        });

        // Stops the pull-to-refresh indicator only after the new adapter is in place.
        if (refreshView != null) {
            refreshView.onRefreshComplete();
        }

        if (mIsCurrentlyVisible) {
            // Re-marks the freshly created FlyerTag as visible and runs the base show logic.
            onShow();
        }
    }

    /**
     * Builds the action sheet callback shared by long press and the adapters. Its delete option
     * runs DeleteFlyerCommand for the flyer's id.
     */
    final Action1<Flyer> getMoreAction() {
        return new Action1<Flyer>() {
            @Override
            public void execute(final Flyer flyer) {
                // Goes through runOnActivity to obtain the FragmentActivity that the action sheet
                // is shown on.
                FlyerListBaseFragment.this.runOnActivity(new BaseFragment.ActivityAction() {
                    @Override
                    public void execute(FragmentActivity activity) {

                        ActionUtil.showFlyerActions((RennoraBaseActivity) activity, flyer, null, new Action() {
                            @Override
                            public void execute() {
                                new DeleteFlyerCommand(flyer.getId()) {
                                    @Override
                                    public void onSuccess() {
                                        // On success, a RefreshListEvent is posted to the bus and
                                        // the subclass's flyerDeleted hook runs. On failure, a
                                        // toast is shown.
                                        BusProvider.post(new RefreshListEvent());

                                        flyerDeleted(flyer);
                                    }

                                    @Override
                                    public void onFailure() {
                                        Toast.makeText(FlyerListBaseFragment.this.getActivity(), "Unable to delete Adventure", Toast.LENGTH_LONG).show();
                                    }
                                }.execute();
                            }
                        }, null);
                    }
                });
            }
        };
    }

    private View createAddBuddiesFooter(LayoutInflater layoutInflater) {
        // The footer is always inflated. Only its find-buddies button is conditional.
        final View footerView = FontUtil.inflate(layoutInflater, R.layout.flyer_navigation_controls, null);
        final User user = RennoraApplication.getCurrentUser();
        final ServerStatus serverStatus = RennoraApplication.getServerStatus();

        // if the current user has fewer than 10 followers and invites are allowed, show find your buddies button
        if ((user != null) && (!user.isGuest())) {
            // Example: a non-guest with 9 followers sees the button if the server allows invites,
            // while one with 10 does not. A null ServerStatus hides it.
            if ((user.getFollowerIds().size() < 10) && ((serverStatus != null) && (serverStatus.isUsersCanInvite()))) {
                final View addBuddies = footerView.findViewById(R.id.findBuddies);
                addBuddies.setVisibility(View.VISIBLE);

                addBuddies.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BusProvider.post(new FindYourBuddiesEvent(null, null));
                    }
                });

            }
        }

        return footerView;
    }

    /**
     * Source priority: flyers returned by the subclass, then the profile's starting flyer, then a
     * server fetch.
     */
    protected void refreshFlyers(final PullToRefreshBase<NonSwipingViewPager> refreshView, final boolean useCache) {
        // Reuse flyers that are already loaded, if any
        final List<Flyer> existingFlyers = getExisitingFlyersFromEventOnReturn();

        if ((existingFlyers != null) && (existingFlyers.size() > 0)) {
            // Reused flyers pass cacheUsed false, so no follow-up reload is scheduled and no picks
            // are fetched.
            continueLoading(existingFlyers, false, refreshView);
        } else {
            final Profile profile = getProfile();

            if ((profile != null) && (profile.getStartingFlyer() != null)) {
                // A profile with a starting flyer shows just that one flyer.
                final ArrayList<Flyer> backstageFlyers = new ArrayList<Flyer>();

                backstageFlyers.add(profile.getStartingFlyer());

                continueLoading(backstageFlyers, false, refreshView);
            } else {
                final GetFlyerListCommand.FlyerRequestType flyerType = getFlyerType();

                // The cache is only allowed when requested and when the subclass does not use
                // profile controls.
                final GetFlyerListCommand getRennoraListCommand = new GetFlyerListCommand(mCurrentDate, mProfile.getId(), (useCache && !useProfileControls()), flyerType, null) {
                    @Override
                    public void onSuccess(final ArrayList<Flyer> finalFlyers, final boolean cacheUsed) {
                        final ArrayList<Flyer> flyers = new ArrayList<Flyer>();

                        // For the current profile's flyers, only the last element is kept.
                        // Example: [a, b, c] becomes [c], and a one-item or empty list is kept as
                        // is.
                        if (flyerType == GetFlyerListCommand.FlyerRequestType.CurrentProfileFlyers) {
                            if (finalFlyers != null) {
                                if (finalFlyers.size() > 1) {
                                    flyers.add(finalFlyers.get(finalFlyers.size() - 1));
                                } else {
                                    flyers.addAll(finalFlyers);
                                }
                            }
                        } else {
                            flyers.addAll(finalFlyers);
                        }

                        final FragmentActivity activity = FlyerListBaseFragment.this.getActivity();

                        // If the fragment is detached by the time results arrive, they are
                        // dropped.
                        if (activity != null) {
                            // Picks are fetched only for fresh results. A cached pass keeps the
                            // current mPicks, and the follow-up uncached pass loads them.
                            if (!cacheUsed && shouldLoadPicks()) {
                                new GetRennoraPicksCommand(mCurrentDate) {
                                    @Override
                                    public void onSuccess(List<RennoraPick> picks) {
                                        mPicks = picks;

                                        continueLoading(flyers, cacheUsed, refreshView);
                                    }

                                    @Override
                                    public void onFailure() {
                                        // Stale picks are dropped, and the flyers still load
                                        // without them.
                                        mPicks.clear();

                                        continueLoading(flyers, cacheUsed, refreshView);
                                    }
                                }.execute();
                            } else {
                                continueLoading(flyers, cacheUsed, refreshView);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        super.onFailure();

                        // Stops the pull indicator so a failed pull does not keep spinning.
                        if (refreshView != null) {
                            refreshView.onRefreshComplete();
                        }
                    }
                };

                // The fetch runs with no delay when this fragment is visible and 50 ms later when
                // it is not.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getRennoraListCommand.execute();
                    }
                }, mIsCurrentlyVisible ? 0 : 50);

            }
        }
    }

    /**
     * Subclasses that override this must still return a FlyerAdapter, because
     * handlePushNewPostEvent and getFlyerCount cast mAdapter to it.
     */
    protected BaseAdapter getFlyerAdapter(List<Flyer> flyers, List<RennoraPick> picks, View footer, final FragmentActivity activity) {
        return new FlyerAdapter(this, flyers, picks, footer, mCurrentDate, false, getMoreAction());
    }

    /**
     * Default request type. A subclass returning CurrentProfileFlyers gets the last-item trimming
     * in refreshFlyers.
     */
    protected GetFlyerListCommand.FlyerRequestType getFlyerType() {
        return GetFlyerListCommand.FlyerRequestType.TodaysAdventures;
    }

    protected PullToRefreshBase.OnRefreshListener<NonSwipingViewPager> getRefreshListener() {
        return new PullToRefreshBase.OnRefreshListener<NonSwipingViewPager>() {
            @Override
            public void onRefresh(PullToRefreshBase<NonSwipingViewPager> refreshView) {
                // A pull always bypasses the cache and hands over the view, so onRefreshComplete
                // can be called when loading ends.
                refreshFlyers(refreshView, false);
            }
        };
    }

    @Override
    public void onShow() {
        super.onShow();

        final View view = getView();

        if (view != null) {
            final ListView flyerList = (ListView) view.findViewById(R.id.flyerList);

            if (flyerList != null) {
                // The tag is replaced on every rebuild, so only the current tag is updated.
                // setupFlyerListView creates it with the visibility at that moment.
                final FlyerTag flyerTag = (FlyerTag) flyerList.getTag();

                if (flyerTag != null) {
                    flyerTag.isVisible = true;
                }
            }
        }
    }

    @Override
    public void onHide() {
        super.onHide();

        final View view = getView();

        if (view != null) {
            final ListView flyerList = (ListView) view.findViewById(R.id.flyerList);

            if (flyerList != null) {
                final FlyerTag flyerTag = (FlyerTag) flyerList.getTag();

                if (flyerTag != null) {
                    flyerTag.isVisible = false;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment take part in the options menu callbacks.
        setHasOptionsMenu(true);
    }

    protected void forceListRefresh() {
        if (mIsCurrentlyVisible) {
        }
    }

    // Passes a pushed new post on to the adapter
    public void handlePushNewPostEvent(PushNewPostEvent event) {
        if (mAdapter != null) {
            ((FlyerAdapter) mAdapter).handlePushNewPostEvent(event);
        }
    }

    /**
     * The implementer adds its header to flyerList and passes that view to onCompleteAction, so
     * the fragment can remove it on the next updateHeader.
     */
    public interface NewListCreatedListener {
        void execute(ListView flyerList, OnCompleteAction onCompleteAction);
    }

    /**
     * Consulted only when results did not come from the cache.
     */
    protected abstract boolean shouldLoadPicks();

    /**
     * A non-empty result skips both the starting flyer and the server fetch.
     */
    protected abstract List<Flyer> getExisitingFlyersFromEventOnReturn();

    /**
     * A profile with a starting flyer makes the list show only that flyer.
     */
    protected abstract Profile getProfile();

    protected abstract boolean shouldShowFooter();

    /**
     * Called after a successful delete, following the RefreshListEvent post.
     */
    protected abstract void flyerDeleted(Flyer flyer);

    /**
     * Returning true forces the server fetch to skip the cache.
     */
    protected abstract boolean useProfileControls();

    public int getFlyerCount() {
        // Returns 0 before any adapter is built, or when the adapter has no flyer list.
        return ((mAdapter != null) && ((FlyerAdapter) mAdapter).getFlyers() != null) ? ((FlyerAdapter) mAdapter).getFlyers().size() : 0;
    }

    private void reportFlyersViewed(int firstVisibleItem, int visibleItemCount) {
        // Example: first position 4 with 3 visible items checks positions 4 and 5. Only positions
        // whose adapter view type is 1 are read as flyers.
        for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount - 1; i++) {
            if (mAdapter.getItemViewType(i) == 1) {
                final Flyer flyer = (Flyer) mAdapter.getItem(i);

                if (flyer != null) {
                    // ViewTracker is told once per flyer object, guarded by its viewed flag, while
                    // EventManager is told on every scroll callback.
                    if (!flyer.isViewed()) {
                        flyer.setViewed(true);

                        ViewTracker.flyerViewed(flyer.getFlyerId());
                    }

                    // digest for eventmanager
                    EventManager.viewedFlyer(flyer.getId());
                }
            }
        }
    }

    public boolean isFlyerAtCenter() {
        boolean result = false;

        final View view = getView();

        if ((view != null) && (mAdapter != null) && (mAdapter.getCount() > 0)) {
            final ListView flyerListView = (ListView) view.findViewById(R.id.flyerList);

            if (flyerListView != null) {
                // Children are scanned by index from 0 to 4 relative to the first visible row, so
                // at most five rows are tested.
                final int firstPosition = flyerListView.getFirstVisiblePosition() - flyerListView.getHeaderViewsCount();
                final int testTotal = 5;

                for (int i = firstPosition; i < firstPosition + testTotal; i++) {
                    final View child = flyerListView.getChildAt(i - firstPosition);

                    if ((child != null) && (child instanceof ViewGroup)) {
                        final FlyerListItemView flyerItem = findFirstFlyerView((ViewGroup) child);

                        if (flyerItem != null) {
                            // Returns true as soon as any scanned row's flyer view intersects the
                            // vertical center of the fragment's view.
                            if (UIUtils.viewIntersectsVerticalCenter(flyerItem, view)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Searches depth-first, but descends only into the first child that is a FlyerListItemView or
     * a ViewGroup, then stops. Siblings after that child are never examined.
     */
    private FlyerListItemView findFirstFlyerView(ViewGroup viewGroup) {
        FlyerListItemView result = null;

        for (int j = 0; j < viewGroup.getChildCount(); j++) {
            final View view = viewGroup.getChildAt(j);

            if (view instanceof FlyerListItemView) {
                result = (FlyerListItemView) view;

                break;
            } else if (view instanceof ViewGroup) {
                result = findFirstFlyerView((ViewGroup) view);
                break;
            }
        }
        return result;
    }

}
