/*
 * A Volley network image view that keeps a profile image URL current and can draw its content as a
 * circle. The setProfileImageUrl overloads store a profile id and URL, swap in the URL from
 * ProfileImageUtil.getCorrectedUrl, and load it. While the view is attached to a
 * RennoraBaseActivity, each ActivityResumedEvent repeats that correction and reloads the image if
 * the URL changed. Drawing renders the normal image into a reused offscreen bitmap, masks it to a
 * circle and can stroke a shared border over it. The view is measured square, and its URL, profile
 * id and two drawing flags survive instance-state saves.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.events.ActivityResumedEvent;
import com.rennora.rennora.utils.ProfileImageUtil;
import com.rennora.rennora.utils.UIUtils;
import com.squareup.otto.Subscribe;

/**
 * Normal image views used throughout the app with some handles to load a new
 * image as the signed in user changes.
 */
public class RoundImageView extends NetworkImageView {

  /**
   * Border width in dp; it is converted to pixels both for the shared paint and for pulling the
   * border radius inward in onDraw.
   */
  private static final float CIRCLE_STROKE_WIDTH = 2.5f;
  /**
   * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; each field must be
   * written and read under the same key.
   */
  public static final String STATE_SUPER = "instanceState";
  public static final String STATE_PROFILE_ID = "profileId";
  public static final String STATE_URL = "url";
  public static final String STATE_SHOULD_DRAW_CIRCLE = "shouldDrawCircle";
  public static final String STATE_FORCE_CROP_PREVENTION = "forceCropPrevention";
  /**
   * Built lazily by getCirclePaint and shared by every instance, so the first call fixes its color
   * and width.
   */
  private static Paint sCirclePaint;
  protected String mUrl;
  protected String mProfileId;
  /**
   * When true, onDraw strokes a border over the circular image; it has no effect while crop
   * prevention makes the image draw plainly.
   */
  private boolean mShouldDrawCircle;
  /**
   * When true, onDraw skips the circular mask and draws as a plain image view.
   */
  private boolean mForceCropPrevention;

  /**
   * Offscreen bitmap owned by this view and sized to the content area; getBitmap recycles and
   * replaces it whenever that size changes.
   */
  private Bitmap mBitmapTemplate;

  public RoundImageView(Context context) {
    this(context, null, 0);
  }

  public RoundImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Center crop scales the image to cover the whole content area, so the square that onDraw
    // masks is filled edge to edge.
    setScaleType(ScaleType.CENTER_CROP);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    // The superclass state is wrapped in a Bundle next to this view's fields, so
    // onRestoreInstanceState must unwrap STATE_SUPER before handing it back.
    Bundle bundle = new Bundle();
    bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState());
    bundle.putString(STATE_PROFILE_ID, mProfileId);
    bundle.putString(STATE_URL, mUrl);
    bundle.putBoolean(STATE_SHOULD_DRAW_CIRCLE, mShouldDrawCircle);
    bundle.putBoolean(STATE_FORCE_CROP_PREVENTION, mForceCropPrevention);
    return bundle;
  }


  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // State that is not a Bundle goes to the superclass untouched and leaves this view's fields as
    // they are.
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      mProfileId = bundle.getString(STATE_PROFILE_ID);
      mUrl = bundle.getString(STATE_URL);
      mShouldDrawCircle = bundle.getBoolean(STATE_SHOULD_DRAW_CIRCLE);
      mForceCropPrevention = bundle.getBoolean(STATE_FORCE_CROP_PREVENTION);

      // Replace the wrapper with the superclass's own state, which is the form the superclass
      // expects.
      state = bundle.getParcelable(STATE_SUPER);
    }
    super.onRestoreInstanceState(state);
  }

  /**
   * The view registers itself on the activity's scoped bus while attached
   * and unregisters when detached, so that it can be cleaned up.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    Context context = getContext();
    // Only views hosted directly by a RennoraBaseActivity join its scoped bus. In any other
    // context they never receive ActivityResumedEvent.
    if (context != null && context instanceof RennoraBaseActivity) {
      RennoraBaseActivity baseActivity = ((RennoraBaseActivity) context);
      baseActivity.getScopedBus().register(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Context context = getContext();
    if (context != null && context instanceof RennoraBaseActivity) {
      RennoraBaseActivity baseActivity = ((RennoraBaseActivity) context);
      baseActivity.getScopedBus().unregister(this);
    }
  }

  /**
   * The otto based implementation works in the following steps
   * <ol>
   * <li>Ensure that all activities with this view are subclassed by RennoraBaseActivity</li>
   * <li>Anytime the activity resumes, an ActivityResumedEvent is received</li>
   * <li>Check whether the corrected url differs from the current one</li>
   * <li>If it differs, update the profileImage</li>
   * </ol>
   */
  @Subscribe
  public void subscribeActivityResumedEvent(
      ActivityResumedEvent activityResumedEvent) {
    // Rechecks the stored URL each time the hosting activity resumes; a null result or an
    // unchanged URL leaves the current image alone.
    String updatedUrl = ProfileImageUtil.getCorrectedUrl(mProfileId, mUrl);
    if (updatedUrl == null || updatedUrl.equals(mUrl)) {
      Log.d("subscribeActivityResumed", "Url already matches " + mUrl);
    } else {
      Log.d("subscribeActivityResumed", "Updating url for " + getTag() + ", "
          + updatedUrl);
      mUrl = updatedUrl;
      if (mUrl != null) {
        // Reloads through the application's shared ImageLoader, not the loader that was passed to
        // setProfileImageUrl.
        setImageUrl(mUrl, RennoraApplication.getImageLoader());
      }
    }
  }

  /**
   * Each overload resolves the corrected URL through initUrl first and then passes it to the
   * matching NetworkImageView.setImageUrl form.
   */
  public void setProfileImageUrl(String profileId, String url, ImageLoader imageLoader) {
    initUrl(profileId, url);
    setImageUrl(mUrl, imageLoader);
  }

  public void setProfileImageUrl(String profileId, String url, ImageLoader imageLoader,
                                 boolean isImmediate) {
    initUrl(profileId, url);
    setImageUrl(mUrl, imageLoader, isImmediate);
  }

  public void setProfileImageUrl(String profileId, String url, ImageLoader imageLoader,
                                 boolean isImmediate, int width, int height) {
    initUrl(profileId, url);
    setImageUrl(mUrl, imageLoader, isImmediate, width, height);
  }

  private void initUrl(String profileId, String url) {
    mProfileId = profileId;
    mUrl = url;
    // The corrected URL replaces the given one only when it is non-null and different. A null
    // correction keeps url exactly as passed.
    String updatedUrl = ProfileImageUtil.getCorrectedUrl(mProfileId, mUrl);
    if (updatedUrl != null && !updatedUrl.equals(mUrl)) {
      mUrl = updatedUrl;
    }
  }

  /**
   * Passing the width spec for both dimensions makes the height follow the width; an exact 48dp
   * width gives a 48dp height whatever height the layout asked for.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Make sure that its always measured as a square
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
  }

  @Override
  public void setImageURI(Uri uri) {
    super.setImageURI(uri);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
  }

  /**
   * Built once per process. When the application context is null, the stroke falls back to black
   * instead of the blue resource color.
   */
  private static Paint getCirclePaint() {
    if (sCirclePaint == null) {
      sCirclePaint = new Paint();
      sCirclePaint.setAntiAlias(true);
      Context context = RennoraApplication.getContext();
      sCirclePaint
          .setStrokeWidth(UIUtils.convertDpToPixel(CIRCLE_STROKE_WIDTH,
              context));
      sCirclePaint.setStyle(Paint.Style.STROKE);
      if (context != null) {
        sCirclePaint.setColor(context.getResources().getColor(R.color.blue));
      } else {
        sCirclePaint.setColor(Color.parseColor("#000000"));
      }
    }
    return sCirclePaint;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    /*
     * The circular drawing runs whenever there is a valid drawable and the
     * view doesn't require the crop prevention.
     */
    int w = getWidth() - (getPaddingLeft() + getPaddingRight());
    int h = getHeight() - (getPaddingTop() + getPaddingBottom());
    // A zero content size, a missing drawable or crop prevention each fall back to the ordinary
    // draw; a zero size would also make Bitmap.createBitmap throw.
    if (w == 0 || h == 0 || getDrawable() == null
        || mForceCropPrevention) {
      super.onDraw(canvas);
    } else {
      float strokeWidth = UIUtils
          .convertDpToPixel(CIRCLE_STROKE_WIDTH, getContext());
      // The offscreen bitmap is reused on later draws while the content size stays the same.
      Bitmap b = getBitmap(w, h);
      Canvas c = new Canvas(b);
      // The white fill shows wherever the drawable leaves the content area uncovered, and it stays
      // inside the circle after masking.
      c.drawColor(Color.WHITE);

      // Switch the padding off while drawing into the offscreen bitmap
      int pl = getPaddingLeft();
      int pt = getPaddingTop();
      int pr = getPaddingRight();
      int pb = getPaddingBottom();
      // With zero padding, the superclass draws the image across the whole w-by-h bitmap from its
      // origin. The original padding is restored straight away, so layout and later draws still
      // see it.
      setPadding(0, 0, 0, 0);
      super.onDraw(c);
      setPadding(pl, pt, pr, pb);

      // The circular result is a new bitmap, so b no longer refers to mBitmapTemplate; the recycle
      // below frees only this per-draw copy.
      b = getCircularBitmap(b);

      // Centers the circle in the full view, padding included. For example, a 100x100 view with
      // 10px padding gives an 80px circle drawn at left 10 and top 10.
      int left = (getWidth() - b.getWidth()) / 2;
      int top = (getHeight() - b.getHeight()) / 2;

      canvas.drawBitmap(b, left, top, null);
      b.recycle();
      if (mShouldDrawCircle) {
        Paint circlePaint = getCirclePaint();
        // The radius is reduced by half the stroke so the whole border lies inside the image edge;
        // an 80px circle with a 5px stroke is stroked at radius 37.5.
        int radius = b.getWidth() / 2;
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (radius - strokeWidth / 2), circlePaint);
      }
    }
  }

  /**
   * Returns the cached template when its size matches; otherwise it recycles the old one and
   * allocates a new ARGB_8888 bitmap.
   */
  private Bitmap getBitmap(int w, int h) {
    if (mBitmapTemplate == null || mBitmapTemplate.getWidth() != w
        || mBitmapTemplate.getHeight() != h) {
      if (mBitmapTemplate != null) {
        mBitmapTemplate.recycle();
      }
      mBitmapTemplate = Bitmap.createBitmap(w, h,
          Bitmap.Config.ARGB_8888);
    }
    return mBitmapTemplate;
  }

  /**
   * Masks the bitmap to the largest centered circle. The square side is the shorter edge, and
   * negative offsets shift the source so its middle lands in the square. For a 120x80 input,
   * squareSize is 80, left is -20 and top is 0, so columns 20 to 99 are kept. It returns a new
   * bitmap each call.
   */
  public Bitmap getCircularBitmap(Bitmap bitmap) {
    final int squareSize;
    if (bitmap.getWidth() > bitmap.getHeight()) {
      squareSize = bitmap.getHeight();
    } else {
      squareSize = bitmap.getWidth();
    }
    final int left = (squareSize - bitmap.getWidth()) / 2;
    final int top = (squareSize - bitmap.getHeight()) / 2;

    final Paint paint = new Paint();
    // Integer division happens before the float conversion, so an odd size such as 81 gives a
    // midpoint of 40.
    final float midpoint = squareSize / 2;
    Bitmap output = Bitmap.createBitmap(squareSize, squareSize,
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(0xff424242);
    canvas.drawCircle(midpoint, midpoint, midpoint, paint);
    // Only the alpha of the opaque circle matters; SRC_IN keeps source pixels solely where the
    // circle was drawn and leaves the corners transparent.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, left, top, paint);

    return output;
  }

  /**
   * Selects between the circular path and the plain superclass draw in onDraw; the new setting
   * shows on the next redraw.
   */
  public void setForceCropPrevention(boolean forceCropPrevention) {
    mForceCropPrevention = forceCropPrevention;
  }

  /**
   * Changes only the id used by later URL corrections; the image already loaded is not reloaded
   * here.
   */
  public void setProfileId(String profileId) {
    this.mProfileId = profileId;
  }

  public void setShouldDrawCircle(boolean shouldDrawCircle) {
    this.mShouldDrawCircle = shouldDrawCircle;
  }
}
