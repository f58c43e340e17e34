/*
 * Overlay view that clears a rectangle of its own pixels where a preview rect is set, erasing
 * whatever its background painted there. Nothing is cleared until setPreviewRect supplies a rect.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CameraPreviewMaskView extends View {
	private Rect mPreviewRect = null;

	public CameraPreviewMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Don't draw anything before mPreviewRect is set.
		if (mPreviewRect == null) {
			return;
		}

		Paint clearPaint = new Paint();
		// Under CLEAR the colour has no effect; only the transfer mode matters.
		clearPaint.setColor(Color.WHITE);
		// CLEAR erases the pixels inside the preview rect.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawRect(mPreviewRect, clearPaint);
	}

	public void setPreviewRect(Rect previewRect) {
		// Does not invalidate, so a new rect shows only after the next redraw; the Rect is kept by
		// reference, so later changes to that object affect the next draw.
		mPreviewRect = previewRect;
	}

	public Rect getPreviewRect() {
		return mPreviewRect;
	}
}
