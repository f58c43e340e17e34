/*
 * Small working replacement for the volley fork's RequestQueue: a pool of network threads that
 * the image loader hands its downloads to.
 */
package com.android.volley;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestQueue {
    private final ThreadPoolExecutor mExecutor;

    public RequestQueue(int threadCount) {
        mExecutor = new ThreadPoolExecutor(threadCount, threadCount, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private int mCount;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "volley-" + (++mCount));
                // Downloads never keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Idle network threads end, so a queue that is no longer used holds none.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Runs the request on a network thread; it delivers its own result.
     */
    public void add(Runnable request) {
        mExecutor.execute(request);
    }
}
