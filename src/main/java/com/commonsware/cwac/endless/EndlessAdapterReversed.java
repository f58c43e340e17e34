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
 * An endless adapter that grows upwards: the pending row sits at position 0, and when it is
 * shown older items are fetched in the background and put in front of the wrapped items.
 * Wrapped item i is at position i + 1. Once loading stops, position 0 stays as an empty row so
 * that the positions of the wrapped items do not shift.
 */
public abstract class EndlessAdapterReversed extends AdapterWrapper {

    private static final String TAG = "EndlessAdapterReversed";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean mKeepOnAppending = new AtomicBoolean(true);
    private View mPendingView;
    private WeakReference<ViewGroup> mParent = new WeakReference<ViewGroup>(null);

    public EndlessAdapterReversed(ListAdapter wrapped) {
        super(wrapped);
    }

    /**
     * The row shown at the top while older items load.
     */
    protected abstract View getPendingView(ViewGroup parent);

    /**
     * Fetches older items. Runs on a background thread and may block.
     *
     * @return true if there may be more items to fetch after these
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Puts the fetched items in front of the wrapped adapter's data. Runs on the UI thread.
     *
     * @return the number of items put in front
     */
    protected abstract int appendCachedData();

    /**
     * Called on the UI thread when cacheInBackground throws.
     *
     * @return true to keep loading older items
     */
    protected boolean onException(View pendingView, Exception e) {
        Log.e(TAG, "Exception in cacheInBackground()", e);
        return false;
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : super.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? -1 : super.getItemId(position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // The top row is never recycled into a wrapped row or the other way round.
        return position == 0 ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position - 1);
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
        return position != 0 && super.isEnabled(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position != 0) {
            return super.getView(position - 1, convertView, parent);
        }

        if (!mKeepOnAppending.get()) {
            return new View(parent.getContext());
        }

        // A non-null pending view means a load is running; it is cleared when the load ends.
        if (mPendingView == null) {
            mParent = new WeakReference<ViewGroup>(parent);
            mPendingView = getPendingView(parent);
            startLoading();
        }

        return mPendingView;
    }

    private void onDataReady(boolean keepOnAppending, Exception error) {
        int added = 0;
        if (error == null) {
            added = appendCachedData();
            // Nothing came back (a failed request): stop, or the top row would start the same
            // request again at once.
            keepOnAppending = keepOnAppending && added > 0;
        } else {
            keepOnAppending = onException(mPendingView, error);
        }
        mPendingView = null;

        ViewGroup parent = mParent.get();
        ListView listView = parent instanceof ListView ? (ListView) parent : null;
        int firstPosition = 0;
        int firstTop = 0;
        if (listView != null && listView.getChildCount() > 0) {
            firstPosition = listView.getFirstVisiblePosition();
            firstTop = listView.getChildAt(0).getTop();
        }

        mKeepOnAppending.set(keepOnAppending);
        notifyDataSetChanged();

        // The rows on screen move down by the number put in front of them; keep them where they
        // were.
        if (listView != null && added > 0) {
            listView.setSelectionFromTop(firstPosition + added, firstTop);
        }
    }

    private void startLoading() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean more = false;
                Exception error = null;
                try {
                    more = cacheInBackground();
                } catch (Exception e) {
                    error = e;
                }
                final boolean keepOnAppending = more;
                final Exception failure = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDataReady(keepOnAppending, failure);
                    }
                });
            }
        }, TAG).start();
    }
}
