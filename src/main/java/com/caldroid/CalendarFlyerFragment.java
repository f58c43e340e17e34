/*
 * Shows one month as a grid of day cells, tinting each day by the HeatMap stored for its date and
 * making today bold. The month lives only in the fragment's arguments: the title, the adapter and
 * changeMonth all read or rewrite it there, so one arrow tap moves the whole grid. The heat-map
 * map is shared with the host, which refills it and then calls invalidateCalendar to rebind the
 * cells. Taps on real days and month changes go out through the CaldroidListener.
 */
package com.caldroid;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rennora.rennora.R;
import com.rennora.rennora.fragments.BaseFragment;
import com.rennora.rennora.model.HeatMap;
import com.rennora.rennora.utils.FontUtil;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * One month of days, each tinted by how many flyers it has. It tells its CaldroidListener about
 * taps on days and about moves to another month, so the host can load that month's heat map.
 */
public class CalendarFlyerFragment extends BaseFragment {
    private static final String ARG_MONTH = "month";
    private static final String ARG_YEAR = "year";
    /**
     * Only its red, green and blue parts are used; the alpha of each cell comes from the day's
     * heat instead.
     */
    private static final int HEAT_COLOR = 0x298FD6;

    /**
     * Null until setToday is given a date, and then no cell is bold, because equals(null) is
     * false.
     */
    private LocalDate mToday;
    /**
     * Shared with the host, which adds months to it in place and then calls invalidateCalendar.
     */
    private HashMap<LocalDate, HeatMap> mHeatMap = new HashMap<LocalDate, HeatMap>();
    /**
     * May be null, and then taps and month changes are not reported.
     */
    private CaldroidListener mListener;
    /**
     * Null until onCreateView runs, so invalidateCalendar does nothing before the grid exists.
     */
    private DayAdapter mAdapter;
    private TextView mTitle;

    /**
     * @param month 1 to 12
     */
    public static CalendarFlyerFragment newInstance(int month, int year) {
        Bundle args = new Bundle();
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_YEAR, year);
        CalendarFlyerFragment fragment = new CalendarFlyerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setToday(DateTime today) {
        // This only stores the date; cells show it when they are next bound, for example after
        // invalidateCalendar.
        mToday = today == null ? null : today.toLocalDate();
    }

    public void setDateHeatMap(HashMap<LocalDate, HeatMap> heatMap) {
        // A null map becomes an empty one, so getView can look days up without a null check and
        // every day is left untinted.
        mHeatMap = heatMap == null ? new HashMap<LocalDate, HeatMap>() : heatMap;
        invalidateCalendar();
    }

    public void setCaldroidListener(CaldroidListener listener) {
        mListener = listener;
    }

    /**
     * Rebinds every visible cell, so changes to the map, today or the month show at once.
     */
    public void invalidateCalendar() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.inflate(inflater, R.layout.calendar_flyer, container, false);
        mTitle = (TextView) view.findViewById(R.id.calendar_month_title);

        view.findViewById(R.id.calendar_prev_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        view.findViewById(R.id.calendar_next_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });

        mAdapter = new DayAdapter();
        GridView grid = (GridView) view.findViewById(R.id.calendar_grid);
        grid.setAdapter(mAdapter);
        // Blank leading cells give a null date and are also disabled by isEnabled, so only real
        // days reach the listener.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocalDate date = mAdapter.getItem(position);
                if (date != null && mListener != null) {
                    // LocalDate.toDate gives midnight of that day in the default time zone.
                    mListener.onSelectDate(date.toDate(), view);
                }
            }
        });
        // Read from the arguments, so a recreated fragment titles itself with the last month
        // shown.
        mTitle.setText(getFirstOfMonth().toString("MMMM yyyy"));

        return view;
    }

    private LocalDate getFirstOfMonth() {
        return new LocalDate(getArguments().getInt(ARG_YEAR), getArguments().getInt(ARG_MONTH), 1);
    }

    private void changeMonth(int months) {
        // Joda rolls the year over, so one month back from January is December of the year before.
        LocalDate first = getFirstOfMonth().plusMonths(months);
        // Kept in the arguments so a recreated fragment shows the month the user moved to.
        getArguments().putInt(ARG_MONTH, first.getMonthOfYear());
        getArguments().putInt(ARG_YEAR, first.getYear());
        mTitle.setText(first.toString("MMMM yyyy"));
        // The adapter reads the month from the arguments on every call, so after they are
        // rewritten this rebind is all the grid needs.
        invalidateCalendar();

        if (mListener != null) {
            mListener.onChangeMonth(first.getMonthOfYear(), first.getYear());
        }
    }

    /**
     * Blank cells up to the month's first weekday (weeks start on Sunday), then one cell per day.
     */
    private class DayAdapter extends BaseAdapter {
        private int getLeadingBlanks() {
            // Joda numbers Monday 1 to Sunday 7, so Sunday becomes 0.
            return getFirstOfMonth().getDayOfWeek() % 7;
        }

        @Override
        public int getCount() {
            // For example, a month whose first is a Wednesday (Joda 3) with 31 days gives 3 blanks
            // plus 31 days, so 34 cells.
            return getLeadingBlanks() + getFirstOfMonth().dayOfMonth().getMaximumValue();
        }

        @Override
        public LocalDate getItem(int position) {
            int day = position - getLeadingBlanks();
            // With 3 blanks, position 5 gives day offset 2, so the 3rd of the month; positions 0
            // to 2 give null.
            return day < 0 ? null : getFirstOfMonth().plusDays(day);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position) != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every cell is a plain TextView made below, so any recycled view can be cast. Each
            // branch below resets the text, typeface, background and text colour, because a
            // recycled cell keeps what its last day set.
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(parent.getContext());
                cell.setGravity(Gravity.CENTER);
                // 48 dp turned into pixels; at density 2 that is 96 px.
                cell.setMinHeight((int) (48 * parent.getResources().getDisplayMetrics().density));
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            LocalDate date = getItem(position);
            HeatMap heat = date == null ? null : mHeatMap.get(date);
            cell.setText(date == null ? "" : String.valueOf(date.getDayOfMonth()));
            cell.setTypeface(null, date != null && date.equals(mToday) ? Typeface.BOLD : Typeface.NORMAL);
            // Heat runs from 0 to 1; a day with flyers always gets at least a light tint.
            if (heat != null && heat.getCount() > 0) {
                // Heat 0.05 is raised to 0.15, giving alpha 38; heat 0.8 gives alpha 204 and white
                // text; anything above 1 is capped at 255.
                float alpha = Math.max(0.15f, Math.min(1f, heat.getHeat()));
                cell.setBackgroundColor(Color.argb((int) (alpha * 255), Color.red(HEAT_COLOR), Color.green(HEAT_COLOR), Color.blue(HEAT_COLOR)));
                cell.setTextColor(alpha > 0.5f ? Color.WHITE : Color.DKGRAY);
            } else {
                cell.setBackgroundColor(Color.TRANSPARENT);
                cell.setTextColor(Color.DKGRAY);
            }
            return cell;
        }
    }
}
