/*
 * Small working replacement for the volley fork's RequestQueue: a pool of network threads that
 * the image loader hands its downloads to.
 */
package com.android.volley;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestQueue {
    private final ExecutorService mExecutor;

    public RequestQueue(int threadCount) {
        mExecutor = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
            private int mCount;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "volley-" + (++mCount));
                // Downloads never keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Runs the request on a network thread; it delivers its own result.
     */
    public void add(Runnable request) {
        mExecutor.execute(request);
    }
}
