/*
 * A placeholder view drawn directly on a canvas. It sizes itself to 80% of its given width and
 * draws three centered lines of gray text saying that no stories are planned yet.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.utils.FontUtil;

import org.joda.time.DateTime;

public class NoAdventuresView extends View {
    private static final int TEXT_LINE_SPACING = 6;
    private static final int TOP_MARGIN = 60;
    /**
     * Shared by every instance and built once, so its color, font and size come from the first
     * context passed in.
     */
    private static Paint sMessagePaint;
    private final DateTime mDateTime;
    private final Context mContext;

    public NoAdventuresView(Context context, DateTime dateTime) {
        super(context, null, 0);
        mDateTime = dateTime;
        mContext = context;
    }

    private static Paint getMessagePaint(Context context) {
        if (null == sMessagePaint) {
            sMessagePaint = new Paint();
            sMessagePaint.setColor(context.getResources().getColor(R.color.gray_4));
            sMessagePaint.setTypeface(FontUtil.getTypeface(context, "Roboto-Regular.ttf"));
            sMessagePaint.setTextAlign(Paint.Align.CENTER);
            sMessagePaint.setTextSize(convertDpToPixels(16));
        }
        return sMessagePaint;
    }

    /**
     * Uses the application context's display metrics; at density 2, 16 dp becomes 32 px.
     */
    static float convertDpToPixels(final int dp) {
        Resources r = RennoraApplication.getContext().getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Ignores the height spec: a width of 1000 px gives a height of 800 px.
        int height = (int) (width * 0.8f);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // With center alignment, each line is centered on this x.
        float centerX = getWidth() / 2;

        Paint messagePaint = getMessagePaint(mContext);
        float textSize = messagePaint.getTextSize();
        // The first baseline sits TOP_MARGIN dp plus one text height down, and each later line
        // moves down by a text height plus TEXT_LINE_SPACING dp. At density 2 the baselines are
        // 152, 196 and 240 px.
        float currentPos = convertDpToPixels(TOP_MARGIN) + textSize;
        float lineDistance = convertDpToPixels(TEXT_LINE_SPACING);
        canvas.drawText("No Stories planned yet-",
                centerX, currentPos, messagePaint);
        currentPos += textSize + lineDistance;
        canvas.drawText("Create one by tapping the",
                centerX, currentPos, messagePaint);
        currentPos += textSize + lineDistance;
        canvas.drawText("camera button!",
                centerX, currentPos, messagePaint);
    }
}
