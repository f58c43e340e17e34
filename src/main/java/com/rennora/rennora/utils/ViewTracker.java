/*
 * Queues viewed post, flyer and event IDs in memory and sends them in batches from a background
 * timer. The three record methods append under one shared lock. A daemon Timer, started when the
 * class is first loaded, calls sendViewedObjects every five seconds. That method copies and clears
 * all three queues inside the lock, then issues a single ViewedObjectsCommand outside it. IDs are
 * not deduplicated, so repeated views of the same item are queued repeatedly.
 */
package com.rennora.rennora.utils;

import android.util.Log;

import com.rennora.rennora.commands.ViewedObjectsCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ViewTracker {
    private static final String TAG = "ViewTracker";
    /**
     * Created as a daemon timer, so its thread does not keep the process alive on its own.
     */
    private static final Timer TIMER = new Timer(true);
    /**
     * Guards all three lists; the record methods and the flush both take it.
     */
    private static final Object LOCK = new Object();

    /**
     * In milliseconds: the first flush comes 5000 ms after class load and each later one 5000 ms
     * after that.
     */
    private static final int TIMER_PERIOD = 5 * 1000;

    private static List<String> sPostIds = new ArrayList<String>();
    private static List<String> sFlyerIds = new ArrayList<String>();
    private static List<String> sEventIds = new ArrayList<String>();

    public static void postViewed(String id)
    {
        synchronized (LOCK) {
            sPostIds.add(id);
        }
    }
    public static void flyerViewed(String id)
    {
        synchronized (LOCK) {
            sFlyerIds.add(id);
        }
    }
    public static void eventViewed(String id)
    {
        synchronized (LOCK) {
            sEventIds.add(id);
        }
    }

    private static void sendViewedObjects()
    {
        List<String> postIds;
        List<String> flyerIds;
        List<String> eventIds;

        // Snapshot and clear happen as one step, so an ID added during a flush lands in the next
        // batch instead of being lost or sent twice.
        synchronized (LOCK) {
            int count = sPostIds.size() + sFlyerIds.size() + sEventIds.size();

            // No command is sent when nothing was viewed since the last tick.
            if(count == 0) {
                return;
            }
            postIds = new ArrayList<String>(sPostIds.size());
            flyerIds = new ArrayList<String>(sFlyerIds.size());
            eventIds = new ArrayList<String>(sEventIds.size());

            postIds.addAll(sPostIds);
            flyerIds.addAll(sFlyerIds);
            eventIds.addAll(sEventIds);

            sPostIds.clear();
            sFlyerIds.clear();
            sEventIds.clear();
        }

        Log.d(TAG, "Sending queued IDs");
        // Runs outside the lock, so sending does not block callers recording views.
        new ViewedObjectsCommand(postIds, flyerIds, eventIds).execute();
    }

    static {
        Log.d(TAG, "Initializing");
        // schedule(task, delay, period) runs the flush on the timer's single thread, first after 5
        // s and then every 5 s.
        TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                sendViewedObjects();
            }
        }, TIMER_PERIOD, TIMER_PERIOD);
    }
}
