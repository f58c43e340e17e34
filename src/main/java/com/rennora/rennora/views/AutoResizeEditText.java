/*
 * EditText that refits its text after every edit. The fit measures the text against 90% of the
 * width from the last layout change, stepping a text size down one pixel at a time from the
 * starting size toward a floor of 70% of it. onLayout records the width and the TextWatcher
 * triggers the fit, so nothing is fitted before the first layout.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class AutoResizeEditText extends EditText {
	private static final float WIDTH_ADJUST = 0.9f;
	private static final float MINIMUM_FRACTION_OF_MAX = 0.7f;

	private float mMaximumTextSize;
	private float mMinimumTextSize;

	private float mMaxTextWidth;

	public AutoResizeEditText(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		addTextChangedListener(new AutoResizeWatcher());
		// The size set at construction is the upper bound; e.g. 40 px gives a floor of 28 px.
		mMaximumTextSize = getTextSize();
		mMinimumTextSize = mMaximumTextSize * MINIMUM_FRACTION_OF_MAX;
	}

	class AutoResizeWatcher implements TextWatcher {
		public AutoResizeWatcher() {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			sizeTextToViewWidth(s);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed) {
			// The limit is recomputed only when the bounds change; e.g. 300 px wide gives a 270 px
			// limit.
			mMaxTextWidth = (right - left) * WIDTH_ADJUST;
		}
	}

	private void sizeTextToViewWidth(CharSequence s) {
		// Zero until the first layout, so edits made before then are not measured.
		if (mMaxTextWidth > 0) {
			Paint paint = getPaint();
			float textSize = mMaximumTextSize;

			paint.setTextSize(textSize);
			// Stops at whichever comes first: the text fits or the size reaches the floor.
			while (paint.measureText(s, 0, s.length()) > mMaxTextWidth && textSize > mMinimumTextSize) {
				paint.setTextSize(textSize);
				textSize -= 1;
			}
		}
	}
}
