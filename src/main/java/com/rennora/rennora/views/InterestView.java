/*
 * Checkable image tile for one interest that loads the interest's image over the network, with a
 * low-res placeholder until it is cached. The checked state lives in the Interest's selected flag.
 * Selecting a tile tints the image through a color matrix, draws a seal above the title and makes
 * the title bold. Coming-soon interests get a faded title. The title is word-wrapped into at most
 * two centered lines. setInterest must be called before the first draw, because onDraw reads the
 * interest unchecked.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Checkable;

import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.model.Interest;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class InterestView extends NetworkImageView implements Checkable
{

    /**
     * Height is the width × 0.76875, so a 320 px wide tile is 246 px tall.
     */
    private static final float RATIO = 0.76875f;
    private static final float TITLE_OFFSET_TWO_ROWS = 0.75f;
    private static final float TITLE_OFFSET_ONE_ROW = 0.85f;
    private static final float SEAL_OFFSET = 0.25f;
    private static final float SEAL_SIZE = 0.35f;
    private static final float TITLE_HEIGHT = 0.13f;
    /**
     * Alpha 77 out of 255 is roughly 30% opacity.
     */
    private static final int COMING_SOON_TEXT_ALPHA = 77;
    private Interest mInterest;

    private static Paint sTitlePaint;
    private static BitmapDrawable sSealDrawable;
    private OnCheckedChangeListener mCheckedChangeListener;

    public InterestView(Context context)
    {
        super(context);
        // Placeholder filter until setInterest calls updateColorFilter, which replaces it with a
        // tint or with null.
        setColorFilter(new ColorFilter());
    }

    public void setInterest(Interest interest) {
        mInterest = interest;
        String imageUrl = ImageUtil.image2x(mInterest.getImageBase(), mInterest.getImageUpdatedAt());
        // The low-res placeholder is only decoded when the full image is not cached; the network
        // load is requested either way.
        if (!RennoraApplication.getImageCache().contains(imageUrl)) {
            String lowResImage = mInterest.getLowResImage();
            if (lowResImage != null) {
                setImageDrawable(new CacheableBitmapDrawable(ImageUtil.decodeBase64Bitmap(lowResImage), RennoraApplication.RECYCLE_POLICY));
            }
        }
        setImageUrl(imageUrl, RennoraApplication.getImageLoader());
        updateColorFilter();
    }

    /**
     * Each output channel is the tint's channel times the pixel's red + green + blue, and alpha
     * passes through. With a tint of (0.2, 0.4, 0.8) and a pixel of (50, 50, 50), the output is
     * (30, 60, 120), clamped at 255.
     */
    private static ColorFilter createColorFilter(int colorResourceId)
    {
        int color = RennoraApplication.getContext().getResources().getColor(colorResourceId);
        float simplifiedRed = Color.red(color) / (float) 0xff;
        float simplifiedGreen = Color.green(color)/ (float) 0xff;
        float simplifiedBlue = Color.blue(color)/ (float) 0xff;

        /*
          0  1  2  3  4
          5  6  7  8  9
         10 11 12 13 14
         15 16 17 18 19
         */
        float[] colorMatrix = {
                simplifiedRed, simplifiedRed, simplifiedRed, 0, 0,
                simplifiedGreen, simplifiedGreen, simplifiedGreen, 0, 0,
                simplifiedBlue, simplifiedBlue, simplifiedBlue, 0, 0,
                0, 0, 0, 1, 0
        };

        ColorMatrix cm = new ColorMatrix();
        cm.set(colorMatrix);
        ColorFilter filter = new ColorMatrixColorFilter(cm);

        return filter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // height follows the width at a fixed ratio
        int width = View.MeasureSpec.getSize(widthMeasureSpec);

        // Only the width is taken from the parent; the height spec is ignored.
        setMeasuredDimension(width, (int) (width * RATIO));
    }

    private static Paint getTitlePaint(Context c)
    {
        // One paint shared by every tile. onDraw resets its typeface, alpha and size on each draw,
        // so no tile inherits another tile's state.
        if (sTitlePaint == null) {
            sTitlePaint = new Paint();
            sTitlePaint.setTextAlign(Paint.Align.CENTER);
            sTitlePaint.setColor(Color.WHITE);
            sTitlePaint.setAntiAlias(true);
        }
        return sTitlePaint;
    }

    private static BitmapDrawable getSealDrawable(Context c)
    {
        if(sSealDrawable == null) {
            // Shared drawable, so its bounds must be set right before each draw.
            sSealDrawable = (BitmapDrawable) c.getResources().getDrawable(R.drawable.rennora_seal_interest);
        }
        return sSealDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        final int x = getWidth() / 2;
        final int yImage = getHeight();
        final Paint p = getTitlePaint(getContext());

        if (mInterest.isSelected()) {
            // Seal is centered horizontally. At a height of 246 it is 86 px square with its top at
            // 61 px.
            final int sealSize = (int) (yImage * SEAL_SIZE);
            final int sealTop = (int) (yImage * SEAL_OFFSET);
            final BitmapDrawable sealDrawable = getSealDrawable(getContext());
            sealDrawable.setBounds((x - sealSize / 2), sealTop, x + sealSize / 2, sealTop + sealSize);
            sealDrawable.draw(canvas);
            p.setTypeface(FontUtil.getTypeface(getContext(), "Roboto-Bold.ttf"));
        }
        else {
            p.setTypeface(FontUtil.getTypeface(getContext(), "Roboto-Regular.ttf"));
        }
        //coming soon interests get a faded title
        if (mInterest.isComingSoon()) {
            p.setAlpha(COMING_SOON_TEXT_ALPHA);
        }
        else {
            p.setAlpha(255);
        }
        // Text is 13% of the height. A single line sits at 85% of the height; two lines sit at 75%
        // and 88%, centered on x because the paint is center-aligned.
        p.setTextSize(yImage * TITLE_HEIGHT);
        final String[] strings = InterestView.wordWrapText(mInterest.getTitle(), p, getWidth());
        if (strings.length == 1) {
            canvas.drawText(strings[0], x, yImage * TITLE_OFFSET_ONE_ROW, p);
        }
        else {
            canvas.drawText(strings[0], x, yImage * TITLE_OFFSET_TWO_ROWS, p);
            canvas.drawText(strings[1], x, yImage * (TITLE_OFFSET_TWO_ROWS + TITLE_HEIGHT), p);//offset one row down
        }
    }

    /**
     * Writes through to the interest, retints and notifies the listener even when the value is
     * unchanged. Does nothing before setInterest.
     */
    @Override
    public void setChecked(boolean checked) {
        if (mInterest != null) {
            mInterest.setSelected(checked);
            updateColorFilter();
            if (mCheckedChangeListener != null) {
                mCheckedChangeListener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return ((mInterest != null) && mInterest.isSelected());
    }

    @Override
    public void toggle() {
        if (mInterest != null) {
            setChecked(!mInterest.isSelected());
        }
    }

    private void updateColorFilter() {
        setColorFilter(mInterest.isSelected() ? createColorFilter(R.color.blue) : null);
        invalidate();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener)
    {
        mCheckedChangeListener = onCheckedChangeListener;
    }

    public static interface OnCheckedChangeListener {
        public void onCheckedChanged(InterestView view, boolean isChecked);
    }

    /**
     * Starting from the full text, the split point moves back to the previous space until the
     * prefix fits. A text that fits, or one with no usable space, comes back as a single line;
     * otherwise it is split in two and the second part keeps the leading space. For example, "Rock
     * Climbing Trips" can become "Rock Climbing" and " Trips". Empty text measures 0 and stays as
     * one line.
     */
    private static String[] wordWrapText(String text, Paint p, int width) {

        // calculate the index at which the text should be split to have its first part fit in one line
        int i = text.length();
        while (i != -1 && p.measureText(text, 0, i) > width) {
            // Searching from i − 1 skips the space just found, so each step moves left.
            i = text.lastIndexOf(' ', Math.max(i - 1, 0));
        }
        String[] lines;
        if ((i == -1) || (i == text.length())) {
            //could not break line or the whole text could be on a single line
            lines = new String[]{text};
        }
        else {
            //break the text into two pieces
            lines = new String[]{text.substring(0,i), text.substring(i)};
        }
        return lines;
    }
}
