/*
 * Shows a network image that the user can pan and pinch-zoom, and crops the area visible in the
 * view into a fixed 612 by 612 pixel bitmap. A new drawable gets a starting scale that fills the
 * view, and that scale becomes the zoom minimum. When dragging is enabled, touch moves shift the
 * translation of mMatrix and the scale listener changes its scale, while onDraw pushes the matrix
 * onto the view. getCroppedBitmap reads the same matrix back to map the view onto bitmap pixels.
 * Methods that use mMatrix rely on a drawable having been set first, since that is where the
 * matrix is created.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.utils.Action;
import com.rennora.rennora.utils.BitmapHolder;
import com.rennora.rennora.utils.ImageUtil;

public class ZoomableImageView extends NetworkImageView {
    private static final String TAG = "ZoomableImageView";
    private static final int MATRIX_SIZE = 9;
    /**
     * Pixel sizes of the bitmaps returned by getCroppedBitmap for discussion and flyer images.
     */
    private static final float DISCUSSION_IMAGE_SIZE = 612f;
    private static final float FLYER_IMAGE_HEIGHT = 612f;
    private static final float FLYER_IMAGE_WIDTH = 612f;
    private static final float FLYER_ASPECT_RATIO = 1f;
    /**
     * When false, touches go to the default ImageView handling and neither dragging nor
     * pinch-zooming happens.
     */
    private boolean mDragEnabled = false;
    private float mScaleFactor = 1.f;
    private Matrix mMatrix;
    private float mImageWidth;
    private float mImageHeight;
    /**
     * The fill scale computed for the latest new drawable; pinch zoom is clamped between this and
     * five times this.
     */
    private float mMinScaleFactor = 1.f;
    private ScaleGestureDetector mScaleDetector;
    private float mLastTouchX;
    private float mLastTouchY;
    private float mVerticalOverscroll; // overscroll = mVerticalOverscroll * view height

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setDragEnabled(boolean dragEnabled) {
        mDragEnabled = dragEnabled;
    }

    public void setVerticalOverScroll(float verticalOverScroll) {
        mVerticalOverscroll = verticalOverScroll;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // The fill scale uses the view's current width and height, so this relies on the view
        // having been measured. Example: a 400x600 view and a 300x600 image take the else branch,
        // giving scale 400/300 = 1.333 and dy = 0.5 * (600 - 800) = -100, so about 100 pixels are
        // cut from the top and the bottom.
        if (drawable != null) {
            setScaleType(ImageView.ScaleType.MATRIX);

            mImageWidth = drawable.getIntrinsicWidth();
            mImageHeight = drawable.getIntrinsicHeight();
            mMatrix = new Matrix();

            int dx = 0, dy = 0;

            // Scale so the shorter side of the image fills the view
            if (mImageWidth > mImageHeight) {
                mScaleFactor = getHeight() / mImageHeight;
                dx = (int) (.5f * (getWidth() - mImageWidth * mScaleFactor));
            } else {
                mScaleFactor = getWidth() / mImageWidth;
                dy = (int) (.5f * (getHeight() - mImageHeight * mScaleFactor));
            }

            // Center the image in the view
            mMatrix.setScale(mScaleFactor, mScaleFactor);
            mMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
            setImageMatrix(mMatrix);
            mMinScaleFactor = mScaleFactor;
        }
    }

    /**
     * Holds matrix values set by the preserving setImageDrawable until the next onDraw applies
     * them; null when nothing is waiting.
     */
    private float[] mPendingMatrixValues;

    // Sets a new image drawable but does not affect position, etc.
    public void setImageDrawable(BitmapDrawable drawable, boolean preserveState) {
        // Preserving state needs mMatrix, so a drawable must already have been set through the
        // plain path.
        if (!preserveState) {
            setImageDrawable(drawable);
            return;
        }

        // Preserve matrix
        float[] newMatrixValues = new float[MATRIX_SIZE];
        mMatrix.getValues(newMatrixValues);
        Log.d(TAG, "Old matrix: " + mMatrix);

        // Update image width, height, and scale factor
        super.setImageDrawable(drawable);
        float oldWidth = mImageWidth;
        mImageWidth = drawable.getIntrinsicWidth();
        mImageHeight = drawable.getIntrinsicHeight();
        // The scale is multiplied by the old-to-new width ratio so the image keeps its on-screen
        // size. Example: an old width of 306 and a new width of 612 give a ratio of 0.5, so a
        // scale of 2 becomes 1, and the translation is kept as it was.
        float matrixScaleFactor = oldWidth / mImageWidth;
        mScaleFactor *= matrixScaleFactor;
        mMinScaleFactor *= matrixScaleFactor;
        newMatrixValues[Matrix.MSCALE_X] = mScaleFactor;
        newMatrixValues[Matrix.MSCALE_Y] = mScaleFactor;

        // Store new matrix values so we can apply them in onDraw()
        mPendingMatrixValues = newMatrixValues;

        // Trigger onDraw() so the pending values get applied
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Apply matrix values queued by setImageDrawable(BitmapDrawable, boolean)
        if (mPendingMatrixValues != null) {
            mMatrix.setValues(mPendingMatrixValues);
            Log.d(TAG, "New matrix: " + mMatrix);
            mPendingMatrixValues = null;
        }

        // Set on every draw so that drag and zoom changes made in place on mMatrix show up once
        // invalidate() has triggered a redraw.
        setImageMatrix(mMatrix);

        super.onDraw(canvas);
    }

    /**
     * Id of the finger that drives the drag, or INVALID_POINTER_ID while no finger is down.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    private static final int INVALID_POINTER_ID = -1;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragEnabled) {
            return super.onTouchEvent(ev);
        }

        // Both detectors see every event; the scale detector handles pinch zoom and the gesture
        // detector handles taps, while dragging is worked out below from raw moves.
        mGestureDetector.onTouchEvent(ev);
        mScaleDetector.onTouchEvent(ev);

        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                // Remember where we started (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;
                // Save the ID of this pointer (for dragging)
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                // The movement since the last event, not since ACTION_DOWN, so every move adds
                // only its own delta to the translation.
                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;

                // Get the matrix
                float[] values = new float[MATRIX_SIZE];
                mMatrix.getValues(values);

                Log.d(TAG, "Drag: " + dx + ", " + dy);

                // Allow vertical overscroll past the image edges
                float maxYOverscroll = getHeight() * mVerticalOverscroll;

                // Get image bounds
                float x0 = values[Matrix.MTRANS_X];
                float y0 = values[Matrix.MTRANS_Y];
                float imageScale = values[Matrix.MSCALE_X];
                float imageActualWidth = mImageWidth * imageScale;
                float imageActualHeight = mImageHeight * imageScale;

                // Adjust x and y based on scroll delta
                x0 += dx;
                y0 += dy;

                // Constrain x
                if (imageActualWidth < getWidth()) {
                    // Keep the image inside the view if it is narrower than the view
                    x0 = Math.max(0, Math.min(x0, getWidth() - imageActualWidth));
                } else {
                    // Image is wider: keep the view covered
                    x0 = Math.min(0, Math.max(x0, -(imageActualWidth - getWidth())));
                }

                // Constrain y
                if (imageActualHeight < getHeight()) {
                    // Keep the image inside the view if it is shorter than the view
                    y0 = Math.max(0, Math.min(y0, getHeight() - imageActualHeight));
                } else {
                    // Image is taller: keep the view covered, plus overscroll
                    y0 = Math.min(maxYOverscroll, Math.max(y0, -(imageActualHeight - getHeight() + maxYOverscroll)));
                }

                // Set new translate values
                values[Matrix.MTRANS_X] = x0;
                values[Matrix.MTRANS_Y] = y0;

                // Apply the values to the matrix
                mMatrix.setValues(values);

                invalidate();

                // Remember last motion position
                mLastTouchX = x;
                mLastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_UP: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                // Moving the drag to the remaining finger and resetting the last position there
                // keeps the next move from jumping by the distance between the two fingers.
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                    mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                    mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                break;
            }
        }

        // Returning true keeps the view receiving the rest of the gesture's events while dragging
        // is enabled.
        return true;
    }

    /**
     * Returns null when there is no drawable or when either the crop or the resize step fails.
     * Otherwise it returns a newly scaled bitmap; the intermediate crop is recycled unless it is
     * the source bitmap itself.
     */
    public Bitmap getCroppedBitmap(final boolean isFlyerImage) {
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        if (drawable == null) {
            return null;
        }
        final Bitmap bitmap = drawable.getBitmap();

        // Get zoom of actual image relative to bitmap
        final float zoom = mImageWidth / bitmap.getWidth();

        // Get x, y, width, and height of image in view
        float[] matrix = new float[MATRIX_SIZE];
        mMatrix.getValues(matrix);
        float scale = matrix[Matrix.MSCALE_X];
        final float x, y;
        // The view width mapped to bitmap pixels. Example: a 600 px view at scale 2 with zoom 1
        // gives 300, and a translation of -200 gives x = 100.
        final float width = getWidth() / scale / zoom;
        // FLYER_ASPECT_RATIO is 1, so the height equals the width for both kinds of image and the
        // (width - height) / 2 offset added to y is 0.
        final float height = isFlyerImage ?
                width / FLYER_ASPECT_RATIO :
                width;
        x = -(matrix[Matrix.MTRANS_X] / scale) / zoom;
        y = -(matrix[Matrix.MTRANS_Y] / scale) / zoom + (width - height) / 2;

        // Use image contained within the view
        final BitmapHolder croppedBitmap = new BitmapHolder();
        boolean success = ImageUtil.performSafeBitmapAction(new Action() {
            @Override
            public void execute() {
                Bitmap createBitmap = ImageUtil.safeCrop(bitmap, new Rect(
                        (int) x,
                        (int) y,
                        (int) width,
                        (int) height),
                        null, true);
                croppedBitmap.setBitmap(createBitmap);
            }
        });

        if (!success) {
            return null;
        }

        // Resize to expected size
        final BitmapHolder scaledBitmap = new BitmapHolder();
        success = ImageUtil.performSafeBitmapAction(new Action() {
            @Override
            public void execute() {
                if (isFlyerImage) {
                    scaledBitmap.setBitmap(Bitmap.createScaledBitmap(
                            croppedBitmap.getBitmap(),
                            (int) FLYER_IMAGE_WIDTH,
                            (int) FLYER_IMAGE_HEIGHT,
                            true));
                } else {
                    scaledBitmap.setBitmap(Bitmap.createScaledBitmap(
                            croppedBitmap.getBitmap(),
                            (int) DISCUSSION_IMAGE_SIZE,
                            (int) DISCUSSION_IMAGE_SIZE,
                            true));
                }
            }
        });

        // Recycle cropped bitmap
        if (croppedBitmap.getBitmap() != bitmap) {
            ImageUtil.recycleBitmap(croppedBitmap.getBitmap());
        }

        return success ? scaledBitmap.getBitmap() : null;
    }

    /**
     * Changes mMatrix's scale on a pinch without clamping the translation; the next drag move
     * applies the edge limits.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float oldScaleFactor = mScaleFactor;
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(mMinScaleFactor, Math.min(mScaleFactor, mMinScaleFactor * 5));

            // Get matrix
            float[] values = new float[MATRIX_SIZE];
            mMatrix.getValues(values);

            // Shift translation to account for zoom
            float cx = values[Matrix.MTRANS_X];
            float cy = values[Matrix.MTRANS_Y];
            // Moving the translation back by half the growth in displayed size keeps the image's
            // centre fixed: the centre tx + W*s/2 becomes tx - W*(s'-s)/2 + W*s'/2, which is the
            // same point.
            cx -= mImageWidth * (mScaleFactor - oldScaleFactor) / 2;
            cy -= mImageHeight * (mScaleFactor - oldScaleFactor) / 2;
            values[Matrix.MTRANS_X] = cx;
            values[Matrix.MTRANS_Y] = cy;

            // Set scale factor (new)
            values[Matrix.MSCALE_X] = mScaleFactor;
            values[Matrix.MSCALE_Y] = mScaleFactor;

            // Commit matrix
            mMatrix.setValues(values);

            invalidate();

            return true;
        }
    }

    private GestureDetector mGestureDetector;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Forwarding a confirmed single tap to performClick lets click listeners still fire
            // even though onTouchEvent consumes every event while dragging is enabled.
            return ZoomableImageView.this.performClick();
        }
    }
}
