/*
 * ListView that wraps a StickyListHeadersAdapter in the inner HeaderAdapter, which places each
 * row, plus a header at a section's first row, in a WrapperView. After the rows draw, dispatchDraw
 * finds the section of the first visible row, reuses or rebuilds a detached header view for it,
 * and paints it at the top. The painted header is pushed up as the next section arrives.
 * dispatchTouchEvent catches taps on that painted header, while taps on in-row headers come
 * through mRowHeaderClick. The pinned header's state is shared by drawing and touch handling and
 * is marked stale when the adapter or data changes.
 */
package com.rennora.rennora.views.sticklistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose StickyListHeadersAdapter rows come wrapped in a WrapperView that shows the
 * section header above the first row of each section. The current section's header stays pinned
 * at the top while the list scrolls, unless the adapter skips sticky headers. Positions are the
 * adapter's own: the wrapping adapter maps one to one.
 */
public class StickyListHeadersListView extends ListView {

    public interface OnHeaderClickListener {
        /**
         * xPos is the tap's x relative to the header's left edge.
         */
        void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky, int xPos);
    }

    /**
     * The caller's adapter, or null when the one set is not a StickyListHeadersAdapter. In that
     * case rows are not wrapped and nothing is pinned.
     */
    private StickyListHeadersAdapter mAdapter;
    private OnHeaderClickListener mOnHeaderClickListener;
    /**
     * Pixels of vertical movement beyond which a press on the pinned header turns into a scroll.
     */
    private final int mTouchSlop;

    /**
     * The pinned header is drawn over the rows in dispatchDraw; it is never a child of the list,
     * so it is measured and laid out here.
     */
    private View mPinnedHeader;
    /**
     * Header id the pinned view was built for, compared on each draw to decide whether to rebuild
     * it.
     */
    private long mPinnedHeaderId;
    /**
     * Forces a rebuild on the next draw even when the id matches; set by setAdapter and by data
     * changes.
     */
    private boolean mPinnedStale = true;
    private boolean mPinnedShown;
    /**
     * Y at which the pinned header is drawn. It can be above the top padding, or negative, while
     * the next section pushes it up.
     */
    private int mPinnedTop;
    private boolean mPinnedPressed;
    private float mDownY;

    private final View.OnClickListener mRowHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View header) {
            // Subtracting the list's header views gives a position in the caller's adapter.
            // getPositionForView yields -1 for a view the list no longer places, and the range
            // check rejects that.
            int position = getPositionForView(header) - getHeaderViewsCount();
            if (mOnHeaderClickListener != null && mAdapter != null && position >= 0 && position < mAdapter.getCount()
                    && header.getParent() instanceof WrapperView) {
                // x is the last touch x recorded by the WrapperView (mTouchX), made relative to
                // the header's left edge.
                int x = ((WrapperView) header.getParent()).mTouchX - header.getLeft();
                mOnHeaderClickListener.onHeaderClick(StickyListHeadersListView.this, header, position,
                        mAdapter.getHeaderId(position), false, x);
            }
        }
    };

    public StickyListHeadersListView(Context context) {
        this(context, null);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mOnHeaderClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A non-sticky adapter is passed through unwrapped and turns the pinned header off.
        mAdapter = adapter instanceof StickyListHeadersAdapter ? (StickyListHeadersAdapter) adapter : null;
        // The pinned view came from the old adapter, so it is dropped before the new one is set.
        mPinnedHeader = null;
        mPinnedShown = false;
        mPinnedStale = true;
        super.setAdapter(mAdapter != null ? new HeaderAdapter(mAdapter) : adapter);
    }

    /**
     * Hands back the caller's adapter rather than the row-wrapping one. With header or footer
     * views the HeaderViewListAdapter is returned as ListView does.
     */
    @Override
    public ListAdapter getAdapter() {
        ListAdapter adapter = super.getAdapter();
        return adapter instanceof HeaderAdapter ? mAdapter : adapter;
    }

    /**
     * Item click listeners get the adapter's own row view; long click listeners get the
     * WrapperView, as the callers expect.
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (view instanceof WrapperView && ((WrapperView) view).mItem != null) {
            view = ((WrapperView) view).mItem;
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        // New data can change the header ids, or a header's content under the same id, so the
        // pinned view is rebuilt on the next draw.
        mPinnedStale = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        updatePinnedHeader();
        if (mPinnedShown) {
            int save = canvas.save();
            // The header sits inside the horizontal padding, and the clip keeps drawing to its own
            // bounds.
            canvas.translate(getPaddingLeft(), mPinnedTop);
            canvas.clipRect(0, 0, mPinnedHeader.getWidth(), mPinnedHeader.getHeight());
            mPinnedHeader.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    private void updatePinnedHeader() {
        mPinnedShown = false;
        // First visible row in the caller's adapter. It is negative while list header views are at
        // the top, and then nothing is pinned.
        int position = getFirstVisiblePosition() - getHeaderViewsCount();
        if (mAdapter == null || mAdapter.skipStickyHeaders() || getChildCount() == 0
                || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        long headerId = mAdapter.getHeaderId(position);
        if (mPinnedStale || headerId != mPinnedHeaderId) {
            // The old pinned view is passed as convertView so the adapter can reuse it. A null
            // result means nothing is pinned.
            mPinnedHeader = mAdapter.getHeaderView(position, mPinnedHeader, this);
            mPinnedHeaderId = headerId;
            mPinnedStale = false;
            if (mPinnedHeader != null) {
                // Forces the measure and layout below, since a rebound view may need a different
                // height.
                mPinnedHeader.requestLayout();
            }
        }
        if (mPinnedHeader == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Remeasures only when the view asks for it or the list's inner width has changed.
        if (mPinnedHeader.isLayoutRequested() || mPinnedHeader.getWidth() != width) {
            WrapperView.measurePart(mPinnedHeader, width);
            mPinnedHeader.layout(0, 0, width, mPinnedHeader.getMeasuredHeight());
        }
        int height = mPinnedHeader.getHeight();
        // When the first row is partly scrolled off, its top is above the padding, so the header
        // stays at the padding.
        int top = Math.max(getPaddingTop(), getChildAt(0).getTop());
        // The next section's first row pushes the pinned header up as it arrives.
        for (int i = 1; i < getChildCount() && position + i < mAdapter.getCount(); i++) {
            if (mAdapter.getHeaderId(position + i) != headerId) {
                // Example: with a header height of 40 and the next section's row top at 25, top
                // becomes -15, so only the header's lower 25 pixels show.
                top = Math.min(top, getChildAt(i).getTop() - height);
                break;
            }
        }
        mPinnedTop = top;
        mPinnedShown = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A down inside the painted header claims the gesture, and the rows underneath never
            // see it.
            mPinnedPressed = mPinnedShown && ev.getY() >= mPinnedTop && ev.getY() < mPinnedTop + mPinnedHeader.getHeight();
            if (mPinnedPressed) {
                mDownY = ev.getY();
                return true;
            }
        } else if (mPinnedPressed) {
            // Within the slop the press stays on the header and every event is consumed. An up
            // reports a sticky click with the first visible adapter position.
            if (Math.abs(ev.getY() - mDownY) <= mTouchSlop) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mPinnedPressed = false;
                    if (action == MotionEvent.ACTION_UP && mOnHeaderClickListener != null && mPinnedHeader != null) {
                        mOnHeaderClickListener.onHeaderClick(this, mPinnedHeader, getFirstVisiblePosition() - getHeaderViewsCount(),
                                mPinnedHeaderId, true, (int) ev.getX() - getPaddingLeft());
                    }
                }
                return true;
            }
            // A drag that starts on the pinned header scrolls the list as usual.
            mPinnedPressed = false;
            // Beyond the slop, the list never received the original down. A synthetic down at the
            // current point is dispatched first, so the scroll starts from here.
            MotionEvent down = MotionEvent.obtain(ev);
            down.setAction(MotionEvent.ACTION_DOWN);
            super.dispatchTouchEvent(down);
            down.recycle();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Wraps each row of the caller's adapter in a WrapperView, adding the header view where the
     * header id differs from the previous row's.
     */
    private final class HeaderAdapter implements ListAdapter {
        private final StickyListHeadersAdapter mDelegate;

        HeaderAdapter(StickyListHeadersAdapter delegate) {
            mDelegate = delegate;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WrapperView row = convertView instanceof WrapperView ? (WrapperView) convertView : new WrapperView(getContext());
            // row.mItem and row.mHeader are the recycled row's previous views, passed back to the
            // delegate as convertViews.
            View item = mDelegate.getView(position, row.mItem, parent);
            View header = null;
            // Position 0 always starts a section. For example, ids 5, 5, 7 put headers above rows
            // 0 and 2.
            if (position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1)) {
                header = mDelegate.getHeaderView(position, row.mHeader, row);
            }
            row.update(item, header);
            if (header != null) {
                // Set on every bind so reused header views keep sending clicks to mRowHeaderClick.
                header.setOnClickListener(mRowHeaderClick);
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mDelegate.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mDelegate.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDelegate.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDelegate.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mDelegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mDelegate.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mDelegate.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types pass through, so ListView recycles WrapperViews per delegate type and the
            // recycled mItem matches the type.
            return mDelegate.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mDelegate.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mDelegate.isEmpty();
        }
    }
}
