package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;

import com.rennora.rennora.R;
import com.rennora.rennora.utils.FontUtil;

/**
 * TabBarButtons are more than ImageViews. They are custom implementations that
 * allow for an icon with a notification bubble on the right side. They utilize
 * a custom drawable for the bubble.
 */
public class TabBarButton extends RoundImageView {

  /**
   * Badge sizes and offsets are fractions of the button height.
   */
  private static final float BADGE_SIZE = 0.4f;
  private static final float BADGE_TOP_OFFSET = 0.09f;
  private static final float BADGE_LEFT_OFFSET = 0.72f;
  private static final float TEXT_SIZE = 0.68f;
  private static final float TEXT_TOP_OFFSET = 0.77f;
  
  private static final int MAX_BADGE_VALUE = 99;
  
  private NinePatchDrawable mBadgeDrawable;
  private Paint mTextPaint;

  private int mBadgeValue = 0;

  /**
   * This constructor is used when the object is created programatically.
   * 
   * @param context
   */
  public TabBarButton(Context context) {
    this(context, null);
  }

  /**
   * This constructor is called when the object is created in an xml layout with
   * no defStyle references.
   * 
   * @param context
   * @param attrs
   */
  public TabBarButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * This is the constructor called when the object is inside of xml layout file
   * with a defStyle set in the view.
   * 
   * @param context
   * @param attrs
   * @param defStyle
   */
  public TabBarButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Redraws only on a change. postInvalidate lets this be called off the UI thread.
   */
  public void setBadgeValue(int badgeValue) {
    int oldValue = mBadgeValue;
    if (badgeValue != oldValue) {
      mBadgeValue = badgeValue;
      postInvalidate();
    }
  }

  private NinePatchDrawable getBadgeDrawable() {
    if (mBadgeDrawable == null) {
      mBadgeDrawable = (NinePatchDrawable) getContext().getResources()
          .getDrawable(R.drawable.new_activity_badge);
    }
    return mBadgeDrawable;
  }

  private Paint getTextPaint() {
    if (mTextPaint == null) {
      mTextPaint = new Paint();
      mTextPaint.setColor(getContext().getResources().getColor(R.color.white));
      mTextPaint.setTextAlign(Paint.Align.CENTER);
      mTextPaint.setTypeface(FontUtil.getTypeface(getContext(), "Roboto-Regular.ttf"));
    }
    return mTextPaint;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Zero or negative values hide the badge.
    if (mBadgeValue > 0) {
      // Height is the scale for every badge measure. A height of 100 gives a 40px badge at left
      // 72, top 9.
      int rightEdge = getHeight();
      int badgeSize = (int) (rightEdge * BADGE_SIZE);
      int badgeTop = (int) (rightEdge * BADGE_TOP_OFFSET);
      int badgeLeft = (int) (rightEdge * BADGE_LEFT_OFFSET);

      Drawable badgeBitmap = getBadgeDrawable();
      badgeBitmap.setBounds(badgeLeft, badgeTop, badgeLeft + badgeSize,
          badgeTop + badgeSize);
      badgeBitmap.draw(canvas);

      // Set up the position for the text
      int textXPos = badgeLeft + badgeSize / 2;
      // The text baseline sits at 77% of the badge height so the digits look vertically centred.
      int textYPos = badgeTop + (int) (badgeSize * TEXT_TOP_OFFSET);

      Paint textPaint = getTextPaint();
      textPaint.setTextSize(badgeSize * TEXT_SIZE);

      // Values above 99 show as 99 so the text fits inside the bubble.
      canvas.drawText(Integer.toString(Math.min(mBadgeValue, MAX_BADGE_VALUE)), textXPos,
          textYPos, textPaint);
    }
  }
}
