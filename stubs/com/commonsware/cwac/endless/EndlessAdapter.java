/*
 * Small working replacement for CWAC's EndlessAdapter: while more data may come, one extra row at
 * the end shows getPendingView(); the first time that row is asked for, cacheInBackground() runs
 * on a background thread, then appendCachedData() and notifyDataSetChanged() run on the UI thread.
 * A false return (or an exception) from cacheInBackground() stops the appending.
 */
package com.commonsware.cwac.endless;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.commonsware.cwac.adapter.AdapterWrapper;

public abstract class EndlessAdapter extends AdapterWrapper {
    private static final String TAG = "EndlessAdapter";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private View mPendingView;
    private boolean mKeepOnAppending = true;

    public EndlessAdapter(ListAdapter wrapped) {
        super(wrapped);
    }

    /**
     * Runs off the UI thread, so it may block until the next data is at hand.
     *
     * @return whether more data may follow
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Runs on the UI thread after cacheInBackground(), whatever its outcome, to add what it
     * fetched to the wrapped adapter.
     */
    protected abstract void appendCachedData();

    /**
     * The row shown while the next data loads.
     */
    protected View getPendingView(ViewGroup parent) {
        return new ProgressBar(parent.getContext());
    }

    @Override
    public int getCount() {
        return mKeepOnAppending ? super.getCount() + 1 : super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPendingRow(position) ? null : super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPendingRow(position) ? -1 : super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingRow(position) && super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isPendingRow(position)) {
            if (mPendingView == null) {
                mPendingView = getPendingView(parent);
                startLoading();
            }
            return mPendingView;
        }
        return super.getView(position, convertView, parent);
    }

    private boolean isPendingRow(int position) {
        return position >= super.getCount();
    }

    private void startLoading() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean more;
                try {
                    more = cacheInBackground();
                } catch (Exception e) {
                    Log.e(TAG, "Exception in cacheInBackground()", e);
                    more = false;
                }
                final boolean keepOnAppending = more;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mKeepOnAppending = keepOnAppending;
                        appendCachedData();
                        mPendingView = null;
                        notifyDataSetChanged();
                    }
                });
            }
        }, TAG).start();
    }
}
