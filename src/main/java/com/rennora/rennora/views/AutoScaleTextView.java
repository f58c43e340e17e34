/*
 * EditText that shrinks its font so the current text fits on one line within its padded width.
 * Each text change or width change resets the search bounds to the configured minimum and the
 * initial XML size. refitText then bisects between them with a scratch Paint and applies the lower
 * bound in pixels. Touches are ignored while the view is disabled.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;

import com.rennora.rennora.R;

public class AutoScaleTextView extends EditText
{
	/**
	 * Scratch paint copied from the view's paint before each fit, so measuring never changes the
	 * view's own paint.
	 */
	private Paint mTextPaint;

	/**
	 * Live lower bound of the bisection; the two initial fields keep the values each fit resets
	 * to.
	 */
	private float mMinTextSize;
	private float mInitialMinTextSize;
	private float mPreferredTextSize;
	private float mInitialPreferredTextSize;

	/**
	 * Empty text or an unmeasured view leaves the current size unchanged.
	 */
	private void refitText(String text, int textWidth, int textHeight) {
		if ((textWidth <= 0) ||
				(text == null) ||
				(text.length() == 0) ||
				(textHeight <= 0)) {
			return;
		}

		int targetWidth = textWidth - getPaddingLeft() - getPaddingRight();

		mTextPaint.set(getPaint());
		// Halves the gap until it is under half a pixel; e.g. bounds 10 and 40 take six steps (30,
		// 15, 7.5, 3.75, 1.875, 0.94, 0.47). mMinTextSize only rises to sizes that measured
		// narrower than the target.
		while ((mPreferredTextSize - mMinTextSize) > 0.5f) {
			float size = (mPreferredTextSize + mMinTextSize) / 2;
			mTextPaint.setTextSize(size);
			if (mTextPaint.measureText(text) >= targetWidth) {
				mPreferredTextSize = size; // too big
			} else {
				mMinTextSize = size; // too small
			}
		}
		// Applies the lower bound, the largest size found to fit, or the configured minimum if
		// none did.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, mMinTextSize);
	}

	public AutoScaleTextView(Context context) {
		this(context, null);
	}

	public AutoScaleTextView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.autoScaleTextViewStyle);
	}

	public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mTextPaint = new Paint();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView, defStyle, 0);
		// Index 0 of the styleable, in pixels; 10 px when the attribute is unset.
		mInitialMinTextSize = a.getDimension(0, 10);
		a.recycle();

		mMinTextSize = mInitialMinTextSize;
		mInitialPreferredTextSize = getTextSize();
		mPreferredTextSize = mInitialPreferredTextSize;
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		// The previous fit narrowed the bounds, so without this reset the text could never grow
		// back after being shortened.
		mMinTextSize = mInitialMinTextSize;
		mPreferredTextSize = mInitialPreferredTextSize;
		refitText(text.toString(), this.getWidth(), this.getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only width changes trigger a refit; height-only changes keep the current size.
		if (w != oldw) {
			mMinTextSize = mInitialMinTextSize;
			mPreferredTextSize = mInitialPreferredTextSize;
			refitText(getText().toString(), w, h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!isEnabled())
			return false;
		return super.onTouchEvent(e);
	}
}
