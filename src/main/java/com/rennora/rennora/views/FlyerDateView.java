/*
 * Calendar-style date tile that draws the weekday, day number and month as centred text at fixed
 * fractions of its height. Once the height drops below 40 dp, only the number is drawn. A frame
 * drawable and a translucent shade can be layered underneath. The strings come from setters or
 * setDate, and the paints and frame are built lazily per instance on first draw. onMeasure uses
 * the height spec for both dimensions.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.rennora.rennora.R;
import com.rennora.rennora.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FlyerDateView extends View {
	/**
	 * In dp, converted to pixels on each draw.
	 */
	private static final int DATE_ONLY_THRESHOLD = 40;
	/**
	 * Offsets are text baselines as fractions of the height; the scales below are text sizes as
	 * fractions of the height.
	 */
	private static final float DATE_ONLY_OFFSET = 0.8f;
	private static final float DAY_OFFSET = 0.28f;
	private static final float DATE_OFFSET = 0.65f;
	private static final float MONTH_OFFSET = 0.9f;
	private static final float DATE_ONLY_SCALE = 0.7f;
	private static final float DAY_AND_MONTH_SCALE = 0.25f;
	private static final float DATE_SCALE = 0.43f;

	private String mDay;
	private String mDate;
	private String mMonth;
	private boolean mShowShade;
	private boolean mShowFrame;
	private Paint mDatePaint;
	private Paint mShadePaint;
	private Paint mDayMonthPaint;
	private Paint mTodayPaint;
	private Drawable mCalendarFrame;

	public FlyerDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is passed as the width spec too, so e.g. an exact 60 px height measures
		// 60 x 60.
		super.onMeasure(heightMeasureSpec, heightMeasureSpec);
	}

	public void setWeekDay(String weekDay) {
		// Stored upper-cased, e.g. "Tue" becomes "TUE".
		mDay = weekDay.toUpperCase();
	}

	public void setDayNumber(int dayNumber) {
		mDate = Integer.toString(dayNumber);
	}

	public void setMonth(String month) {
		mMonth = month.toUpperCase();
	}

	// Month is given in Java's format, where January is zero.
	public void setDate(Date date) {
		setWeekDay(new SimpleDateFormat("EEE").format(date));
		// Formats the day of the month without a leading zero, then parses it back to an int.
		setDayNumber(Integer.parseInt(new SimpleDateFormat("d").format(date)));
		// Indexed by getMonth, so R.array.months needs twelve entries in calendar order.
		setMonth(getResources().getStringArray(R.array.months)[date.getMonth()]);
		invalidate();
	}

	/**
	 * Neither this nor showFrame invalidates; the change shows on the next draw.
	 */
	public void shadeWeekend(boolean shade) {
		mShowShade = shade;
	}

	public void showFrame(boolean frame) {
		mShowFrame = frame;
	}

	private Paint getDayMonthPaint(Context ctx) {
		if (mDayMonthPaint == null) {
			mDayMonthPaint = new Paint();
			mDayMonthPaint.setTextAlign(Paint.Align.CENTER);
			mDayMonthPaint.setColor(ctx.getResources().getColor(R.color.black));
		}
		return mDayMonthPaint;
	}

	private Paint getShadePaint() {
		if (mShadePaint == null) {
			mShadePaint = new Paint();
			// Alpha 51 of 255 is a 20% black overlay.
			mShadePaint.setColor(Color.argb(51, 0, 0, 0));
			mShadePaint.setStyle(Paint.Style.FILL);
		}
		return mShadePaint;
	}

	private Paint getDatePaint(Context ctx) {
		if (mDatePaint == null) {
			mDatePaint = new Paint();
			mDatePaint.setTextAlign(Paint.Align.CENTER);
			mDatePaint.setColor(ctx.getResources().getColor(R.color.red));
		}
		return mDatePaint;
	}

	private Paint getTodayPaint(Context ctx) {
		if (mTodayPaint == null) {
			mTodayPaint = new Paint();
			mTodayPaint.setColor(ctx.getResources().getColor(R.color.red));
			mTodayPaint.setStyle(Paint.Style.STROKE);
			mTodayPaint.setStrokeWidth(UIUtils.convertDpToPixel(6, ctx));
		}
		return mTodayPaint;
	}

	private Drawable getCalendarFrame(Context ctx) {
		if (mCalendarFrame == null) {
			mCalendarFrame = ctx.getResources().getDrawable(R.drawable.calendar_frame);
		}
		return mCalendarFrame;
	}

	/**
	 * The day, number and month must be set before the first draw; drawText throws on a null
	 * string.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float dayHeight;
		float dateHeight;
		float monthHeight;
		float dateY;

		float height = getHeight();
		// Every text paint is centre-aligned, so each line is centred on this x.
		float x = getWidth() / 2;

		Paint datePaint = getDatePaint(getContext());

		// Frame first, then shade, then text, so the text sits on top.
		if (mShowFrame) {
			Drawable drawable  = getCalendarFrame(getContext());

			drawable.setBounds(0, 0, getWidth(), (int) height);
			drawable.draw(canvas);
		}

		if (mShowShade)
			canvas.drawRect(0, 0, getWidth(), height, getShadePaint());

		// If the view gets too small, don't show the month and the day.
		if (height < UIUtils.convertDpToPixel(DATE_ONLY_THRESHOLD, getContext())) {
			// Only the date number is drawn, scaled up to fill the small view.
			datePaint.setTextSize(getHeight() * DATE_ONLY_SCALE);
			// E.g. a 50 px height gives a 35 px number with its baseline at 40 px.
			dateY = height * DATE_ONLY_OFFSET;
			canvas.drawText(mDate, x, dateY, datePaint);
		} else {
			Paint dayMonthPaint = getDayMonthPaint(getContext());

			dayMonthPaint.setTextSize(getHeight() * DAY_AND_MONTH_SCALE);

			datePaint.setTextSize(getHeight() * DATE_SCALE);
			// E.g. a 100 px height: weekday at 25 px size on baseline 28, number at 43 px on
			// baseline 65, month at 25 px on baseline 90.
			dayHeight = height * DAY_OFFSET;
			dateHeight = height * DATE_OFFSET;
			monthHeight = height * MONTH_OFFSET;
			canvas.drawText(mDay, x, dayHeight, dayMonthPaint);
			canvas.drawText(mDate, x, dateHeight, datePaint);
			canvas.drawText(mMonth, x, monthHeight, dayMonthPaint);
		}
	}
}
