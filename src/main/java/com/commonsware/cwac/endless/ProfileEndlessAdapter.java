package com.commonsware.cwac.endless;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.commonsware.cwac.adapter.AdapterWrapper;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The endless adapter of the profile's flyer list, which pages both ways. Position 0 is a row
 * above the wrapped items, so wrapped item i is at position i + 1, as the sticky headers of the
 * subclass expect. While there may be more, position 0 is a pending row: when it is shown, later
 * flyers are fetched in the background and put before the wrapped items, the rows on screen
 * staying where they were; after that it is empty.
 * Likewise a pending row follows the last item; when it is shown, earlier flyers are fetched and
 * appended. One load runs at a time.
 */
public abstract class ProfileEndlessAdapter extends AdapterWrapper {

    private static final String TAG = "ProfileEndlessAdapter";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean mKeepOnAppending = new AtomicBoolean(true);
    private final AtomicBoolean mKeepOnPrepending = new AtomicBoolean(true);
    private final Object mLoadLock = new Object();
    private View mPendingView;
    private View mTopPendingView;
    private WeakReference<ViewGroup> mParent = new WeakReference<ViewGroup>(null);

    public ProfileEndlessAdapter(ListAdapter wrapped) {
        super(wrapped);
    }

    /**
     * The row shown after the last item while more items load.
     */
    protected abstract View getPendingView(ViewGroup parent);

    /**
     * Fetches more items. Runs on a background thread and may block.
     *
     * @return true if there may be more items to fetch after these
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Moves the fetched items into the wrapped adapter's data. Runs on the UI thread.
     */
    protected abstract void appendCachedData();

    /**
     * Fetches the items that go before the wrapped ones. Runs on a background thread and may
     * block.
     *
     * @return true if there may be more items to fetch before these
     */
    protected boolean cacheInBackgroundBefore() throws Exception {
        return false;
    }

    /**
     * Moves the items fetched by cacheInBackgroundBefore in front of the wrapped adapter's data.
     * Runs on the UI thread.
     */
    protected void prependCachedData() {
    }

    /**
     * Called on the UI thread when cacheInBackground throws.
     *
     * @return true to keep loading more items
     */
    protected boolean onException(View pendingView, Exception e) {
        Log.e(TAG, "Exception in cacheInBackground()", e);
        return false;
    }

    private boolean isPendingPosition(int position) {
        return mKeepOnAppending.get() && position == super.getCount() + 1;
    }

    @Override
    public int getCount() {
        return super.getCount() + (mKeepOnAppending.get() ? 2 : 1);
    }

    @Override
    public Object getItem(int position) {
        return position == 0 || isPendingPosition(position) ? null : super.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position == 0 || isPendingPosition(position) ? -1 : super.getItemId(position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // The extra rows are never recycled into wrapped rows or the other way round.
        if (position == 0 || isPendingPosition(position)) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        return super.getItemViewType(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0 && !isPendingPosition(position) && super.isEnabled(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            if (!mKeepOnPrepending.get()) {
                return new View(parent.getContext());
            }
            if (mTopPendingView == null) {
                mParent = new WeakReference<ViewGroup>(parent);
                mTopPendingView = getPendingView(parent);
                startLoading(true);
            }
            return mTopPendingView;
        }

        if (!isPendingPosition(position)) {
            return super.getView(position - 1, convertView, parent);
        }

        // A non-null pending view means a load is running; it is cleared when the load ends.
        if (mPendingView == null) {
            mPendingView = getPendingView(parent);
            startLoading(false);
        }

        return mPendingView;
    }

    private void onDataReady(boolean before, boolean keepOnLoading, Exception error) {
        int countBefore = super.getCount();
        ListView listView = before && mParent.get() instanceof ListView ? (ListView) mParent.get() : null;
        int firstPosition = 0;
        int firstTop = 0;
        if (listView != null && listView.getChildCount() > 0) {
            firstPosition = listView.getFirstVisiblePosition();
            firstTop = listView.getChildAt(0).getTop();
        }
        if (error != null) {
            keepOnLoading = onException(before ? mTopPendingView : mPendingView, error);
        } else if (before) {
            prependCachedData();
        } else {
            appendCachedData();
        }
        if (before) {
            mTopPendingView = null;
            mKeepOnPrepending.set(keepOnLoading);
        } else {
            mPendingView = null;
            mKeepOnAppending.set(keepOnLoading);
        }
        notifyDataSetChanged();
        // The rows on screen move down by the number put in front of them; keep them where they
        // were.
        int added = super.getCount() - countBefore;
        if (listView != null && added > 0) {
            listView.setSelectionFromTop(firstPosition + added, firstTop);
        }
    }

    private void startLoading(final boolean before) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean more = false;
                Exception error = null;
                try {
                    synchronized (mLoadLock) {
                        more = before ? cacheInBackgroundBefore() : cacheInBackground();
                    }
                } catch (Exception e) {
                    error = e;
                }
                final boolean keepOnLoading = more;
                final Exception failure = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDataReady(before, keepOnLoading, failure);
                    }
                });
            }
        }, TAG).start();
    }
}
