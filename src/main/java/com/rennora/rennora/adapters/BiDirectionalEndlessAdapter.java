package com.rennora.rennora.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.commonsware.cwac.adapter.AdapterWrapper;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("UnusedDeclaration")
public abstract class BiDirectionalEndlessAdapter<T> extends AdapterWrapper {
    /**
     * Held weakly so the adapter does not keep the context alive.
     */
    private WeakReference<Context> mContext = new WeakReference<>(null);
    private View pendingView = null;
    private AtomicBoolean keepOnAppendingForwards = new AtomicBoolean(true);
    private AtomicBoolean keepOnAppendingBackwards = new AtomicBoolean(true);
    private int pendingResource = -1;
    private boolean isSerialized = false;
    private boolean runInBackground = true;
    private boolean isRunningRequest = false;
    /**
     * Volatile because it is read and written across threads.
     */
    private volatile boolean mHasLoaded = false;

    /**
     * Constructor that accepts the ListAdapter to be wrapped
     * with EndlessAdapter, plus the resource for the View
     * containing the word "PENDING", "loading", or whatever.
     *
     * @param wrapped         Adapter wrapped by EndlessAdapter
     * @param pendingResource Resource ID of View
     */
    public BiDirectionalEndlessAdapter(Context context, ListAdapter wrapped,
                                       int pendingResource) {
        super(wrapped);

        mContext = new WeakReference<>(context);

        this.pendingResource = pendingResource;
    }

    /**
     * Constructor that accepts the ListAdapter to be wrapped
     * with EndlessAdapter, plus the resource for the View
     * containing the word "PENDING", "loading", or whatever.
     * Caller specifies if more data is pending.
     *
     * @param wrapped         Adapter wrapped by EndlessAdapter
     * @param pendingResource Resource ID of View
     * @param keepPending     Is there more data pending?
     */
    public BiDirectionalEndlessAdapter(Context context, ListAdapter wrapped,
                                       int pendingResource, boolean keepPending) {
        super(wrapped);

        mContext = new WeakReference<>(context);

        this.pendingResource = pendingResource;

        setKeepOnAppending(keepPending, false);
        setKeepOnAppending(keepPending, true);
    }

    /**
     * Constructor that accepts the ListAdapter to be wrapped
     * with EndlessAdapter.
     *
     * @param wrapped Adapter wrapped by EndlessAdapter
     */
    public BiDirectionalEndlessAdapter(ListAdapter wrapped) {
        super(wrapped);
    }

    /**
     * Constructor that accepts the ListAdapter to be wrapped
     * with EndlessAdapter.
     * Caller specifies if more data is pending.
     *
     * @param wrapped     Adapter wrapped by EndlessAdapter
     * @param keepPending Is there more data pending?
     */
    public BiDirectionalEndlessAdapter(ListAdapter wrapped, boolean keepPending) {
        super(wrapped);
        setKeepOnAppending(keepPending, false);
        setKeepOnAppending(keepPending, true);
    }

    public boolean isSerialized() {
        return isSerialized;
    }

    public void setSerialized(boolean isSerialized) {
        this.isSerialized = isSerialized;
    }

    /**
     * Call if, for some reason, you need to stop
     * appending new data in both directions.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void stopAppending() {
        setKeepOnAppending(false, true);
        setKeepOnAppending(false, false);
    }

    /**
     * restart appending if it was stopped by a call to
     * stopAppending().
     */
    public void restartAppending() {
        setKeepOnAppending(true, false);
        setKeepOnAppending(true, true);
    }

    /**
     * how the cacheInBackground work should be executed
     *
     * @param runInBackground true to run it in an AsyncTask
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    /**
     * Called after appendCachedData to clear the pending row
     * and refresh the list.
     *
     * @param totalAdded        the number of items being added
     * @param goingBackwards    sets if el data was added backwards
     */
    public void onDataReady(int totalAdded, boolean goingBackwards) {
        ListView listView = null;
        if (pendingView != null && pendingView.getParent() != null) {
            // The cast requires the pending view's grandparent to be a ListView.
            listView = (ListView) pendingView.getParent().getParent();
        }

        pendingView = null;

        if (listView != null) {
            getScrollOffsetPosition(listView);
        }

        //alert list that data was changed and continue scrolling smoothly..
        notifyDataSetChanged();
        if (listView != null && goingBackwards && totalAdded > 0) {
            // After prepending N rows, the row that was first moves to position N + 1, one extra
            // for the top pending row. With 10 added, selection goes to 11, so the visible content
            // stays put instead of jumping to the new top.
            listView.setSelectionFromTop(totalAdded + 1, (int) (-listView.getWidth() - convertDpToPixel(80, listView.getContext())));
        }
        isRunningRequest = false;
    }

    protected int getScrollOffsetPosition(ListView listView) {
        int firstItem = 0;
        if (listView != null) {
            listView.getFirstVisiblePosition();

            final View firstVisibleView = listView.getChildAt(0);
            if (firstVisibleView != null) {
                // Top offset in pixels of the first visible row.
                firstItem = firstVisibleView.getTop();
            }
        }

        return firstItem;
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by density relative to the 160 dpi baseline. For example, 80 dp at 320 dpi gives
        // 160 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Called when an exception occurs while appending
     *
     * @param error the exception that occured
     */
    protected abstract void errorOccured(Exception error);

    @Override
    public int getCount() {
        // Position 0 is always reserved (pending or blank row), and forward loading adds one
        // pending row at the bottom. For example, 10 items with forward loading on gives 12.
        if (keepOnAppendingForwards.get())
            return (super.getCount() + 2);
        else
            return super.getCount() + 1;
    }

    /**
     * Returns IGNORE_ITEM_VIEW_TYPE for the PENDING rows,
     * otherwise the wrapped adapter's view type for the
     * corresponding position.
     */
    public int getItemViewType(int position) {
        // Pending rows report IGNORE_ITEM_VIEW_TYPE so the ListView never recycles them into real
        // rows.
        if (position == 0 || (position - 1 == super.getCount() && keepOnAppendingForwards.get()))
            return (IGNORE_ITEM_VIEW_TYPE);

        // Position 0 is always reserved, so every real row is shifted down by one.
        return (super.getItemViewType(position - 1));
    }

    public int getViewTypeCount() {
        return (super.getViewTypeCount() + 1);
    }

    public Object getItem(int position) {
        if (position == 0) return null;
        return super.getItem(position - 1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 0 and anything past the wrapped items are pending or empty rows and can't be
        // clicked.
        if (position == 0 || position - 1 >= super.getCount()) {
            return false;
        }
        return super.isEnabled(position - 1);
    }

    /**
     * Asks the wrapped adapter to get a view for the specified position.
     * However, if the position represents the PENDING row, asks
     * us for our View, after first kicking off the background
     * thread to cache more data.
     */
    public View getView(final int position, View convertView,
                        ViewGroup parent) {

        // The top pending row exists only while backward loading is on, and sits at position 0.
        // The bottom one exists only while forward loading is on, and sits at wrapped count + 1.
        if ((keepOnAppendingBackwards.get() && position == 0) || (position - 1 == super.getCount() && keepOnAppendingForwards.get())) {
            // Pending row at the top or at the bottom.
            if (pendingView == null) {
                // A non-null pendingView marks a request in flight. onDataReady clears it, so at
                // most one load runs at a time.
                pendingView = getPendingView(parent, false);

                // Returns the fresh pending view without starting another request while one is
                // still running.
                if (isRunningRequest) {
                    return pendingView;
                }

                isRunningRequest = true;
                if (runInBackground) {
                    // The first request always loads forward, even when the top row triggered it.
                    // Only after mHasLoaded is set does the top row ask for older data.
                    AppendTask task = buildTask(position == 0 && mHasLoaded);
                    executeAsyncTask(task);

                    // Set after the first task starts, so later top-row triggers build backward
                    // tasks.
                    mHasLoaded = true;
                } else {
                    try {
                        if (position == 0)
                            setKeepOnAppending(cacheInBackgroundReversed((T) getItem(1)), true);
                        else
                            setKeepOnAppending(cacheInBackgroundForward((T) getItem(getCount() - 2)), false);
                    } catch (Exception e) {
                        // A failure on the top row affects only the backward flag. Any other row
                        // affects only the forward flag.
                        setKeepOnAppending(onException(pendingView, e), position != 0 ? false : true);
                    }
                }
            }

            return (pendingView);
        }

        int newPosition = position - 1;

        if (newPosition < 0) {
            // Reached only when position 0 has no top pending row. An empty placeholder is
            // returned instead of a wrapped row.
            return (new View(parent.getContext()));
        }

        return super.getView(newPosition, convertView, parent);
    }

    /**
     * Called when an exception occurs while caching data.
     *
     * @param pendingView View representing pending row
     * @param e           Exception that occured
     * @return true to keep appending in that direction,
     * false to halt appending
     */
    protected boolean onException(View pendingView, Exception e) {
        Log.e("EndlessAdapter", "Exception in cacheInBackgroundReversed()", e);
        return false;
    }

    /**
     * Returns the wrapped adapter.
     *
     * @return wrapped ListAdapter by the Class.
     */
    public ListAdapter getInternalAdapter() {
        return (getWrappedAdapter());
    }

    /**
     * Override this method and move any cached data into
     * the main wrapped adapter. This method will be called
     * in the UI thread.
     *
     * @param goingBackwards true if the data is being added at the top
     * @return the number of items added
     */
    abstract protected int appendCachedData(boolean goingBackwards);

    /**
     * Override this method and do the work that will retrieve
     * more data from wherever it is that you get your data
     * (e.g., append items to the local Vector). This
     * method is called on a background thread, so it
     * is safe to do long-running work here. Return
     * true if there is more data to retrieve (so
     * this method will be called again), or false
     * otherwise.
     * <p/>
     * <p>To retain some data for caching in appendCachedData(),
     * do it manually.
     *
     * @return true if there is more data to retrieve,
     * false otherwise
     * @throws Exception Any Exception that occured in the chain.
     */
    protected abstract boolean cacheInBackgroundForward(T data) throws Exception;

    /**
     * Override this method and do the work that will retrieve
     * more data from wherever it is that you get your data
     * (e.g., append items to the local Vector). This
     * method is called on a background thread, so it
     * is safe to do long-running work here. Return
     * true if there is more data to retrieve (so
     * this method will be called again), or false
     * otherwise.
     * <p/>
     * <p>To retain some data for caching in appendCachedData(),
     * do it manually.
     *
     * @return true if there is more data to retrieve,
     * false otherwise
     * @throws Exception Any Exception that occured in the chain.
     */
    protected abstract boolean cacheInBackgroundReversed(T data) throws Exception;

    /**
     * Default method for the task that appends to the proxyAdapter.
     * Override it only if it's necessary.
     *
     * @return the task that will append in the background.
     */
    protected AppendTask buildTask(boolean goingBackwards) {
        return (new AppendTask(this, goingBackwards));
    }

    /**
     * Simple ASyncTask that calls cacheInBackground and goes onward.
     */
    protected static class AppendTask extends AsyncTask<Void, Void, Exception> {

        /**
         * Written in doInBackground and read in onPostExecute. It defaults to false if the load
         * threw.
         */
        boolean tempKeep;
        @SuppressWarnings("unchecked")
        BiDirectionalEndlessAdapter adapter = null;
        private boolean goingBackwards;

        protected AppendTask(BiDirectionalEndlessAdapter adapter, boolean goingBackwards) {
            this.adapter = adapter;
            this.goingBackwards = goingBackwards;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                if (goingBackwards) {
                    // getItem(1) maps to wrapped position 0, the first real item, which anchors
                    // the load of older data.
                    tempKeep = adapter.cacheInBackgroundReversed(adapter.getItem(1));
                } else {
                    tempKeep = adapter.cacheInBackgroundForward(adapter.getItem(adapter.getCount() - 2));
                }
            } catch (Exception e) {
                return (e);
            }

            return (null);
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // tempKeep stays false when doInBackground threw. In that case onException's answer
            // overrides it below.
            adapter.setKeepOnAppending(tempKeep, goingBackwards);
            int totalAdded = 0;
            if (exception == null) {
                totalAdded = adapter.appendCachedData(goingBackwards);
            } else {
                adapter.errorOccured(exception);
                adapter.setKeepOnAppending(adapter.onException(adapter.pendingView, exception), goingBackwards);
            }
            // Always runs, even after an error, so pendingView and isRunningRequest are reset and
            // a later getView can start a new request.
            adapter.onDataReady(totalAdded, goingBackwards);
        }
    }

    /**
     * Runs the task on the thread pool unless serialized
     * or on an API level below 11.
     */
    @TargetApi(11)
    private <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        // Below API 11 only the serial execute exists. setSerialized(true) forces that path on
        // newer versions too.
        if ((!isSerialized) && (Build.VERSION.SDK_INT >= 11)) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * Toggling a direction adds or removes a pending row. The list is therefore notified only when
     * the flag actually changes.
     */
    private void setKeepOnAppending(boolean newValue, boolean isBackwards) {
        boolean oldValue;

        if (isBackwards) {
            oldValue = keepOnAppendingBackwards.get();
            keepOnAppendingBackwards.set(newValue);
        } else {
            oldValue = keepOnAppendingForwards.get();
            keepOnAppendingForwards.set(newValue);
        }

        if (newValue != oldValue) {
            notifyDataSetChanged();
        }
    }

    protected View getPendingView(ViewGroup parent, boolean isTop) {
        // If the context was collected, or one of the constructors without a context was used,
        // this throws. Such subclasses must override getPendingView.
        Context context = mContext.get();

        if (context == null) {
            throw new RuntimeException(
                    "You must either override getPendingView() or "
                            + "supply a pending View resource "
                            + "via the constructor");
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false because the ListView adds the row itself.
        return (inflater.inflate(pendingResource, parent, false));
    }

    protected Context getContext() {
        return mContext.get();
    }
}
