/*
 * Hosts a swipeable pager with one DayViewFragment page per calendar day, plus the action bar
 * controls above it. newInstance packs a start date and an optional flyer id into the arguments.
 * onActivityCreated reads them back and builds a StatePagerAdapter, which maps each pager position
 * to a day counted from a fixed first date. Each time the pager settles on a new page, the adapter
 * rewrites the day title and arrows, records the date in RennoraApplication and may start the
 * story tutorial for a day with no flyers. Pull-to-refresh is forwarded to the visible page, and a
 * shared-preferences visit counter decides when to show a hint that points to the three-day view.
 */
package com.rennora.rennora.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.commands.GetMostRecentFlyerDateCommand;
import com.rennora.rennora.events.SetSelectedTabEvent;
import com.rennora.rennora.events.ViewThreeDayCalendarEvent;
import com.rennora.rennora.model.TutorialType;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.TabBar;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

public class DayPagerFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Argument keys. The date is stored as its ISO string from DateTime.toString and is parsed
     * back by the DateTime(Object) constructor in onActivityCreated.
     */
    private static final String CURRENT_DATE = "current_date";
    private static final String CURRENT_FLYER_ID = "current_flyer_id";
    private DateTime mCurrentDate;
    private ViewPager mPager;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Flyer id from the arguments, or null when newInstance got an empty one; it is handed to the
     * adapter, which gives it only to the first page it builds.
     */
    private String mCurrentFlyerId;

    public static DayPagerFragment newInstance(DateTime currentDate, String flyerId) {
        DayPagerFragment fragment = new DayPagerFragment();
        Bundle arguments = new Bundle();
        arguments.putString(CURRENT_DATE, currentDate.toString());
        // An empty or null id is left out, so the later getString with a null default returns
        // null.
        if (!TextUtils.isEmpty(flyerId)) {
            arguments.putString(CURRENT_FLYER_ID, flyerId);
        }
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = FontUtil.inflate(inflater, R.layout.fragment_day, container, false);
        mPager = (ViewPager) inflate.findViewById(R.id.three_day_pager);

        swipeLayout = (SwipeRefreshLayout) inflate.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        return inflate;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume counts as one more visit, and the hint is then checked again against the new
        // count.
        update3DayViewCount(getActivity());
        updateTapHereVisibility(getActivity(), getView());
    }

    /**
     * Returns the date of the page that is currently primary, or null when the pager, its adapter
     * or a primary item does not exist yet, for example before onActivityCreated has attached the
     * adapter.
     */
    public DateTime getCurrentPagerDate() {
        final DateTime currentDate;
        if (mPager != null) {
            StatePagerAdapter adapter = (StatePagerAdapter) mPager.getAdapter();
            if (adapter != null) {
                DayViewFragment currentPrimaryItem = (DayViewFragment) adapter.getCurrentPrimaryItem();
                if (currentPrimaryItem != null) {
                    currentDate = currentPrimaryItem.getCurrentDate();
                } else {
                    currentDate = null;
                }
            } else {
                currentDate = null;
            }
        } else {
            currentDate = null;
        }
        return currentDate;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        String currentDate = arguments.getString(CURRENT_DATE);
        mCurrentFlyerId = arguments.getString(CURRENT_FLYER_ID, null);


        // mCurrentDate must be set before getAdapter is called, because the adapter constructor
        // computes its starting index from this date.
        mCurrentDate = new DateTime(currentDate);
        StatePagerAdapter adapter = getAdapter(getChildFragmentManager());
        // By this point getView() returns the inflated root, which the adapter keeps for its
        // action bar updates; during onCreateView it would still be null.
        mPager.setAdapter(adapter);
        // Opens on the page for the requested date; when that date is today, the index is 3001.
        mPager.setCurrentItem(adapter.getStartingPagerNumber());
        // Tells bus listeners to mark the calendar tab as selected.
        BusProvider.post(new SetSelectedTabEvent(TabBar.TAB_CALENDAR));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public StatePagerAdapter getAdapter(final FragmentManager childFragmentManager) {
        return new StatePagerAdapter(childFragmentManager, mCurrentDate, mCurrentFlyerId, getActivity(), mPager, getView());
    }

    @Override
    public void resuming() {
        super.resuming();
        // Does the same bookkeeping as onResume for the base class's resuming callback, so each of
        // these calls also increments the visit counter.
        update3DayViewCount(getActivity());
        updateTapHereVisibility(getActivity(), getView());
    }

    @Override
    public void onRefresh() {
        // Passes the swipe layout to the visible day's refreshFlyers with false; nothing happens
        // when no page is primary yet.
        StatePagerAdapter adapter = (StatePagerAdapter) mPager.getAdapter();
        if (adapter != null) {
            DayViewFragment currentPrimaryItem = (DayViewFragment) adapter.getCurrentPrimaryItem();
            if (currentPrimaryItem != null) {
                currentPrimaryItem.refreshFlyers(swipeLayout, false);
            }
        }
    }

    /**
     * Hides the three-day hint first, then shows it only if the user has never tapped a three-day
     * control and the screen has been counted more than 14 times. Example: the counter is
     * incremented before this check, so without a tap the hint first appears on the 15th counted
     * visit.
     */
    private static void updateTapHereVisibility(FragmentActivity activity,View rootView) {
        if (rootView != null && activity != null) {
            View hintText = rootView.findViewById(R.id.action_bar_day_hint);
            hintText.setVisibility(View.INVISIBLE);
            if (!DayPagerFragment.hasClickedThreeDay(activity) && DayPagerFragment.get3DayViewCount(activity) > 14) {
                if (hintText.getVisibility() != View.VISIBLE) {
                    hintText.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    /**
     * The tutorial flags live in the private "account_data" preferences; with a null activity the
     * flag reads as not clicked.
     */
    private static boolean hasClickedThreeDay(FragmentActivity activity) {
        SharedPreferences prefs = getPreferencesForTutorials(activity);
        if(prefs != null){
            return prefs.getBoolean("hasClicked3Day", false);
        }
        return false;
    }

    /**
     * Set when either three-day control is tapped; after that, updateTapHereVisibility keeps the
     * hint hidden.
     */
    private static void markClickedThreeDay(FragmentActivity activity) {
        SharedPreferences prefs = getPreferencesForTutorials(activity);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("hasClicked3Day", true);
            editor.apply();
        }
    }

    /**
     * Visit count under the key hasSeen3Day; returns 0 when the key is unset or there is no
     * activity.
     */
    private static int get3DayViewCount(FragmentActivity activity) {
        SharedPreferences prefs = getPreferencesForTutorials(activity);
        if(prefs != null){
            return prefs.getInt("hasSeen3Day", 0);
        }
        return 0;
    }

    /**
     * Reads the visit count, increments it, writes it back asynchronously through apply and
     * returns the new value; returns 0 without an activity.
     */
    private static int update3DayViewCount(FragmentActivity activity) {
        SharedPreferences prefs = getPreferencesForTutorials(activity);
        if(prefs != null) {
            int current = prefs.getInt("hasSeen3Day", 0);
            SharedPreferences.Editor editor = prefs.edit();
            current++;
            editor.putInt("hasSeen3Day", current);
            editor.apply();
            return current;
        }
        return 0;
    }

    private static SharedPreferences getPreferencesForTutorials(FragmentActivity activity) {
        if(activity == null){
            return null;
        }
        return activity.getSharedPreferences("account_data", Context.MODE_PRIVATE);
    }


    /**
     * Maps pager positions to calendar days: position n is mFirstSupportedDate plus n days. Each
     * page is a DayViewFragment that the state adapter creates only when it is needed.
     */
    public static class StatePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Length of the whole pager range in years, measured from the first supported date.
         */
        protected static final int NUM_YEARS_IN_ADVANCE = 30;
        /**
         * Position of the day the pager opens on; the fragment created at this position is flagged
         * as currently visible.
         */
        public int mCurrentDayIndex;
        /**
         * Last object passed to setPrimaryItem. It lets repeated calls for the same page be
         * skipped, and getCurrentPagerDate and onRefresh read it.
         */
        private BaseFragment mCurrentPrimaryItem;
        public DateTime mFirstSupportedDate;
        public DateTime mLastSupportedDate;
        public int mTotalNumDays;
        /**
         * Held weakly, so the adapter does not keep the activity, the pager or the fragment root
         * from being garbage-collected.
         */
        private final WeakReference<FragmentActivity> mFragmentActivityReference;
        private final WeakReference<ViewPager> mViewPagerWeakReference;
        private final WeakReference<View> mFragmentView;
        /**
         * Flyer id for the first fragment created; cleared once that fragment exists.
         */
        public String mStartingFlyerId;

        public StatePagerAdapter(FragmentManager fm, DateTime date, String startingFlyerId, FragmentActivity currentActivity, ViewPager viewPager, View view) {
            super(fm);
            this.mFragmentActivityReference = new WeakReference<>(currentActivity);
            mViewPagerWeakReference = new WeakReference<>(viewPager);
            mFragmentView = new WeakReference<>(view);
            this.mStartingFlyerId = startingFlyerId;

            centerAroundDate(date);
        }

        @Override
        public int getCount() {
            return mTotalNumDays;
        }

        public BaseFragment instantiateFragment(final int indexStart) {
            // Positions below 10 return null, and getItem replaces that with an empty
            // DummyFragment, so the first ten days of the range never get a real page.
            if (indexStart < 10) {
                return null;
            }

            // Example: position 3001 gives today's midnight, because the range starts 3001 days
            // before it.
            DateTime date = mFirstSupportedDate.plusDays(indexStart);
            return createFragmentForAdapter(indexStart, date);

        }

        public BaseFragment createFragmentForAdapter(int indexStart, DateTime date) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("date", date);
            arguments.putString("flyerId", mStartingFlyerId);
            DayViewFragment dayViewFragment = DayViewFragment.newInstance(arguments);

            // Only the page for the starting index is marked visible when it is created; every
            // other page starts as not visible.
            dayViewFragment.mIsCurrentlyVisible = indexStart == this.mCurrentDayIndex;
            // Cleared so that only the first page created carries the flyer id.
            mStartingFlyerId = null;
            return dayViewFragment;
        }

        public void centerAroundDate(DateTime date) {
            // The range starts 3001 days before today's midnight and spans NUM_YEARS_IN_ADVANCE
            // years, which is 10957 or 10958 pages depending on leap days. Today therefore sits at
            // index 3001, and the range is recomputed from the clock each time this method runs.
            mFirstSupportedDate = new DateTime().withTimeAtStartOfDay().minusDays(3001);
            mLastSupportedDate = mFirstSupportedDate.plusYears(NUM_YEARS_IN_ADVANCE);
            mTotalNumDays = Days.daysBetween(mFirstSupportedDate, mLastSupportedDate).getDays();

            setCurrentDate(date);
        }

        public DateTime getDateForIndex(int index) {
            return mFirstSupportedDate.plusDays(index);
        }

        /**
         * Counts whole days from the first supported date, so any time later on the same day still
         * maps to that day's index; dates before the range give negative numbers.
         */
        public int getAdapterIndex(DateTime date) {
            return Days.daysBetween(mFirstSupportedDate, date).getDays();
        }

        private DateTime getToday() {
            final DateTime today = new DateTime();
            return today.toDateMidnight().toDateTime();
        }

        @Override
        public Fragment getItem(int position) {
            // A null from instantiateFragment becomes a blank DummyFragment, so every position the
            // framework asks for gets a page.
            BaseFragment baseFragment = instantiateFragment(position);
            if (baseFragment == null) {
                baseFragment = new DummyFragment();
            }


            return baseFragment;
        }


        public void setCurrentDate(DateTime date) {
            mCurrentDayIndex = getAdapterIndex(date);
        }

        public int getStartingPagerNumber() {
            return mCurrentDayIndex;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // ViewPager calls setPrimaryItem again and again for the same page, so the action bar
            // and tutorial checks run only when the primary page changes; a null object also
            // passes this check.
            if (mCurrentPrimaryItem != object || object == null) {
                mCurrentPrimaryItem = (BaseFragment) object;


                final DateTime dateForIndex = getDateForIndex(position);
                updateActionbar(dateForIndex);

                // Cache entries are keyed by the day's start-of-day string. With no cached flyers,
                // the newest-flyer lookup runs, and the story tutorial starts if it reports none
                // and the activity still exists. A cached but empty list starts the tutorial
                // directly.
                GetFlyerListCommand.FlyerCache flyerCache = GetFlyerListCommand.sFlyerCache.get(dateForIndex.withTimeAtStartOfDay().toString());
                if(flyerCache == null || flyerCache.flyers == null){
                    new GetMostRecentFlyerDateCommand(dateForIndex){

                        @Override
                        public void onSuccess(boolean hasFlyers, boolean isYesterday) {
                            if(!hasFlyers) {
                                RennoraBaseActivity activity = (RennoraBaseActivity) mFragmentActivityReference.get();
                                if (activity != null) {
                                    activity.runTutorial(TutorialType.startYourStory);
                                }
                            }

                        }
                    }.execute();

                }else if(flyerCache.flyers.size() == 0){
                    ((RennoraBaseActivity) mFragmentActivityReference.get()).runTutorial(TutorialType.startYourStory);
                }


            }
        }

        public boolean isInnerChildScrolledToTop() {
            boolean isTopped;
            // Returns true only when the primary page has a flyerList ListView showing its first
            // row, with that row's top at 0 and the list at the top of its parent. A missing view
            // or list gives false, and a list with no children counts as at the top if the other
            // checks pass.
            if (mCurrentPrimaryItem==null || mCurrentPrimaryItem.getView() == null) {
                isTopped = false;
            } else {
                ListView list = (ListView) mCurrentPrimaryItem.getView().findViewById(R.id.flyerList);
                if(list == null){
                    isTopped = false;
                }else{
                    View firstChild = list.getChildAt(0);
                    isTopped = (firstChild == null || firstChild.getTop() == 0) && (list.getFirstVisiblePosition() == 0) && (list.getTop() == 0);
                }
            }
            return isTopped;
        }

        public BaseFragment getCurrentPrimaryItem() {
            return mCurrentPrimaryItem;
        }

        /**
         * Rebuilds the action bar for the new page: title, arrow visibility, click handlers, hint
         * state and the application-wide current date. Does nothing once the activity or the
         * fragment root has been collected.
         */
        private void updateActionbar(final DateTime currentDate) {
            final FragmentActivity activity = this.mFragmentActivityReference.get();
            final View view = mFragmentView.get();
            if (activity != null && view != null) {
                final View dayLeftArrow = view.findViewById(R.id.day_left_arrow);
                final TextView dayTitleTextView = (TextView) view.findViewById(R.id.day_title);
                final View dayRightArrow = view.findViewById(R.id.day_right_arrow);



                // The right arrow jumps back to today, so it is hidden when today is already
                // shown.
                dayRightArrow.setVisibility(currentDate.withTimeAtStartOfDay().isEqual(DateTime.now().withTimeAtStartOfDay()) ? View.INVISIBLE : View.VISIBLE);


                dayTitleTextView.setText(getStringForDay(currentDate, activity));

                final View tapHereHint = view.findViewById(R.id.action_bar_day_hint);
                // The left arrow and the hint do the same thing: they request the three-day
                // calendar for this page's date, record the tap so the hint stays hidden, and
                // remove the hint from the layout. The listeners are replaced on every page
                // change, so they always carry the current page's date.
                dayLeftArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BusProvider.post(new ViewThreeDayCalendarEvent(currentDate));

                        DayPagerFragment.markClickedThreeDay(activity);
                        tapHereHint.setVisibility(View.GONE);
                    }
                });
                tapHereHint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BusProvider.post(new ViewThreeDayCalendarEvent(currentDate));

                        DayPagerFragment.markClickedThreeDay(activity);
                        tapHereHint.setVisibility(View.GONE);
                    }
                });

                // Checked again here without bumping the visit counter, because this method runs
                // on every page change.
                DayPagerFragment.updateTapHereVisibility(activity, view);


                dayRightArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewPager viewPager = mViewPagerWeakReference.get();
                        if (viewPager != null) {
                            // The index for the current moment is computed at click time, from the
                            // first supported date fixed when the adapter was built.
                            viewPager.setCurrentItem(getAdapterIndex(new DateTime()));
                        }
                    }
                });


                DateTime realNow = DateTime.now();
                // Today and earlier pages record the real current moment as the application date.
                if (currentDate.withTimeAtStartOfDay().isBefore(realNow.plusDays(1).withTimeAtStartOfDay())) {
                    RennoraApplication.setCurrentDate(realNow);
                } else {
                    RennoraApplication.setCurrentDate(currentDate.withDate(realNow.getYear(), realNow.getMonthOfYear(), realNow.getDayOfMonth()));
                }
            }

        }

        /**
         * Compares with equals against today's midnight, which matches the start-of-day dates this
         * adapter produces; for example, position 3002 gives the tomorrow string. Any other date
         * falls back to an abbreviated month name and the day of the month.
         */
        private String getStringForDay(DateTime date, FragmentActivity activity) {
            final DateTime today  = new DateTime().withTimeAtStartOfDay();

            if (date.equals(today)) {
                return activity.getResources().getString(R.string.today);
            } else if (date.minusDays(1).equals(today)) {
                return activity.getResources().getString(R.string.tomorrow);
            } else if (date.plusDays(1).equals(today)) {
                return activity.getResources().getString(R.string.yesterday);
            } else {
                return date.toString(DateTimeFormat.forPattern("MMM d"));
            }
        }
    }
}
