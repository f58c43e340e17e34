/*
 * Pages through three-day windows in a ViewPager, one ThreeDayCalendarFragment per page, and keeps
 * the header title, the arrows and the application's current date in step with the visible page.
 * StatePagerAdapter maps a page index to a window start date, counted in three-day steps from a
 * first supported date set 3001 days before the starting date, so the starting date lands near
 * page 1000. When a page becomes primary, the adapter rewrites the header found in this fragment's
 * view. onResume launches the left-right tutorial the first time, using a flag kept in shared
 * preferences.
 */
package com.rennora.rennora.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.events.SetSelectedTabEvent;
import com.rennora.rennora.events.ViewMonthCalendarEvent;
import com.rennora.rennora.model.TutorialType;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.TabBar;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class ThreeDayPagerFragment extends BaseFragment {
    private ViewPager mPager;
    private DateTime mCurrentDate;
    private static final String HAS_SEEN_THREE_DAY_TUTORIAL = "hasSeenThreeDayTutorial";

    public static ThreeDayPagerFragment newInstance(DateTime startingDate) {

        Bundle args = new Bundle();
        args.putString("current_date", startingDate.toString());
        ThreeDayPagerFragment fragment = new ThreeDayPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any error from unregistering is swallowed, so destruction still continues.
        try {
            BusProvider.unregister(this);
        } catch (Throwable t) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = FontUtil.inflate(inflater, R.layout.fragment_three_day, container, false);
        mPager = (ViewPager)v.findViewById(R.id.three_day_pager);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set the current date
        String current_date = getArguments().getString("current_date");
        mCurrentDate = new DateTime(current_date);

        // Must run after onCreateView, because the adapter receives mPager and getView(), and it
        // uses the latter as the header container.
        StatePagerAdapter adapter = getAdapter(getChildFragmentManager());
        // Replaces the index the constructor set for today, so the pager opens on the page that
        // holds the argument date.
        adapter.setCurrentDate(mCurrentDate);
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(adapter.getStartingPagerNumber());
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Showing this pager always selects TabBar.TAB_CALENDAR.
        BusProvider.post(new SetSelectedTabEvent(TabBar.TAB_CALENDAR));
    }

    public StatePagerAdapter getAdapter(FragmentManager manager) {
        return new StatePagerAdapter(manager, mCurrentDate, getActivity(), mPager, getView());
    }

    private static class StatePagerAdapter extends FragmentStatePagerAdapter {

        protected static final int NUM_YEARS_IN_ADVANCE = 30;

        /**
         * Weak references let the adapter hold the activity, the pager and the header view without
         * keeping them alive. The activity and pager references are null-checked where they are
         * used, and updateActionbar checks the header view.
         */
        private final WeakReference<Activity> mHostActivity;
        private final WeakReference<ViewPager> mHostPager;
        private final WeakReference<View> mView;
        public DateTime mFirstSupportedDate;
        public DateTime mLastSupportedDate;
        public int mTotalNumDays;
        /**
         * Index of the page holding the date last passed to setCurrentDate; the pager opens on
         * this item.
         */
        public int mCurrentDayIndex;

        public StatePagerAdapter(FragmentManager fm, DateTime startTime, Activity hostActivity, ViewPager hostPager, View actionbar) {
            super(fm);
            centerAroundDate(startTime);
            mHostActivity = new WeakReference<Activity>(hostActivity);
            mHostPager = new WeakReference<ViewPager>(hostPager);
            mView = new WeakReference<View>(actionbar);
        }

        @Override
        public int getCount() {
            // Integer division over the whole range: 30 years is about 10,957 days, which gives
            // 3,652 pages.
            return mTotalNumDays / 3;
        }

        public BaseFragment instantiateFragment(int adapterIndex) {
            // the first 10 pages get no calendar fragment
            if (adapterIndex < 10) {
                return null;
            } else {
                DateTime date = mFirstSupportedDate.plusDays(adapterIndex * 3);
                return createFragmentForAdapter(adapterIndex, date);
            }
        }

        public BaseFragment createFragmentForAdapter(int adapterIndex, DateTime date) {
            return ThreeDayCalendarFragment.newInstance(date);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            ThreeDayCalendarFragment pcf = object instanceof ThreeDayCalendarFragment ? (ThreeDayCalendarFragment) object : null;
            DateTime date = this.getDateForIndex(position);
            // The header follows the primary page: for position p it shows the window that starts
            // mFirstSupportedDate plus 3p days.
            updateActionbar(date, mView.get());
        }

        public void centerAroundDate(DateTime date) {
            // Starting 3001 days back puts the given date at day offset 3001, which truncates to
            // index 1000. Page 1000 starts 3000 days in, the day before that date, and its
            // calendar fragment then makes the date itself the middle day.
            mFirstSupportedDate = date.withTimeAtStartOfDay().minusDays(3001);
            mLastSupportedDate = mFirstSupportedDate.plusYears(NUM_YEARS_IN_ADVANCE);
            mTotalNumDays = Days.daysBetween(mFirstSupportedDate, mLastSupportedDate).getDays();
            // The default opening page is the one holding today; setCurrentDate can move it.
            setCurrentDate(this.getToday());
        }

        public DateTime getDateForIndex(int index) {
            return mFirstSupportedDate.plusDays(index * 3);
        }

        public int getAdapterIndex(DateTime date) {
            // Float division followed by an int cast truncates, so every day of a window maps to
            // the same page: offsets 3000, 3001 and 3002 all give 1000.
            return (int) ((float) Days.daysBetween(mFirstSupportedDate, date).getDays() / 3.0f);
        }

        private DateTime getToday() {
            return new DateTime().toDateMidnight().toDateTime();
        }

        @Override
        public Fragment getItem(int adapterIndex) {
            BaseFragment baseFragment =  instantiateFragment(adapterIndex);
            if (baseFragment == null) {
                // Indices without a calendar fragment still need a Fragment, so a DummyFragment
                // fills them.
                return new DummyFragment();
            } else {
                return baseFragment;
            }
        }

        public void setCurrentDate(DateTime date) {
            mCurrentDayIndex = getAdapterIndex(date);
        }

        public int getStartingPagerNumber() {
            return this.mCurrentDayIndex;
        }

        private void updateActionbar(DateTime currentDate, View actionBar) {
            Activity activity = mHostActivity.get();
            if (activity == null)
                return;

            // Nothing is drawn when the host activity is gone or no header view was given.
            if (actionBar == null) {
                return;
            } else {
                setTopDate((ViewGroup) actionBar.findViewById(R.id.day_title_view), currentDate);
            }
        }

        /**
         * currentDate is the window's first day, and the middle day is currentDate plus one.
         */
        protected void setTopDate(ViewGroup view, final DateTime currentDate) {
            if (view == null) {
                return;
            }

            TextView actionBarCurrent = (TextView) view.findViewById(R.id.day_3day_title);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            TextView leftArrowText = (TextView) view.findViewById(R.id.day_left_3day_arrow);
            TextView rightArrow = (TextView) view.findViewById(R.id.day_right_3day_arrow);

            // The right arrow is hidden on the page whose middle day is today.
            rightArrow.setVisibility(currentDate.plusDays(1).withTimeAtStartOfDay().isEqual(DateTime.now().withTimeAtStartOfDay()) ? View.INVISIBLE : View.VISIBLE);

            // The title runs from the first to the last day of the window. Jan 10 gives "Jan 10 -
            // 12", while Jan 30, whose window ends Feb 1, gives "Jan 30 - Feb 1" because the end
            // day number is smaller.
            String formatText = currentDate.toString("MMM d - ");
            // The left arrow shows the middle day's month, taken from the abbreviations below.
            int monthNumberLeft = currentDate.plusDays(1).getMonthOfYear();
            String monthAbbreviation = "";

            switch (monthNumberLeft) {
                case 1:  monthAbbreviation = "Jan";
                    break;
                case 2:  monthAbbreviation = "Feb";
                    break;
                case 3:  monthAbbreviation = "Mar";
                    break;
                case 4:  monthAbbreviation = "Apr";
                    break;
                case 5:  monthAbbreviation = "May";
                    break;
                case 6:  monthAbbreviation = "June";
                    break;
                case 7:  monthAbbreviation = "July";
                    break;
                case 8:  monthAbbreviation = "Aug";
                    break;
                case 9:  monthAbbreviation = "Sept";
                    break;
                case 10: monthAbbreviation = "Oct";
                    break;
                case 11: monthAbbreviation = "Nov";
                    break;
                case 12: monthAbbreviation = "Dec";
                    break;
            }

            leftArrowText.setText(monthAbbreviation);

            int currentDay = currentDate.getDayOfMonth();
            int rightDay = currentDate.plusDays(2).getDayOfMonth();

            if (rightDay < currentDay) {
                formatText = formatText + currentDate.plusDays(2).toString("MMM d");
            } else {
                formatText = formatText + rightDay;
            }

            if (actionBarCurrent != null) {
                actionBarCurrent.setText(formatText);
                actionBarCurrent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            leftArrowText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the month calendar at the middle day.
                    BusProvider.post(new ViewMonthCalendarEvent(currentDate.plusDays(1)));
                }
            });

            rightArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewPager pager = mHostPager.get();
                    if (pager != null) {
                        // Jumps, with animation, to the page that holds today.
                        pager.setCurrentItem(getAdapterIndex(DateTime.now().withTimeAtStartOfDay()), true);
                    }
                }
            });

            DateTime today = DateTime.now();

            // When the middle day is before today, the current date becomes now. Otherwise
            // withDate swaps in today's year, month and day, so the stored value is today at the
            // page date's time of day, which is midnight for pager dates.
            if (currentDate.plusDays(1).withTimeAtStartOfDay().isBefore(today.plusDays(1).withTimeAtStartOfDay())) {
                RennoraApplication.setCurrentDate(today);
            } else {
                RennoraApplication.setCurrentDate(currentDate.plusDays(1).withDate(today.getYear(), today.getMonthOfYear(), today.getDayOfMonth()));
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is committed before the tutorial starts, so it is shown at most once even if
        // interrupted. The host must be a RennoraBaseActivity.
        if (!RennoraApplication.getPreferences().getBoolean(HAS_SEEN_THREE_DAY_TUTORIAL, false)) {
            SharedPreferences.Editor editor = RennoraApplication.getPreferences().edit();
            editor.putBoolean(HAS_SEEN_THREE_DAY_TUTORIAL, true);
            editor.commit();
            ((RennoraBaseActivity) getActivity()).runTutorial(TutorialType.leftRight);
        }

    }

}
