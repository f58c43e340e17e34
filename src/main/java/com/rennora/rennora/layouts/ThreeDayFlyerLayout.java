/*
 * Places flyers in a vertically scrolling grid of three columns of square cells: flyers dated
 * before a centre date go in the left column, those on it in the middle, and later ones on the
 * right, each taking the next free row of its column. setDimensions must run before prepareLayout,
 * which reads the column size and builds the data-to-item map that getItemProxies,
 * getFreeFlowItemForItem and getItemAt read. In each column one row from 0 to 3 is held back for a
 * GetMore or FollowMore marker, which prepareLayout appends to the section after the flyers.
 */
package com.rennora.rennora.layouts;

import android.graphics.Rect;
import android.util.Log;

import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.layouts.FreeFlowLayout;
import com.comcast.freeflow.layouts.FreeFlowLayoutBase;
import com.comcast.freeflow.utils.ViewUtils;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.utils.UIUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.joda.time.LocalDate;

public class ThreeDayFlyerLayout extends FreeFlowLayoutBase implements FreeFlowLayout {

    private static final String TAG = "ThreeDayFlyerLayout";
    /**
     * Added to the draw delay of each successive middle-column flyer.
     */
    public static final int DELAY_TIME = 200;

    /**
     * Next free row in each column; prepareLayout resets them, and afterwards getContentHeight
     * reads them as row counts.
     */
    private int dayBeforeIndex = 0;
    private int currentDayIndex = 0;
    private int dayAfterIndex = 0;
    /**
     * One dp in pixels, cut from the right and bottom of every cell to leave a gap between cells.
     */
    private int mMarginSize;
    private int mColumnSize;

    /**
     * Empty marker types whose instances are both map keys and section entries; equals and
     * hashCode come from Object, so each instance is a distinct key.
     */
    public class FollowMore {

    }

    public class GetMore {
        
    }

    private final LocalDate mCenterDate;

    public ThreeDayFlyerLayout(final LocalDate centerDate) {
        mCenterDate = centerDate;

    }

    @Override
    public void setDimensions(int width, int height) {
        super.setDimensions(width, height);

        mMarginSize = (int)UIUtils.convertDpToPixel(1, RennoraApplication.getContext());
        // Cells are squares one third of the width across, so a width of 1080 gives 360, and any
        // remainder of the division is left unused.
        mColumnSize = width/3;

    }

    @Override
    public void prepareLayout() {

        Log.d(TAG, "prepare layout!!!");

        map = new HashMap<Object, FreeFlowItem>();
        section = itemsAdapter.getSection(0);

        dayBeforeIndex = 0;
        currentDayIndex = 0;
        dayAfterIndex = 0;

        // Seeding with the date's hash makes the held-back rows, each from 0 to 3, the same on
        // every pass for the same date.
        Random random = new Random(mCenterDate.hashCode());
        final int dayBeforeCalloutIndex = random.nextInt(4);
        final int currentDayCalloutIndex = random.nextInt(4);
        final int dayAfterCalloutIndex = random.nextInt(4);

        // An even day of the year puts GetMore in the outer columns and FollowMore in the middle;
        // an odd day swaps them.
        final Boolean currentOddEven = mCenterDate.getDayOfYear() % 2 == 0 ? true : false;

        int delayTime = 0;

        Log.d(TAG, "prepare layout for: " + section.getDataCount());
        int i = 0;
        // The flyers come first; callout markers that an earlier pass appended after them are
        // dropped below and made anew.
        for (; i < section.getDataCount() && section.getDataAtIndex(i) instanceof Flyer; i++) {

            FreeFlowItem ffItem = new FreeFlowItem();
            ffItem.isHeader = false;
            ffItem.itemIndex = i;
            ffItem.itemSection = 0;
            ffItem.data = section.getDataAtIndex(i);

            int colIndex, rowIndex;

            Flyer flyer = (Flyer) ffItem.data;
            if (flyer.getDateTime().toLocalDate().isBefore(mCenterDate)) {

                colIndex = 0;
                // Skips the held-back row once the counter reaches it, so with a held-back row of
                // 2 the flyers take rows 0, 1, 3 and 4.
                if (dayBeforeIndex == dayBeforeCalloutIndex) {
                    dayBeforeIndex++;
                }
                rowIndex = dayBeforeIndex++;
            } else if (flyer.getDateTime().toLocalDate().isEqual(mCenterDate)) {
                colIndex = 1;
                if (currentDayIndex == currentDayCalloutIndex) {
                    currentDayIndex++;
                }
                rowIndex = currentDayIndex++;
            } else {
                colIndex = 2;
                if (dayAfterIndex == dayAfterCalloutIndex) {
                    dayAfterIndex++;
                }
                rowIndex = dayAfterIndex++;
            }

            // Only middle-column flyers get staggered delays, 0, 200, 400 and so on, in section
            // order.
            if (colIndex == 1) {
                flyer.setDelayDrawTime(delayTime);
                delayTime += DELAY_TIME;
            }

            Rect frame = new Rect();
            frame.left = mColumnSize * colIndex;
            frame.right = frame.left + (mColumnSize - mMarginSize);

            // Rows also step by the column size, which keeps every cell square.
            frame.top = mColumnSize * rowIndex;
            frame.bottom = frame.top + (mColumnSize - mMarginSize);

            ffItem.frame = frame;
            map.put(section.getDataAtIndex(i), ffItem);
        }
        // Drops every entry after the first non-flyer, including markers added by an earlier pass,
        // so the section now ends at index i.
        section.getData().subList(i, section.getDataCount()).clear();
        // A column with fewer flyers than its held-back row still gets past it: a held-back row of
        // 3 with one flyer raises the counter from 1 to 4, so the content height covers the
        // marker.
        dayBeforeIndex = Math.max(dayBeforeIndex, dayBeforeCalloutIndex + 1);
        currentDayIndex = Math.max(currentDayIndex, currentDayCalloutIndex + 1);
        dayAfterIndex = Math.max(dayAfterIndex, dayAfterCalloutIndex + 1);

        FreeFlowItem ffItem = new FreeFlowItem();
        ffItem.isHeader = false;
        // Markers take indices i, i+1 and i+2, which match their positions once they are appended
        // after the i flyers.
        ffItem.itemIndex = i++;
        ffItem.itemSection = 0;
        ffItem.data = currentOddEven ? new GetMore() : new FollowMore();

        Rect frame = new Rect();
        frame.left = 0;
        frame.right = frame.left + (mColumnSize - mMarginSize);

        frame.top = mColumnSize * dayBeforeCalloutIndex;
        frame.bottom = frame.top + (mColumnSize - mMarginSize);

        ffItem.frame = frame;
        map.put(ffItem.data, ffItem);

        section.addItem(ffItem.data);

        ffItem = new FreeFlowItem();
        ffItem.isHeader = false;
        ffItem.itemIndex = i++;
        ffItem.itemSection = 0;
        ffItem.data = currentOddEven ? new FollowMore() : new GetMore();

        frame = new Rect();
        frame.left = mColumnSize;
        frame.right = frame.left + (mColumnSize - mMarginSize);

        frame.top = mColumnSize * currentDayCalloutIndex;
        frame.bottom = frame.top + (mColumnSize - mMarginSize);

        ffItem.frame = frame;
        map.put(ffItem.data, ffItem);

        section.addItem(ffItem.data);

        ffItem = new FreeFlowItem();
        ffItem.isHeader = false;
        ffItem.itemIndex = i++;
        ffItem.itemSection = 0;
        ffItem.data = currentOddEven ? new GetMore() : new FollowMore();

        frame = new Rect();
        frame.left = mColumnSize * 2;
        frame.right = frame.left + (mColumnSize - mMarginSize);

        frame.top = mColumnSize * dayAfterCalloutIndex;
        frame.bottom = frame.top + (mColumnSize - mMarginSize);

        ffItem.frame = frame;
        map.put(ffItem.data, ffItem);

        section.addItem(ffItem.data);

    }

    private Section section;
    private HashMap<Object, FreeFlowItem> map;

    @Override
    public HashMap<Object, FreeFlowItem> getItemProxies(int left, int top) {

        // The viewport is the container size shifted by the scroll offset; every item is checked,
        // and those whose frame overlaps it are returned.
        Rect viewport = new Rect(left, top, width + left, height + top);

        HashMap<Object, FreeFlowItem> ret = new HashMap<Object, FreeFlowItem>();

        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            FreeFlowItem ffItem = (FreeFlowItem) pairs.getValue();

            if(Rect.intersects(ffItem.frame, viewport)) {
                ret.put(pairs.getKey(), ffItem);
            }
        }

        return ret;

    }

    @Override
    public FreeFlowItem getFreeFlowItemForItem(Object o) {

        Log.d(TAG, " returing item: " + String.valueOf(map.get(o)));

        // Returns null for any data that the last prepareLayout did not place.
        return map.get(o);

    }

    @Override
    public int getContentWidth() {
        return 0;
    }

    @Override
    public int getContentHeight() {
        // Counters of 5, 3 and 4 give 6 rows, so with 360-pixel columns the height is 2160.
        final int maxInColumn = Math.max(Math.max(dayBeforeIndex, currentDayIndex), dayAfterIndex) + 1;
        return maxInColumn * mColumnSize;
    }

    @Override
    public FreeFlowItem getItemAt(float x, float y) {
        return ViewUtils.getItemAt(map, (int) x, (int) y);
    }

    @Override
    public boolean verticalScrollEnabled() {
        return true;
    }

    @Override
    public boolean horizontalScrollEnabled() {
        return false;
    }

    @Override
    public void setLayoutParams(FreeFlowLayoutParams freeFlowLayoutParams) {

    }

}
