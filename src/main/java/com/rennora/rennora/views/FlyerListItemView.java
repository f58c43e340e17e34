/*
 * Shows a flyer's image as a square tile, center-cropped, and paints the flyer's title and
 * optional location text over its lower part. setFlyer copies the flyer's fields and picks an
 * image: a cached drawable, or a decoded low-res placeholder while the full image URL loads.
 * onDraw derives a content size from the width and padding, then drawTitle and drawLocationText
 * set up paints shared by every instance and pass them to refitAndDraw. refitAndDraw fits a text
 * size with setTextPaintSizeFromString, splits the text into lines and draws them centered on a
 * fixed fraction of the tile height. ThreeDay view mode draws no text.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.utils.WordUtils;

import org.joda.time.DateTime;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class FlyerListItemView extends SquareImageView
{
    /**
     * Offsets and sizes are fractions of the content size. For a 500 px tile the title prefers
     * 0.058 × 500 = 29 px and can shrink to 14.5 px, and it is centered around 81% of the height.
     */
    private static final float LOCATION_TITLE_OFFSET_FROM_TOP = 0.88f;
    private static final float TITLE_OFFSET_FROM_TOP = 0.81f;
    private static final float TITLE_OFFSET_FROM_LEFT = 0.07f;
    private static final float MIN_TITLE_TEXT_SIZE = 0.029f;
    private static final float MIN_LOCATION_TEXT_SIZE = 0.015000001f;
    private static final float PREFERRED_TITLE_SIZE = 0.058f;
    private static final float PREFERRED_LOCATION_TEXT_SIZE = 0.045f;
    /**
     * In dp. refitAndDraw converts it to pixels and takes it off both sides of the usable text
     * width.
     */
    private static final float TEXT_PADDING = 10.0f;
    private static final int NUM_LINES_TITLE = 2;
    private static final int NUM_LINES_LOCATION = 1;

    private DateTime mDateTime = new DateTime();
    private DateTime mEndTime;
    private boolean mIsAllDay;
    private String mTitle;
    private String mLocationTitle;
    private boolean mHasNewPosts;
    /**
     * Static, so one pair of paints is shared by every tile. Their text size is overwritten on
     * each refit, so a size left by one tile never carries over to the next.
     */
    private static Paint sTitlePaint;
    private static Paint sLocationTitlePaint;
    /**
     * Text is drawn by default; only ThreeDay mode suppresses it.
     */
    private Flyer.FlyerViewMode mFlyerViewMode = Flyer.FlyerViewMode.Other;
    private Context mContext;

    public FlyerListItemView(Context context)
    {
        this(context, null, 0);
    }

    public FlyerListItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Binds the flyer at once, so the flyer must be non-null.
     */
    public FlyerListItemView(Context context, Flyer flyer)
    {
        this(context, null, 0);
        setFlyer(flyer);
    }

    public FlyerListItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // CENTER_CROP fills the square with the image and clips the overflow, so there are no
        // empty bands.
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        mContext = context;
    }

    public void setFlyer(Flyer flyer) {
        mTitle = flyer.getTitle();
        mLocationTitle = flyer.getLocationTitle();
        mIsAllDay = flyer.isAllDay();
        mDateTime = flyer.getDateTime();
        mEndTime = flyer.getEndTime();
        mHasNewPosts = flyer.getUnreadPostCount() > 0;
        setFlyerImage(flyer);
    }

    public void setFlyerViewMode(Flyer.FlyerViewMode flyerViewMode) {
        mFlyerViewMode = flyerViewMode;
    }

    /**
     * A null URL clears the image. On a cache hit the cached drawable is shown directly. On a miss
     * the base64 low-res image, if any, is shown first, and the URL is then handed to setImageUrl
     * with the app image loader.
     */
    private void setFlyerImage(Flyer flyer) {
        String imageUrl = ImageUtil.image(flyer.getImageBase(), flyer.getImageUpdatedAt());
        if (imageUrl != null) {
            Drawable drawable = RennoraApplication.getImageCache().get(imageUrl);
            if (drawable == null) {
                String lowResImage = flyer.getLowResImage();
                if (lowResImage != null) {
                    setImageDrawable(new CacheableBitmapDrawable(ImageUtil.decodeBase64Bitmap(lowResImage), RennoraApplication.RECYCLE_POLICY));
                }
                setImageUrl(imageUrl, RennoraApplication.getImageLoader());
            }
            else {
                setImageDrawable(drawable);
            }
        }
        else {
            setImageDrawable(null);
        }
    }

    private static void drawTitle(final View view, final Canvas canvas, final Context c, final String title, final int flyerSize, final int padding) {
        //static so it's reused
        if (sTitlePaint == null) {
            sTitlePaint = new Paint();
            // In the layout editor no typeface is set, so the default font is used there.
            if (!view.isInEditMode()) {
                sTitlePaint.setTypeface(FontUtil.getTypeface(c, "Roboto-Regular.ttf"));
            }
            sTitlePaint.setColor(view.getContext().getResources().getColor(R.color.white));
        }
        // Title gets up to two lines; location text gets one.
        refitAndDraw(canvas, c, sTitlePaint, title, TITLE_OFFSET_FROM_TOP, NUM_LINES_TITLE, MIN_TITLE_TEXT_SIZE, flyerSize, padding, PREFERRED_TITLE_SIZE);
    }

    private static void drawLocationText(final Canvas canvas, final Context c, final String text, final int flyerSize, final int padding) {
        if (sLocationTitlePaint == null) {
            sLocationTitlePaint = new Paint();
            sLocationTitlePaint.setTypeface(FontUtil.getTypeface(c, "Roboto-Regular.ttf"));
            sLocationTitlePaint.setColor(RennoraApplication.getContext().getResources().getColor(R.color.white));
        }
        refitAndDraw(canvas, c, sLocationTitlePaint, text, LOCATION_TITLE_OFFSET_FROM_TOP, NUM_LINES_LOCATION, MIN_LOCATION_TEXT_SIZE, flyerSize, padding, PREFERRED_LOCATION_TEXT_SIZE);
    }

    private static void refitAndDraw(final Canvas canvas, final Context c, final Paint textPaint, final String text, final float distanceFromTop,
                                     final int maxNumberOfLines, final float minSize, final float flyerSize, final int padding, final float preferredSize) {
        final float textPadding = UIUtils.convertDpToPixel(TEXT_PADDING, c);
        float textWidth = flyerSize - (2 * textPadding);
        // Nothing is drawn for a tile too small to leave room after the padding, or for null or
        // empty text.
        if (textWidth <= 0 || text == null || text.length() == 0) {
            return;
        }
        final boolean fits = setTextPaintSizeFromString(c, textPaint, text, textWidth, minSize, flyerSize, preferredSize);

        String[] lines;
        // Explicit line breaks in the text take priority over automatic wrapping.
        if (text.contains("\n")) {
            lines = text.split("\n");
        }
        else {
            if (textPaint.measureText(text) > textWidth && !fits) {
                lines = new String[] {text};
            }
            else {
                //could be one line or decreased to minimum and still not fit (need to word wrap)
                if (textPaint.measureText(text) > textWidth && fits) {
                    //determine how many M's fit on a line
                    String countMe = "M";
                    // An 'M' is used as a wide glyph, so the count is conservative. If one M
                    // measures 30 px and textWidth is 400, the loop stops at 14 Ms (420 px), so
                    // lines wrap at 13 characters.
                    while (textPaint.measureText(countMe) < textWidth) {
                        countMe += "M";
                    }
                    final int numberOfCharactersOnALine = countMe.length() - 1;
                    String wrapped = WordUtils.wrap(text, numberOfCharactersOnALine);
                    lines = wrapped.split(System.getProperty("line.separator"));
                }
                else {
                    lines = new String[] {text};
                }
            }
        }


        // Lines past the limit are dropped. The size is then refit to the widest remaining line,
        // so every drawn line fits the same width.
        int rows = Math.min(lines.length, maxNumberOfLines);
        String longest = null;
        //get longest string
        for (int i = 0; i < rows; i++) {
            String newString = lines[i];
            if (longest == null) {
                longest = newString;
            }
            else {
                if (textPaint.measureText(longest) < textPaint.measureText(newString)) {
                    longest = newString;
                }
            }
        }
        setTextPaintSizeFromString(c, textPaint, longest, textWidth, minSize, flyerSize, preferredSize);
        float textSize = textPaint.getTextSize();
        float baseLine = flyerSize * distanceFromTop + padding;
        // Centers the block of lines on the baseline. With flyerSize 500, padding 0, title offset
        // 0.81 and size 20, baseLine is 405. Two rows start at 405 − 10 + 10 = 405 and 425; one
        // row draws at 415.
        float yPos = baseLine - ((rows - 1) * textSize) / 2 + textSize / 2;

        for (int i = 0; i < rows; i++)
        {
            // Lines are left-aligned at 7% of the content size, which is 35 px for a 500 px tile.
            canvas.drawText(lines[i], TITLE_OFFSET_FROM_LEFT * flyerSize, yPos, textPaint);
            yPos += textSize;
        }
    }
    /**
     * Binary search between the minimum and preferred sizes. Each midpoint that makes the text
     * reach textWidth becomes the new maximum; otherwise it becomes the new minimum. For 14.5–29
     * px the first test is 21.75, and five tests narrow the range to 0.5 px or less. The paint
     * keeps the last size it tested.
     */
    private static boolean setTextPaintSizeFromString(final Context c, final Paint textPaint, final String longest, final float textWidth, final float minSizePercent, final float flyerSize, final float preferredSizePercent) {

        float maxTextSize = preferredSizePercent * flyerSize;
        float minTextSize = minSizePercent * flyerSize;
        while (maxTextSize - minTextSize > 0.5f) {
            float testTextSize = (maxTextSize + minTextSize) / 2;
            textPaint.setTextSize(testTextSize);
            if (textPaint.measureText(longest) >= textWidth) { //too big
                maxTextSize = testTextSize;
            }
            else { //too small
                minTextSize = testTextSize;
            }
        }
        return ((maxTextSize - minTextSize)) <= 0.5;
    }

    static float convertDpToPixels(Context context, int dp) {
        // Uses the display density: 10 dp at density 2.0 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        final int padding = getPaddingLeft();
        // The left padding counts for both sides: width 520 with padding 10 gives 500.
        final int flyerSize = (getWidth() - padding * 2);
        //draw title and any location text if not 3 day view
        if (mFlyerViewMode != Flyer.FlyerViewMode.ThreeDay) {
            drawTitle(this, canvas, mContext, mTitle, flyerSize, padding);
            // Location text is skipped when it is empty and in the layout editor.
            if(!TextUtils.isEmpty(mLocationTitle) && !isInEditMode())
            {
                drawLocationText(canvas, mContext, mLocationTitle, flyerSize, padding);
            }
        }
    }
}
