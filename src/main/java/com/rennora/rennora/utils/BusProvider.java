package com.rennora.rennora.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.commands.CancelAllRequestsCommand;
import com.rennora.rennora.events.BaseEvent;
import com.squareup.otto.Bus;

/**
 * Used to provide a singleton instance of the Otto Bus.
 */
public final class BusProvider {

    private static final String TAG = "BusProvider";

    /**
     * new Bus() uses Otto's main-thread enforcer, so posting, registering and unregistering must
     * happen on the main thread.
     */
    private static Bus BUS = new Bus();

    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    private BusProvider() {
    }

    /**
     * Callable from any thread. Off the main thread the event is queued on the main looper and
     * delivered later; on it, subscribers run before post returns.
     */
    public static void post(final BaseEvent event) {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            // already on the main thread, so the event is dispatched immediately.
            completePost(event);
        } else {
            // else post to handler to invoke event bus on the main thread.
            MAIN_THREAD.post(new Runnable() {

                @Override
                public void run() {
                    completePost(event);
                }
            });
        }
    }

    protected static void completePost(final BaseEvent event) {

        // Cancellation is issued before subscribers see the event.
        if (event.shouldCancelAllPendingNetworkRequests()) {

            new CancelAllRequestsCommand() {
            }.execute();
        }

        Log.d(TAG, "Event posting: " + event.getClass().getName());

        BUS.post(event);
    }

    public static void register(Object listener) {

        BUS.register(listener);
    }

    public static void unregister(Object listener) {

        try {
            BUS.unregister(listener);
        } catch (Exception ex) {

            // Unregistering a subscriber that was never registered throws; report it instead of crashing.
            Crashlytics.logException(ex);
        }
    }

    public static Bus get() {

        return BUS;
    }
}
