/*
 * Network image tile that draws its image as a square inset by a 5 dp padding, a blue outline when
 * selected, and a centred caption below. onMeasure adds 20% to the given height to make room for
 * the caption, and onDraw sizes the image, outline and text from the width. The outline and text
 * paints are static and shared by every instance. The text paint's colour and size are reset on
 * each draw.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.R;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.UIUtils;

public class FilterListItemView extends NetworkImageView {
	private static final float SELECTOR_STROKE = 5f;
	/**
	 * Caption size as a fraction of the image side, and also the extra height fraction added in
	 * onMeasure.
	 */
	private static final float TEXT_SIZE = 0.2f;

	private static Paint sSelectedPaint = null;
	private static Paint sTextPaint = null;

	private String mDescription;
	private int mPadding;

	/**
	 * Goes through the three-argument constructor with null attrs, so the padding is set before
	 * the image and caption.
	 */
	public FilterListItemView(Context context, Drawable drawable, String description) {
		this(context, null, 0);

		setup(drawable, description);
	}

	public FilterListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Padding in pixels, used both as the view's padding and to place everything onDraw
		// paints.
		mPadding = (int) UIUtils.convertDpToPixel(5, context);

		setPadding(mPadding, mPadding, mPadding, mPadding);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// Extra height below the image for the description text.
		float desiredHeight = (height * (1 + TEXT_SIZE));

		// E.g. a 100 px height becomes a 120 px spec, keeping the original mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) desiredHeight, heightMode));
	}

	public void setup(Drawable drawable, String description) {
		setImageDrawable(drawable);
		mDescription = description;
	}

	/**
	 * Built once from the first context and shared; its stroke is 5 dp.
	 */
	private static Paint getSelectedPaint(Context ctx) {
		if (sSelectedPaint == null) {
			sSelectedPaint = new Paint();
			sSelectedPaint.setColor(ctx.getResources().getColor(R.color.blue));
			sSelectedPaint.setStrokeWidth(UIUtils.convertDpToPixel(SELECTOR_STROKE, ctx));
			sSelectedPaint.setStyle(Paint.Style.STROKE);
		}
		return sSelectedPaint;
	}

	/**
	 * Colour and text size are left unset here because onDraw sets them every time.
	 */
	private static Paint getTextPaint(Context ctx) {
		if (sTextPaint == null) {
			sTextPaint = new Paint();
			sTextPaint.setTextAlign(Paint.Align.CENTER);
			sTextPaint.setTypeface(FontUtil.getTypeface(ctx, "Roboto-Light.ttf"));
		}
		return sTextPaint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size;

		// The image is a square as wide as the view minus the padding on both sides.
		size = getWidth() - mPadding * 2;

		Drawable drawable;

		drawable = getDrawable();
		if (drawable != null) {
			// E.g. width 110 px and padding 5 px give size 100, so the image spans 5 to 105 on
			// both axes.
			drawable.setBounds(mPadding, mPadding, mPadding + (int) size, mPadding + (int) size);
			drawable.draw(canvas);
		}

		if (isSelected()) {
			// Half the stroke width: the stroke is centred on the rect edge, so this keeps its
			// outer edge on the image square.
			float distance = UIUtils.convertDpToPixel(SELECTOR_STROKE / 2, getContext());

			// The right edge, getWidth() - (mPadding + distance), equals mPadding + size -
			// distance, matching the bottom.
			canvas.drawRect(
				mPadding + distance,
				mPadding + distance,
				getWidth() - (mPadding + distance),
				mPadding + size - distance,
				getSelectedPaint(getContext()));
		}

		Paint textPaint;

		textPaint = getTextPaint(getContext());
		// Set on every draw because the shared paint is used by selected and unselected tiles
		// alike.
		if (isSelected())
			textPaint.setColor(getContext().getResources().getColor(R.color.blue));
		else
			textPaint.setColor(getContext().getResources().getColor(R.color.gray_3));

		textPaint.setTextSize(size * TEXT_SIZE);
		// Centred on the square; the baseline sits at 2 * padding + size + 0.2 * size, e.g. 10 +
		// 100 + 20 = 130 px with a 20 px text size.
		canvas.drawText(mDescription, mPadding + size / 2, mPadding * 2 + size + size * TEXT_SIZE, textPaint);
	}
}
