package com.rennora.rennora.commands.networkutils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers progress, completion and failure callbacks, mirroring Android's Handler and Message
 * pattern.
 */
public class IncrementalUpdateHandler {

    // Internal message ID's
    protected static final int COMPLETE_MESSAGE = 1;
    protected static final int FAILURE_MESSAGE = 2;
    protected static final int PROGRESS_MESSAGE = 3;

    private Handler handler;

    /**
     * Creates a new instance
     */
    public IncrementalUpdateHandler() {
        // Set up message handler
        if (Looper.getMainLooper() != null) {
            // Posting through the main looper makes the overridden callbacks run on the main
            // thread, whichever thread sends the message.
            this.handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    IncrementalUpdateHandler.this.handleMessage(msg);
                }
            };
        }
    }

    /**
     * Fired when the request progress, override to handle in your own code
     *
     * @param current
     *         The current progress
     * @param total
     *         The total number of iterations
     */
    public void onProgress(int current, int total) {
    }

    /**
     * Fired when the request completes, override to handle in your own code
     */
    public void onComplete() {
    }

    /**
     * Fired when the request fails, override to handle in your own code
     */
    public void onFailure() {
    }

    // Methods which emulate android's Handler and Message methods
    public void sendProgressMessage(int current, int total) {
        // Boxes both values into an Object[]. handleMessage unpacks them in the same order:
        // current first, then total.
        this.sendMessage(obtainMessage(PROGRESS_MESSAGE, new Object[]{current, total}));
    }

    public void sendCompleteMessage() {
        this.sendMessage(obtainMessage(COMPLETE_MESSAGE, new Object[]{}));
    }

    public void sendFailureMessage() {
        this.sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[]{}));
    }

    // Methods handle received events
    protected void handleMessage(Message message) {
        Object[] response;

        // Unknown message codes are ignored.
        switch (message.what) {
            case PROGRESS_MESSAGE:
                response = (Object[]) message.obj;
                this.onProgress((Integer) response[0], (Integer) response[1]);
                break;
            case COMPLETE_MESSAGE:
                this.onComplete();
                break;
            case FAILURE_MESSAGE:
                this.onFailure();
                break;
        }
    }

    protected void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        } else {
            // With no main looper, the message is handled synchronously on the calling thread.
            handleMessage(msg);
        }
    }

    protected Message obtainMessage(int responseMessage, Object response) {
        Message msg;
        if (handler != null) {
            msg = this.handler.obtainMessage(responseMessage, response);
        } else {
            // Without a handler, the message is built directly so that handleMessage still
            // receives the same what and obj fields.
            msg = Message.obtain();
            msg.what = responseMessage;
            msg.obj = response;
        }
        return msg;
    }
}
