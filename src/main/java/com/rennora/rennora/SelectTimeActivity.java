/*
 * Lets the user pick a date and a start time, with an optional end time or an all-day flag, on
 * scrolling wheels, and returns them to the caller as a result. initWheels reads "fromTime",
 * "toTime" and "allDay" from the intent and sets the wheels from them. Wheel listeners keep two
 * text views current: the day offset from today and the event length. The To/N/A/All wheel shows
 * or hides the hour, minute and AM/PM wheels by swapping their adapters. The done button turns the
 * wheel positions back into DateTime values with the date wheel's day offset added.
 */
package com.rennora.rennora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.adapters.AbstractWheelAdapter;

import com.flurry.android.FlurryAgent;
import com.rennora.rennora.adapters.SteppedNumericWheelAdapter;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.FlyerDateView;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.Interval;

public class SelectTimeActivity extends Activity {
	/**
	 * Number of items on the date wheel. The middle item (500) is the start date, so the wheel
	 * spans 500 days back to 499 days ahead.
	 */
	private static final int NUM_DATES_TO_DISPLAY = 1000;

	/**
	 * Passed to setResult as the result code in place of RESULT_OK.
	 */
	public static final int RESULT_SELECT_DURATION = 10;

	private WheelHorizontalView mDateWheel;
	private WheelView mFromHourWheel;
	private WheelView mFromMinuteWheel;
	private WheelView mFromAmPmWheel;
	private WheelView mToNaWheel;
	private WheelView mToHourWheel;
	private WheelView mToMinuteWheel;
	private WheelView mToAmPmWheel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// no user required
		getIntent().putExtra("requireUser", false);
		
		super.onCreate(savedInstanceState);
		
		// go back to the splash screen if no user is available
		final User user = RennoraApplication.getCurrentUser();
		// With no user, the splash screen starts with CLEAR_TOP and NEW_TASK. This activity gets
		// no layout and no wheels in that case.
		if (user == null) {
			Intent intent = new Intent(this, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			setContentView(R.layout.selecttime);
			initWheels();
		}
	}
	
	/**
	 * initializes all the time wheels
	 */
	private void initWheels() {
		DateTime fromTime = (DateTime) getIntent().getSerializableExtra("fromTime");
		DateTime toTime = (DateTime) getIntent().getSerializableExtra("toTime");
		boolean allDay = getIntent().getBooleanExtra("allDay", false);

		// Base date for every wheel conversion. Wheel values replace only its hour and minute, and
		// the date offset is added separately.
		final DateTime time = (fromTime == null) ? new DateTime() : fromTime;
		
		// reference the wheels
		mDateWheel = (WheelHorizontalView) findViewById(R.id.dateWheel);
		mFromHourWheel = (WheelView) findViewById(R.id.fromHour);
		mFromMinuteWheel = (WheelView) findViewById(R.id.fromMinute);
		mFromAmPmWheel = (WheelView) findViewById(R.id.fromAmPm);
		mToNaWheel = (WheelView) findViewById(R.id.toNa);
		mToHourWheel = (WheelView) findViewById(R.id.toHour);
		mToMinuteWheel = (WheelView) findViewById(R.id.toMinute);
		mToAmPmWheel = (WheelView) findViewById(R.id.toAmPm);
		
		// date wheel
		mDateWheel.setViewAdapter(new DateWheelAdapter(fromTime));
		// Start on the middle item so the offset is zero, which is the start date.
		mDateWheel.setCurrentItem(NUM_DATES_TO_DISPLAY / 2);
		mDateWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
	            // The same `time` as the base is needed here because the day text is worked out
	            // relative to it.
	            updateDaysFromNowText(time);
			}
			
		});
		
		// from hour wheel
		mFromHourWheel.setViewAdapter(new MyNumericWheelAdapter(this, 1, 12));
		mFromHourWheel.setCyclic(true);
		mFromHourWheel.addChangingListener(updateEventLengthListener(time));
		mFromHourWheel.setDrawShadows(false);
		mFromHourWheel.setWheelForeground(0xFFFFFFFF);
		
		// from minute wheel
		mFromMinuteWheel.setViewAdapter(new SteppedNumericWheelAdapter(this, 0, 55, 5, "%02d"));
		mFromMinuteWheel.setCyclic(true);
		mFromMinuteWheel.addChangingListener(updateEventLengthListener(time));
		mFromMinuteWheel.setDrawShadows(false);
		mFromMinuteWheel.setWheelForeground(0xFFFFFFFF);

		// from AM/PM
		mFromAmPmWheel.setViewAdapter(new MyArrayWheelAdapter<String>(this, new String[] {"AM","PM"}));
		mFromAmPmWheel.setDrawShadows(false);
		mFromAmPmWheel.setWheelForeground(0xFFFFFFFF);
		
		mFromAmPmWheel.addChangingListener(updateEventLengthListener(time));

		setWheelsToDateTime(mFromHourWheel, mFromMinuteWheel, mFromAmPmWheel, time);

		// to "N/A" wheel
		mToNaWheel.setViewAdapter(new MyArrayWheelAdapter<String>(this, new String[] {"To","N/A","All"}));
		// Item 0 is To, 1 is N/A and 2 is All. This is set before the listener is added, so it
		// does not fire here; the matching wheel state is applied further down.
		mToNaWheel.setCurrentItem(allDay ? 2 : (toTime == null ? 1 : 0));
		mToNaWheel.setDrawShadows(false);
		mToNaWheel.addChangingListener((new kankan.wheel.widget.OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (newValue == 1) {	// N/A
					showFromWheels();
					hideToWheels();
				} else if (newValue == 2) {	// All
					hideFromWheels();
					hideToWheels();
				} else {	// To
					// first restore the from wheels
					showFromWheels();
					showToWheels(time);
				}

				// update the ending time
				updateEventLengthListener(time).onChanged(wheel, oldValue, newValue);
			}
			
		}));
		mToNaWheel.setWheelBackground(R.drawable.wheel_bg_alt);
		mToNaWheel.setWheelForeground(0xFFFFFFFF);

		// to hour wheel
		mToHourWheel.setViewAdapter(new MyArrayWheelAdapter<String>(this, new String[] {""}));
		mToHourWheel.setCyclic(true);
		mToHourWheel.setDrawShadows(false);
		mToHourWheel.addChangingListener(updateEventLengthListener(time));
		mToHourWheel.setWheelForeground(0xFFFFFFFF);
		
		// to minute wheel
		mToMinuteWheel.setViewAdapter(new MyArrayWheelAdapter<String>(this, new String[] {""}));
		mToMinuteWheel.setCyclic(true);
		mToMinuteWheel.setDrawShadows(false);
		mToMinuteWheel.addChangingListener(updateEventLengthListener(time));
		mToMinuteWheel.setWheelForeground(0xFFFFFFFF);

		// to AM/PM
		mToAmPmWheel.setViewAdapter(new MyArrayWheelAdapter<String>(this, new String[] {""}));
		mToAmPmWheel.setDrawShadows(false);
		mToAmPmWheel.addChangingListener(updateEventLengthListener(time));
		mToAmPmWheel.setWheelForeground(0xFFFFFFFF);

		// make sure the wheels are in the right state
		if (allDay) {
			hideFromWheels();
		} else if (toTime != null) {
			showToWheels(time);
			setWheelsToDateTime(mToHourWheel, mToMinuteWheel, mToAmPmWheel, toTime);
		}
		
		// listen for done button
		Button doneButton = (Button) findViewById(R.id.dateTimeDoneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnDataToFlyerEdit(time);
			}
			
		});
		
		// set the days from now and event length text views
		updateDaysFromNowText(time);
		updateDurationText(time);
	}

	/**
	 * returns the selected data back to the Edit Flyer activity
	 */
	private void returnDataToFlyerEdit(DateTime time) {
		// For example, a wheel time of 3:15 PM on a base date of the 10th with the date wheel at
		// item 502 gives 3:15 PM on the 12th.
		DateTime fromTime = getDateTimeFromWheels(time, mFromHourWheel, mFromMinuteWheel, mFromAmPmWheel).plusDays(getDaysUntilAdventure());
		Intent intent = new Intent();
		intent.putExtra("fromTime", fromTime);
		if (mToNaWheel.getCurrentItem() == 2) {
			intent.putExtra("allDay", true);
		} else if (mToNaWheel.getCurrentItem() == 0) {
			DateTime toTime = getDateTimeFromWheels(time, mToHourWheel, mToMinuteWheel, mToAmPmWheel).plusDays(getDaysUntilAdventure());
			// An end time earlier than the start is taken to be on the next day. For example, 10
			// PM to 1 AM returns 1 AM the following day.
			if (toTime.isBefore(fromTime.toInstant())) {
				toTime = toTime.plusDays(1);
			}
			intent.putExtra("toTime", toTime);
		}
		setResult(RESULT_SELECT_DURATION, intent);

		finish();
		overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
	}

	/**
	 * shows from wheels (hour, minute, am/pm) with proper adapters.
	 */
	private void showFromWheels() {
		// Fresh adapters are made each time because hideFromWheels set them to null.
		mFromHourWheel.setViewAdapter(new MyNumericWheelAdapter(this, 1, 12));
		mFromMinuteWheel.setViewAdapter(new SteppedNumericWheelAdapter(this, 0, 55, 5, "%02d"));
		mFromAmPmWheel.setViewAdapter(new MyArrayWheelAdapter<String>(this, new String[] {"AM","PM"}));
	}

	/**
	 * hides from wheels (hour, minute, am/pm) by removing their adapters.
	 */
	private void hideFromWheels() {
		mFromHourWheel.setViewAdapter(null);
		mFromMinuteWheel.setViewAdapter(null);
		mFromAmPmWheel.setViewAdapter(null);
	}

	/**
	 * shows to wheels (hour, minute, am/pm) with proper adapters.
	 */
	private void showToWheels(final DateTime time) {
		mToHourWheel.setViewAdapter(new MyNumericWheelAdapter(this, 1, 12));
		mToMinuteWheel.setViewAdapter(new SteppedNumericWheelAdapter(this, 0, 55, 5, "%02d"));
		mToAmPmWheel.setViewAdapter(new MyArrayWheelAdapter<String>(this, new String[] {"AM","PM"}));
		
		// The default end is one hour after the start shown on the From wheels. For example, 11:30
		// PM gives 12:30 AM, shown as 12, item 6 and AM.
		DateTime toTime = getDateTimeFromWheels(time, mFromHourWheel, mFromMinuteWheel, mFromAmPmWheel).plusHours(1);
		setWheelsToDateTime(mToHourWheel, mToMinuteWheel, mToAmPmWheel, toTime);
	}

	/**
	 * hides to wheels (hour, minute, am/pm) by removing their adapters.
	 */
	private void hideToWheels() {
		mToHourWheel.setViewAdapter(null);
		mToMinuteWheel.setViewAdapter(null);
		mToAmPmWheel.setViewAdapter(null);
	}

	/**
	 * Each call builds a new listener that redraws the duration text against the given base date.
	 */
	private kankan.wheel.widget.OnWheelChangedListener updateEventLengthListener(final DateTime time) {
		return new kankan.wheel.widget.OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
	            updateDurationText(time);
			}
			
		};
	}

	/**
	 * returns the number of days until the selected date on the date wheel
	 */
	private int getDaysUntilAdventure() {
		int currentDateItem = mDateWheel.getCurrentItem();
		// Offset from the start date, not from today. Item 500 gives 0 and item 497 gives -3.
		return currentDateItem - NUM_DATES_TO_DISPLAY / 2;
	}

	/**
	 * updates the text that says when the Event is happening.
	 */
	private void updateDaysFromNowText(DateTime time) {
		TextView daysFromNowText = (TextView) findViewById(R.id.daysFromNowText);
        int daysUntilAdventure = getDaysUntilAdventure();
		// This turns the offset into days from today. If the base date is 3 days ago and the wheel
		// sits at the middle, 0 - 3 = -3, which shows the "days ago" text with 3.
		daysUntilAdventure -= Days.daysBetween(time.withTimeAtStartOfDay(), new DateTime().withTimeAtStartOfDay()).getDays();
        switch (daysUntilAdventure) {
        case -1:
			daysFromNowText.setText(R.string.yesterday);
        	break;
        case 0:
			daysFromNowText.setText(R.string.today);
        	break;
        case 1:
			daysFromNowText.setText(R.string.tomorrow);
        	break;
    	default:
    		if (daysUntilAdventure > 0) {
    			daysFromNowText.setText(String.format(getString(R.string.days_from_now), daysUntilAdventure));
    		} else {
    			daysFromNowText.setText(String.format(getString(R.string.days_ago), -daysUntilAdventure));
    		}
    		break;
        }
	}

	/**
	 * updates the text that says how long the duration of the Event is.
	 */
	final void updateDurationText(DateTime time) {
		TextView durationText = (TextView) findViewById(R.id.durationText);
		
		if (mToNaWheel.getCurrentItem() == 1) {
			durationText.setText("No end time selected. It's gonna be wild!");
		} else if (mToNaWheel.getCurrentItem() == 2) {
			durationText.setText("All-Day Adventure. It's gonna be wild!");
		} else {
			// Both ends sit on the base date and the date wheel is ignored, since only their
			// difference is shown.
			DateTime fromTime = getDateTimeFromWheels(time, mFromHourWheel, mFromMinuteWheel, mFromAmPmWheel);
			DateTime toTime = getDateTimeFromWheels(time, mToHourWheel, mToMinuteWheel, mToAmPmWheel);
			if (toTime.isBefore(fromTime.toInstant())) {
				// this means next day
				toTime = toTime.plusDays(1);
			}

			// For example, 10:00 PM to 1:15 AM rolls over to the next day: 195 minutes gives 3 and
			// 15, shown as "3 hours and 15 minutes".
			long totalMins = new Interval(fromTime, toTime).toDuration().getStandardMinutes();
			long hours = totalMins / 60;
			long minutes = totalMins % 60;
			
			StringBuilder durationBuffer = new StringBuilder("This Adventure is ");
			if (hours > 0) {
				durationBuffer.append(hours);
				if (hours == 1) {
					durationBuffer.append(" hour ");
				} else {
					durationBuffer.append(" hours ");
				}
				if (minutes > 0) {
					durationBuffer.append("and ");
				}
			}
			if (minutes > 0) {
				durationBuffer.append(minutes);
				durationBuffer.append(" minutes ");
			}
			durationBuffer.append("long.");
			
			durationText.setText(durationBuffer.toString());
		}
	}
	
	/**
	 * Changes the current item on hour/min/am-pm wheels to given value
	 */
	private void setWheelsToDateTime(WheelView hourWheel, WheelView minWheel, WheelView amPmWheel, DateTime currentDateTime) {
		int hr = currentDateTime.getHourOfDay();
		// Maps the 0–23 hour to 1–12: 13–23 lose 12, 0 becomes 12, and 12 stays 12. The wheel item
		// is that value minus one.
		if (hr > 12) {
			hr -= 12;
		} else if (hr == 0) {
			hr = 12;
		}
		hourWheel.setCurrentItem(hr - 1);
		// The minute is rounded down to a 5-minute step, so 37 becomes item 7, which shows 35.
		minWheel.setCurrentItem(currentDateTime.getMinuteOfHour() / 5, true);
		amPmWheel.setCurrentItem(currentDateTime.getHourOfDay() <= 11 ? 0 : 1);
	}
	
	/**
	 * Returns the date time based on the values chosen on hour/min/am-pm wheels
	 */
	private DateTime getDateTimeFromWheels(DateTime time, WheelView hourWheel, WheelView minWheel, WheelView amPmWheel) {
		// Reverses setWheelsToDateTime. Item 11 is 12 and maps to hour 0, then PM adds 12, so 12
		// AM gives 0 and 12 PM gives 12. Item 2 PM gives 15.
		int hr = hourWheel.getCurrentItem() + 1;
		if (hr == 12) {
			hr = 0;
		}
		int min = minWheel.getCurrentItem() * 5;
		// Any item other than 1 counts as AM.
		boolean am = amPmWheel.getCurrentItem() != 1;
		if (!am) {
			hr = hr + 12;
		}
		
		return time.withHourOfDay(hr).withMinuteOfHour(min);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    try {
	        // Loads the AsyncTask class by name before the Flurry session starts; failure only
	        // prints the stack trace.
	        Class.forName("android.os.AsyncTask");
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same slide-down exit as the done button.
		overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
	}
	
	/**
	 * Numeric wheel adapter that applies the app font, a fitted text size and 17 px padding above
	 * and below to each item.
	 */
	private class MyNumericWheelAdapter extends NumericWheelAdapter {

		public MyNumericWheelAdapter(Context context, int minValue, int maxValue) {
			super(context, minValue, maxValue);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(FontUtil.getTypeface(SelectTimeActivity.this, "Roboto-Regular.ttf"));
			view.setTextSize(UIUtils.getCalendarColumnFittedTextSize(view));
			view.setPadding(0, 17, 0, 17);
		}
	}

	/**
	 * Array version of the same styling, used for AM/PM, To/N/A/All and the blank items.
	 */
	private class MyArrayWheelAdapter<T> extends ArrayWheelAdapter<T> {

		public MyArrayWheelAdapter(Context context, T[] items) {
			super(context, items);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(FontUtil.getTypeface(SelectTimeActivity.this, "Roboto-Regular.ttf"));
			view.setTextSize(UIUtils.getCalendarColumnFittedTextSize(view));
			view.setPadding(0, 17, 0, 17);
		}
	}

	private class DateWheelAdapter extends AbstractWheelAdapter {
		
		private final DateTime date;

		public DateWheelAdapter(DateTime fromTime) {
			// Uses the same null fallback as initWheels, so the middle item matches the `time`
			// base there.
			date = (fromTime == null) ? new DateTime() : fromTime;
		}

		@Override
		public int getItemsCount() {
			return NUM_DATES_TO_DISPLAY;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			DateTime dateTime = date.plusDays(index - NUM_DATES_TO_DISPLAY / 2);
			
	        // A new view is built for each item and convertView is not reused. Each item is a
	        // square, a quarter of the screen width, and Saturdays and Sundays are shaded.
	        FlyerDateView dateView = new FlyerDateView(SelectTimeActivity.this, null);
	        dateView.showFrame(true);
	        int width = UIUtils.getScreenWidth(dateView) / 4;
	        dateView.setDate(dateTime.toDate());
	        dateView.setLayoutParams(new ViewGroup.LayoutParams(width, width));
	        if (dateTime.getDayOfWeek() == DateTimeConstants.SATURDAY ||
	        		dateTime.getDayOfWeek() == DateTimeConstants.SUNDAY) {
	        	dateView.shadeWeekend(true);
	        }
			return dateView;
		}

	}
}
