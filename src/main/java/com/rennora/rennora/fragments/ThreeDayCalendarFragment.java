/*
 * Shows flyers for a three-day window (the day before the stored middle day, the middle day, and
 * the day after) in a FreeFlow container whose layout a button cycles through. onActivityCreated
 * restores the middle date from the arguments, builds the three layouts and the adapter, and calls
 * loadData, which runs a GetFlyerListCommand. On success the list goes to onDataLoaded, which
 * fills the adapter and installs touch and item-click handlers that capture that list. Bus events
 * and the cache checks in onResume trigger further reloads, and mLastLoadTime records the last
 * successful load so onResume can tell whether cached days are newer.
 */
package com.rennora.rennora.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.comcast.freeflow.core.AbsLayoutContainer;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.layouts.FreeFlowLayout;
import com.comcast.freeflow.layouts.VGridLayout;
import com.comcast.freeflow.layouts.VLayout;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.adapters.ThreeDayFlyerAdapter;
import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.events.AccountsChangedEvent;
import com.rennora.rennora.events.FlyerDeletedEvent;
import com.rennora.rennora.events.GoToFlyerEvent;
import com.rennora.rennora.events.RefreshThreeDayCalendarViewsEvent;
import com.rennora.rennora.events.SetSelectedTabEvent;
import com.rennora.rennora.events.ThreeDayListDateChangedEvent;
import com.rennora.rennora.events.ViewBuddiesEvent;
import com.rennora.rennora.events.ViewSearchEvent;
import com.rennora.rennora.layouts.ThreeDayFlyerLayout;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.views.TabBar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ThreeDayCalendarFragment extends DateBasedFragment {

    public static final String TAG = ThreeDayCalendarFragment.class.getSimpleName();
    ThreeDayFlyerAdapter adapter;

    private FreeFlowContainer container;
    private ThreeDayFlyerLayout custom;
    private VGridLayout grid;
    /**
     * Holds three layouts in order: the custom three-day layout, a grid and a vertical list.
     * currLayoutIndex selects one and changes only through the load_more button.
     */
    FreeFlowLayout[] layouts;
    int currLayoutIndex = 0;
    /**
     * Stays null until the first onDataLoaded, and onResume skips its cache checks while it is
     * null.
     */
    private DateTime mLastLoadTime;

    /**
     * The stored date is one day after startingDate, which makes it the middle of the window: a
     * pager page starting on the 9th stores the 10th and shows the 9th to the 11th.
     */
    public static ThreeDayCalendarFragment newInstance(DateTime startingDate) {

        Bundle args = new Bundle();
        args.putString("current_date", startingDate.plusDays(1).toString());
        ThreeDayCalendarFragment fragment = new ThreeDayCalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_artbook, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set the current date
        String current_date = getArguments().getString("current_date");
        // mCurrentDate must be set before the rest of this method, because the layout, the
        // adapter, loadData and the three date labels all derive from it.
        mCurrentDate = new DateTime(current_date);

        final Activity activity = getActivity();

        container = (FreeFlowContainer) getView().findViewById(R.id.container);
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        custom = new ThreeDayFlyerLayout(getCurrentDate().toLocalDate());

        grid = new VGridLayout();
        // Grid cells are square and one fifth of the display width, for example 216 px on a 1080
        // px wide display.
        VGridLayout.LayoutParams params = new VGridLayout.LayoutParams(size.x / 5, size.x / 5);
        grid.setLayoutParams(params);

        VLayout vlayout = new VLayout();
        VLayout.LayoutParams params2 = new VLayout.LayoutParams(size.x);
        vlayout.setLayoutParams(params2);

        layouts = new FreeFlowLayout[]{custom, grid, vlayout};

    	adapter = new ThreeDayFlyerAdapter(activity , mCurrentDate.toLocalDate());
        container.setLayout(layouts[currLayoutIndex]);
        container.setAdapter(adapter);

        // The first load may be served from the cache.
        loadData(true);

        getView().findViewById(R.id.load_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles through layouts as 0, 1, 2, 0; only the layout changes and the adapter
                // stays the same.
                currLayoutIndex++;
                if (currLayoutIndex == layouts.length) {
                    currLayoutIndex = 0;
                }
                container.setLayout(layouts[currLayoutIndex]);
            }});
        setTextDate(mCurrentDate.minusDays(1), R.id.calendar_date_day_1);
        setTextDate(mCurrentDate, R.id.calendar_date_day_2);
        setTextDate(mCurrentDate.plusDays(1), R.id.calendar_date_day_3);
    }

    public void loadData(final boolean useCache) {

        // With a middle day of the 10th at midnight, the range runs from the 9th 00:00 to the 12th
        // 00:00 minus 1 ms, which is the 11th at 23:59:59.999, so all three days are covered.
        DateTime startTime = mCurrentDate.minusDays(1).toDateTime();
        DateTime endTime = mCurrentDate.plusDays(2).minusMillis(1);

        showFragmentProgress();

        GetFlyerListCommand getRennoraListCommand = new GetFlyerListCommand(startTime, endTime,
                false, null, useCache, null, null, null, 3) {
            @Override
            public void onSuccess(ArrayList<Flyer> flyers, boolean cacheUsed) {
                hideFragmentProgress();
                onDataLoaded(flyers);
            }

            @Override
            public void onFailure() {
                // The failure path goes through runOnActivity, which supplies the FragmentActivity
                // the Toast needs.
                ThreeDayCalendarFragment.this.runOnActivity(new ActivityAction() {
                    @Override
                    public void execute(FragmentActivity activity) {
                        hideFragmentProgress();
                        Toast.makeText(activity, "failed to load flyers", Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        getRennoraListCommand.execute();
    }


    /**
     * Static, so it needs no fragment instance; the event carries the flyer's id and date-time,
     * and its last two fields are null.
     */
    public static void goToFlyer(Flyer flyer) {
        GoToFlyerEvent event = new GoToFlyerEvent(flyer.getFlyerId(), flyer.getDateTime(), null, null);
        BusProvider.post(event);
    }


    /**
     * Labels are relative to the device clock, for example "Today • 14". A day that is not
     * yesterday, today or tomorrow gets its abbreviated weekday, such as "Mon • 17".
     */
    private void setTextDate(DateTime date, int textId) {
        TextView textDate = (TextView)getView().findViewById(textId);
        LocalDate localDate = date.toLocalDate();
        DateTime now = DateTime.now();
        String dateFormatted;
        if (localDate.isEqual(now.toLocalDate())) {
            dateFormatted = "Today";
        } else if (localDate.isEqual(now.minusDays(1).toLocalDate())) {
            dateFormatted = "Yesterday";
        } else if (localDate.isEqual(now.plusDays(1).toLocalDate())) {
            dateFormatted = "Tomorrow";
        } else {
            dateFormatted = date.toString("EEE");
        }
        dateFormatted = dateFormatted + " \u2022 " + date.toString("d");
        textDate.setText(dateFormatted);
    }

    /**
     * Runs after each successful load. Each call rebuilds the gesture detector and the listeners,
     * so they close over the newest flyers list.
     */
    public void onDataLoaded(final List<Flyer> flyers) {
        // Display those events
        adapter.update(flyers);
        container.dataInvalidated();
        mLastLoadTime = new DateTime();

        final GestureDetector gestureDetector =  new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Splits the container into thirds: with a width of 900, an x below 300 picks the
                // previous day, an x above 594 picks the next day, and anything in between picks
                // the middle day.
                int containerWidth = container.getWidth();
                int offset = 0;
                if (e.getX() < (containerWidth / 3)) {
                    offset = -1;
                } else if (e.getX() > (containerWidth * .66f)) {
                    offset = 1;
                }

                DateTime tappedDate = mCurrentDate.plusDays(offset).withTimeAtStartOfDay();

                // Returns false when at least one flyer falls on the tapped day, and true when
                // that day has none.
                for (Flyer flyer : flyers) {
                    if (flyer.getDateTime().withTimeAtStartOfDay().isEqual(tappedDate)) {
                        return false;
                    }
                }

                return true;
            }
        });

        // Touch events go to the detector, and the listener returns the detector's result.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        container.setOnItemClickListener(new AbsLayoutContainer.OnItemClickListener() {
            @Override
            public void onItemClick(AbsLayoutContainer parent, FreeFlowItem proxy) {

                // The two special layout items switch tabs before posting the view event: TAB_MENU
                // with the user's buddies, or TAB_SEARCH with search. Every other item is cast to
                // Flyer.
                if (proxy.data instanceof ThreeDayFlyerLayout.GetMore) {
                    final User user = RennoraApplication.getCurrentUser();
                    BusProvider.post(new SetSelectedTabEvent(TabBar.TAB_MENU));
                    BusProvider.post(new ViewBuddiesEvent(user.getId()));
                } else if (proxy.data instanceof ThreeDayFlyerLayout.FollowMore) {
                    BusProvider.post(new SetSelectedTabEvent(TabBar.TAB_SEARCH));
                    BusProvider.post(new ViewSearchEvent());
                } else {
                    Flyer flyer = (Flyer) proxy.data;
                    goToFlyer(flyer);
                }
            }
        });

        container.setOnItemLongClickListener(new AbsLayoutContainer.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AbsLayoutContainer parent, View viewItemClicked, int indexPath, int indexSection, long id) {
                // Returning true marks every long click as handled, with no other action taken.
                return true;
            }
        });

    }

    @Override
    public void onShow() {
        super.onShow();
        BusProvider.post(new ThreeDayListDateChangedEvent());    // notify main that the date has changed

    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is registered for its whole lifetime and unregistered in onDestroy, so the
        // three @Subscribe methods below receive events only in between.
        BusProvider.register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void refreshThreeDayViews(RefreshThreeDayCalendarViewsEvent event) {
        // Refresh and account-change events reload with useCache false, while a deleted flyer
        // reloads with useCache true.
        loadData(false);
    }

    @Subscribe
    public void onAccountsChangedEvent(AccountsChangedEvent event) {
        loadData(false);
    }

    @Subscribe
    public void handleFlyerDeletedEvent(FlyerDeletedEvent flyer) {
        loadData(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The cache keys are the start-of-day strings of each of the three days.
        GetFlyerListCommand.FlyerCache day1FlyerCache = GetFlyerListCommand.sFlyerCache.get(mCurrentDate.minusDays(1).withTimeAtStartOfDay().toString());
        GetFlyerListCommand.FlyerCache day2FlyerCache = GetFlyerListCommand.sFlyerCache.get(mCurrentDate.withTimeAtStartOfDay().toString());
        GetFlyerListCommand.FlyerCache day3FlyerCache = GetFlyerListCommand.sFlyerCache.get(mCurrentDate.plusDays(1).withTimeAtStartOfDay().toString());

        // Acts only after a load has completed and when all three days are cached. If any day is
        // flagged needsUpdate, the data reloads without the cache; otherwise, if any day was
        // cached after mLastLoadTime, it reloads from the cache. In every other case nothing
        // reloads.
        if (mLastLoadTime != null && day1FlyerCache != null && day2FlyerCache != null && day3FlyerCache != null) {
            if (day1FlyerCache.needsUpdate || day2FlyerCache.needsUpdate || day3FlyerCache.needsUpdate) {
                loadData(false);
            } else if (day1FlyerCache.cacheTime.isAfter(mLastLoadTime) || day2FlyerCache.cacheTime.isAfter(mLastLoadTime) || day3FlyerCache.cacheTime.isAfter(mLastLoadTime)) {
                    loadData(true);
            }
        }
    }

}
