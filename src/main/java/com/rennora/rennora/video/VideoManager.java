/*
 * Loads the native "rennora.video" library and wraps one native video object. The constructor
 * creates the object, and it is released at most once, at the latest when this instance is
 * finalized. cropVideo passes a parameter string to native code and returns its string result.
 */
package com.rennora.rennora.video;

import android.util.Log;

public class VideoManager {
    private static final String TAG = "VideoManager";

    static {
        // A missing library is only logged, so class loading still succeeds and later native calls
        // fail with UnsatisfiedLinkError.
        try {
            System.loadLibrary("rennora.video");
        } catch (final UnsatisfiedLinkError e) {
            Log.e(TAG, "could not link video!");
        }
    }

    private boolean mObjectDestroyed;

    /**
     * Handle returned by createNativeVideo.
     */
    private final long mRennoraNativeVideo;

    private VideoManager() {
        // Construct the native object.
        mRennoraNativeVideo = createNativeVideo();
    }

    private native long createNativeVideo();

    private native void release();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        releaseChecked();
    }

    private void releaseChecked() {
        // The flag makes release run at most once per instance.
        if (!mObjectDestroyed) {
            mObjectDestroyed = true;
            release();
        }
    }

    public native String cropVideo(String cropVideoParams);
}
