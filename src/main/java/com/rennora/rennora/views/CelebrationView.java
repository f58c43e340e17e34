/*
 * View that holds a Drawable handed in through setDrawable. It adds no drawing or measuring of its
 * own.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class CelebrationView extends View {
	private Drawable mDrawable;

	public CelebrationView(Context context) {
		super(context);
	}

	public CelebrationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CelebrationView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	public void setDrawable(Drawable drawable) {
		// Stores the reference without invalidating.
		mDrawable = drawable;
	}
}
