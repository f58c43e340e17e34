/*
 * Base for the app's network commands: subclasses put their work in execute, and callers run it
 * directly, only after an online check, or with a progress notification. The notification path
 * stores a builder, a manager and an id on the instance, which onProgress, notifyComplete and
 * notifyFailure reuse. Those three do nothing unless executeWithNotificationProgressBar ran first
 * with a context. Helpers let subclasses move work to the main thread or to a new background
 * thread.
 */
package com.rennora.rennora.commands;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.SplashActivity;
import com.rennora.rennora.utils.NetworkUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for all commands, which allows to either run the command online, or abort
 */
public abstract class Command {
    /**
     * Bound to the main looper once, so posts from any thread land on the UI thread.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
    /**
     * Shared by all commands and starts at 1, so a myId of 0 means no notification was created.
     */
    private static AtomicInteger sNotificationId = new AtomicInteger(1);
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private int myId;

    public Command() {
    }

    public abstract void execute();

    public final void executeOnValidNetwork(Activity activity) {
        // With a null activity nothing runs; otherwise execute is only invoked through the cont
        // callback that NetworkUtils.onlineCheck calls.
        if (activity != null) {
            NetworkUtils.onlineCheck(activity, new NetworkUtils.ExecuteIfOnlineAction() {
                @Override
                public void cont() {
                    execute();
                }
            });
        }
    }

    public final void executeWithNotificationProgressBar(String title, String progressText, Intent launchIntent) {
        Context context = RennoraApplication.getContext();
        // Without an application context, no notification is made and execute is not called.
        if (context != null) {
            // getAndAdd returns the old value, so the first command gets 1, the next gets 2, and
            // so on.
            myId = sNotificationId.getAndAdd(1);
            mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(title)
                    .setContentText(progressText);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(SplashActivity.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(launchIntent);
            // The request code is this notification's id, so each notification keeps its own
            // intent extras.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            myId,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Shows a determinate bar at 0 of 100 before the work begins; execute runs only after
            // the notification is posted.
            mBuilder.setProgress(100, 0, false);
            mNotificationManager.notify(myId, mBuilder.build());
            execute();
        }
    }

    public void onProgress(int done, int total) {
        if (myId != 0) {
            // Float division keeps the fraction: with total 4, each item is worth 25.0, so done 1
            // shows 25 and done 4 shows 100.
            final double perc = 100 / (float) total;
            mBuilder.setProgress(100, (int) (perc * done), false);
            mNotificationManager.notify(myId, mBuilder.build());
        }
    }

    public void notifyComplete() {
        if (myId != 0) {
            // A progress of 0 of 0 with indeterminate false removes the bar and leaves only the
            // text.
            mBuilder.setContentText("Upload complete").setProgress(0, 0, false);
            mNotificationManager.notify(myId, mBuilder.build());
            // new Handler() binds to the calling thread's looper, so this must be called from a
            // thread that has one, such as the main thread; the notification is removed one second
            // later.
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNotificationManager.cancel(myId);
                }
            }, 1000);
        }
    }

    public void notifyFailure() {
        if (myId != 0) {
            // Unlike on completion, the failed notification is left in place.
            mBuilder.setContentText("Upload failed").setProgress(0, 0, false);
            mNotificationManager.notify(myId, mBuilder.build());
        }
    }

    protected void runOnMainThread(final Runnable runnable) {
        boolean isMyLooperTheMainLooper = Looper.myLooper() == Looper.getMainLooper();
        if (isMyLooperTheMainLooper) {
            // On the main thread already, the runnable runs synchronously, before this method
            // returns.
            runnable.run();
        } else {
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }
    }

    protected void runOnBackgroundThread(final Runnable runnable) {
        // Each call starts a new thread that is not pooled.
        new Thread(runnable).start();
    }

}
