/*
 * Background service that sends locally queued posts to the server one at a time. A polling thread
 * repeatedly checks for a network connection; when it finds one, it takes the single permit of
 * mSemaphore and reads the first pending row from the database. By the row's columns it sends a
 * text post, an image-comment post, an image upload or a photo post. Each send runs as a command
 * on the main thread, and its success or failure callback updates the database and then releases
 * the permit, so no new row is read until the current send ends.
 */
package com.rennora.rennora;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.rennora.rennora.commands.Command;
import com.rennora.rennora.commands.SendImageCommentMessageCommand;
import com.rennora.rennora.commands.SendPostCommand;
import com.rennora.rennora.commands.UploadImageCommand;
import com.rennora.rennora.events.ImageCommentPostUploadedEvent;
import com.rennora.rennora.events.PostUploadedEvent;
import com.rennora.rennora.model.DatabaseHelper;
import com.rennora.rennora.model.EventType;
import com.rennora.rennora.model.Mention;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.NetworkUtils;

import java.util.List;
import java.util.concurrent.Semaphore;

import org.joda.time.DateTime;

public class RennoraService extends Service {

    private static final String TAG = "RennoraService";

    private ServiceThread mServiceThread;

    /**
     * Single fair permit, held from the moment the polling thread takes it until a send callback,
     * an empty query or shutdown releases it. Every path after acquisition must release it exactly
     * once. A missed release leaves the polling thread parked in acquireUninterruptibly, and an
     * extra one would let two sends run together.
     */
    private Semaphore mSemaphore = new Semaphore(1, true);

    /**
     * loopj's JSON handlers hand their results to the looper of the thread that built them, and the
     * polling thread has none, so the sends start on the main thread.
     */
    private final Handler mMainThread = new Handler(Looper.getMainLooper());

    private void executeOnMainThread(final Command command) {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                command.execute();
            }
        });
    }

    @Override
    public void onCreate() {
        mServiceThread = new ServiceThread();
        mServiceThread.start();
    }

    /**
     * The flag is set before the interrupt so that the polling thread, woken from its sleep, sees
     * it at the loop check. A thread waiting for the permit ignores the interrupt and stops only
     * after a send callback releases the permit.
     */
    @Override
    public void onDestroy() {
        mServiceThread.mStopped = true;
        mServiceThread.interrupt();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Starting Rennora background service.");
        // START_STICKY asks the system to recreate the service after it is killed. The work itself
        // runs in the thread started in onCreate, not once per start request.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service startable but not bindable.
        return null;
    }

    private void sendPost(Cursor pendingPost) {

        // Every column is copied into a local before any send starts, because the cursor is closed
        // at the end of this method while the command callbacks run later on the main thread.
        String flyerId = pendingPost.getString(pendingPost.getColumnIndex("flyer_id"));
        String postId = pendingPost.getString(pendingPost.getColumnIndex("post_id"));
        String userId = pendingPost.getString(pendingPost.getColumnIndex("user_id"));
        // create_time is parsed from its string form by the Joda-Time DateTime constructor, so it
        // must hold a format Joda accepts, such as ISO 8601.
        DateTime createDate = new DateTime(pendingPost.getString(pendingPost.getColumnIndex("create_time")));
        final String tempId = pendingPost.getString(pendingPost.getColumnIndex("temp_id"));
        final String messageText = pendingPost.getString(pendingPost.getColumnIndex("message_text"));
        List<Mention> mentions = Mention.unpack(pendingPost.getString(pendingPost.getColumnIndex("mentions")));
        String imageFile = pendingPost.getString(pendingPost.getColumnIndex("image_file"));
        final String callbackId = pendingPost.getString(pendingPost.getColumnIndex("callback_id"));
        String caption = pendingPost.getString(pendingPost.getColumnIndex("caption"));


        //first send unsent text posts
        if (!TextUtils.isEmpty(messageText)) {
            if (!TextUtils.isEmpty(postId))
                sendImageCommentPost(flyerId, postId, userId, createDate, messageText, mentions, tempId, callbackId);
            else
                sendTextPost(flyerId, userId, createDate, messageText, mentions, tempId, callbackId);
        }

        //second send unsent images
        else if (!TextUtils.isEmpty(imageFile)) {
            sendPostImage(flyerId, userId, caption, createDate, imageFile, tempId, callbackId);
        }

        //third send unsent photo posts
        else {
            String imageId = pendingPost.getString(pendingPost.getColumnIndex("image_id"));
            String imageBase = pendingPost.getString(pendingPost.getColumnIndex("image_base"));
            sendPhotoPost(flyerId, userId, caption, createDate, imageId, imageBase, tempId, callbackId);
        }

        pendingPost.close();
    }

    private void sendTextPost(String flyerId, String userId, DateTime createDate, final String messageText, List<Mention> mentions, final String tempId, final String callbackId) {

        Log.d(TAG, "Sending post: " + messageText);

        // Both callbacks release the permit only after the database change. The next poll reads
        // the table only after it acquires the permit, so it sees this row deleted on success or
        // updated by updatePostRetry on failure. On success the event carries a null image base.
        SendPostCommand sendPostCommand = new SendPostCommand(flyerId, userId, messageText, mentions, createDate) {
            @Override
            public void onSuccess(String postId) {
                Log.d(TAG, "Post sent: " + messageText);
                DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
                databaseHelper.deletePost(tempId);
                mSemaphore.release();
                BusProvider.post(new PostUploadedEvent(callbackId, postId, null));
            }

            @Override
            public void onFailure() {
                Log.w(TAG, "Failed to send pending post.");
                DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
                databaseHelper.updatePostRetry(tempId);
                mSemaphore.release();
            }
        };

        executeOnMainThread(sendPostCommand);
    }

    private void sendImageCommentPost(String flyerId, String postId, String userId, DateTime createDate, final String messageText, List<Mention> mentions, final String tempId, final String callbackId) {

        Log.d(TAG, "Sending post: " + messageText);

        //send the post
        SendImageCommentMessageCommand sendPostCommand = new SendImageCommentMessageCommand(flyerId, postId, userId, messageText, mentions, createDate) {
            @Override
            public void onSuccess(String commentId) {
                Log.d(TAG, "Post sent: " + messageText);
                DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
                databaseHelper.deletePost(tempId);
                mSemaphore.release();
                BusProvider.post(new ImageCommentPostUploadedEvent(callbackId, commentId));
            }

            @Override
            public void onFailure() {
                Log.w(TAG, "Failed to send pending post.");
                DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
                databaseHelper.updatePostRetry(tempId);
                mSemaphore.release();
            }
        };

        executeOnMainThread(sendPostCommand);
    }

    private void sendPostImage(final String flyerId, final String userId, final String caption, final DateTime createDate, final String imageFile, final String tempId, final String callbackId) {

        // Intent handed to the upload's progress notification. It is marked as a push notification
        // of type newFlyer for this flyer and aimed at SplashActivity.
        final Intent resultIntent = new Intent(this, SplashActivity.class);
        resultIntent.putExtra("pushNotification", true);
        resultIntent.putExtra("type", EventType.newFlyer.toString());
        resultIntent.putExtra("flyerId", flyerId);

        Log.d(TAG, "Uploading post image: " + imageFile);

        // On success the pending upload row is replaced by a photo post record that holds the
        // returned image id and base and the same callbackId. No upload event is posted here.
        final UploadImageCommand sendImageCommand = new UploadImageCommand("photoPost", imageFile) {
            @Override
            public void onSuccess(String imageBase, String imageId) {
                Log.d(TAG, "Post sent: " + imageFile);
                DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
                databaseHelper.deletePost(tempId);
                databaseHelper.addPhotoPost(flyerId, userId, imageId, imageBase, caption, createDate, callbackId);
                mSemaphore.release();
            }

            @Override
            public void onFailure(Throwable error, String message) {
                Log.w(TAG, "Failed to send pending post.");
                DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
                databaseHelper.updatePostRetry(tempId);
                mSemaphore.release();
            }
        };

        // Posted directly rather than through executeOnMainThread, because this command starts
        // with executeWithNotificationProgressBar instead of execute.
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                sendImageCommand.executeWithNotificationProgressBar("Uploading Image", "Image upload in progress", resultIntent);
            }
        });
    }

    private void sendPhotoPost(String flyerId, String userId, String caption, DateTime createDate, final String imageId, final String imageBase, final String tempId, final String callbackId) {

        Log.d(TAG, "Sending post: " + imageBase);

        // Photo posts reuse SendPostCommand with the image base and id in place of text, and the
        // success event includes imageBase.
        SendPostCommand sendPostCommand = new SendPostCommand(flyerId, userId, imageBase, imageId, createDate, caption) {
            @Override
            public void onSuccess(String postId) {
                Log.d(TAG, "Post sent: " + imageBase);
                DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
                databaseHelper.deletePost(tempId);
                mSemaphore.release();
                BusProvider.post(new PostUploadedEvent(callbackId, postId, imageBase));
            }

            @Override
            public void onFailure() {
                Log.w(TAG, "Failed to send pending post.");
                DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
                databaseHelper.updatePostRetry(tempId);
                mSemaphore.release();
            }
        };

        executeOnMainThread(sendPostCommand);
    }

    /**
     * Polling loop until the service is destroyed: every 2000 ms, if the network is available, take
     * the permit and send the first pending row.
     */
    private class ServiceThread extends Thread {
        /**
         * volatile so that the write from onDestroy on the main thread is seen by this loop
         * without locking.
         */
        private volatile boolean mStopped;

        @Override
        public void run() {
            while (!mStopped) {

                // With no network the permit is left alone and the loop only sleeps, so rows wait
                // until a later check finds a network.
                if (NetworkUtils.isNetworkAvailable(RennoraApplication.getContext())) {

                    mSemaphore.acquireUninterruptibly();
                    // Shutdown may have been requested while this thread waited for the permit.
                    // The permit is returned before leaving, so the semaphore is left released.
                    if (mStopped) {
                        mSemaphore.release();
                        break;
                    }

                    final DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
                    Cursor pendingPost = databaseHelper.getPendingPosts();
                    if (pendingPost != null) {
                        try {
                            // Only the first row is sent per cycle. The permit passes to the
                            // callbacks of the command that sendPost starts, or is released right
                            // here when the query returns no rows.
                            if (pendingPost.moveToFirst()) {
                                sendPost(pendingPost);
                            }
                            else {
                                mSemaphore.release();
                            }
                        }
                        finally {
                            // sendPost normally closes the cursor already; this check covers an
                            // empty cursor or an exception thrown while dispatching.
                            if (!pendingPost.isClosed())
                                pendingPost.close();
                        }
                    }

                }

                try {
                    // An InterruptedException from onDestroy only cuts the sleep short, and the
                    // loop then checks mStopped.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
