/*
 * Draws one balloon image, chosen from a count and two flags and stretched to fill the view.
 * Images load lazily into static fields shared by every instance, one per resource.
 * getBalloonImage picks the image: explosion wins, then floater colours by count, otherwise four
 * levels by count. onMeasure sets the width from the given height and the level-0 image's aspect
 * ratio. setCount and setExplosion redraw at once; setFloater does not invalidate, so it shows at
 * the next draw.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.rennora.rennora.R;

public class BalloonView extends View {
	/**
	 * Cached across all instances once loaded, using the resources of whichever context first
	 * asks.
	 */
	private static BitmapDrawable sLevel3Balloon;
	private static BitmapDrawable sLevel2Balloon;
	private static BitmapDrawable sLevel1Balloon;
	private static BitmapDrawable sLevel0Balloon;
	private static BitmapDrawable sRedBalloon;
	private static BitmapDrawable sBlueBalloon;
	private static BitmapDrawable sExplosion;
	/**
	 * The default of 25 shows the top image (level 3, or red for a floater) until setCount is
	 * called.
	 */
	private int mCount = 25;
	private boolean mFloater = false;
	private boolean mExplosion = false;

	public BalloonView(Context context) {
		super(context);
	}

	public BalloonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BalloonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The cast requires the resource to resolve to a BitmapDrawable, or a ClassCastException is
	 * thrown; the same holds for each loader below.
	 */
	private static BitmapDrawable getLevel3Balloon(Context context) {
		if (sLevel3Balloon == null)
			sLevel3Balloon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.balloon_text_level_3);
		return sLevel3Balloon;
	}

	private static BitmapDrawable getLevel2Balloon(Context context) {
		if (sLevel2Balloon == null)
			sLevel2Balloon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.balloon_text_level_2);
		return sLevel2Balloon;
	}

	private static BitmapDrawable getLevel1Balloon(Context context) {
		if (sLevel1Balloon == null)
			sLevel1Balloon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.balloon_text_level_1);
		return sLevel1Balloon;
	}

	private static BitmapDrawable getLevel0Balloon(Context context) {
		if (sLevel0Balloon == null)
			sLevel0Balloon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.balloon_text_level_0);
		return sLevel0Balloon;
	}

	private static BitmapDrawable getRedBalloon(Context context) {
		if (sRedBalloon == null)
			sRedBalloon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.balloon_text_red);
		return sRedBalloon;
	}

	private static BitmapDrawable getBlueBalloon(Context context) {
		if (sBlueBalloon == null)
			sBlueBalloon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.balloon_text_blue);
		return sBlueBalloon;
	}

	private static BitmapDrawable getExplosion(Context context) {
		if (sExplosion == null)
			sExplosion = (BitmapDrawable) context.getResources().getDrawable(R.drawable.balloon_text_explosion);
		return sExplosion;
	}

	/**
	 * Examples: count 25, not a floater, gives level 3; count 15 floater gives blue; count 0
	 * floater gives level 1, since a floater never shows level 0; count 0 or negative, not a
	 * floater, gives level 0.
	 */
	private static BitmapDrawable getBalloonImage(Context context, int count, boolean floater, boolean explosion) {
		BitmapDrawable balloon;

		if (explosion)
			balloon = getExplosion(context);
		else if (floater)
		{
			// For ints, > 19 and > 9 are the same cut-offs as >= 20 and >= 10 below.
			if (count > 19) // Red
				balloon = getRedBalloon(context);
			else if (count > 9) // Blue
				balloon = getBlueBalloon(context);
			else
				balloon = getLevel1Balloon(context);
		}
		else if (count >= 20)
			balloon = getLevel3Balloon(context);
		else if (count >= 10)
			balloon = getLevel2Balloon(context);
		else if (count > 0)
			balloon = getLevel1Balloon(context);
		else
			balloon = getLevel0Balloon(context);

		return balloon;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable balloon = getResources().getDrawable(R.drawable.balloon_text_level_0);
		// Height over width; e.g. an image 100 wide and 150 tall gives 1.5.
		float scale = (float) balloon.getIntrinsicHeight() / balloon.getIntrinsicWidth();
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Width is the height divided by that ratio, so a 300 px height gives 200 px; the width
		// spec is ignored.
		setMeasuredDimension((int) (height / scale), height);
	}

	public void setCount(int count) {
		mCount = count;
		invalidate();
	}

	public void setFloater(boolean floater) {
		mFloater = floater;
	}

	public void setExplosion(boolean explosion) {
		mExplosion = explosion;
		invalidate();
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		BitmapDrawable balloon;

		balloon = getBalloonImage(getContext(), mCount, mFloater, mExplosion);
		// Bounds are set on every draw because the same drawable is shared by instances of
		// different sizes.
		balloon.setBounds(0, 0, getWidth(), getHeight());
		balloon.draw(canvas);
	}
}
