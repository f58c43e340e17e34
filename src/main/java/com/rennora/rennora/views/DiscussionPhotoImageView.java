/*
 * Square image view that paints a photo-border drawable over the image, stretched to the full view
 * bounds, after the normal image draw.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.rennora.rennora.R;

public class DiscussionPhotoImageView extends SquareImageView {
	public DiscussionPhotoImageView(Context context) {
		super(context);
	}

	public DiscussionPhotoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DiscussionPhotoImageView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The border is loaded from resources on every draw; an OutOfMemoryError there is
		// swallowed, so the photo still shows without its border.
		try {
			Drawable drawable;

			drawable = getResources().getDrawable(R.drawable.photo_border);
			
			drawable.setBounds(0, 0, getWidth(), getHeight());
			drawable.draw(canvas);
		} catch (OutOfMemoryError e) {
			// It's already a bad situation... let's not make it worse.
		}
	}
}
