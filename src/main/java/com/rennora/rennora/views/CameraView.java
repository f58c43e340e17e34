/*
 * Shows a camera preview in a TextureView child and drives the older android.hardware.Camera API
 * for still photos and short video clips. One static Camera is opened by startCamera, which waits
 * until the texture has a surface, and is configured by the setup helpers. stopCamera tears it
 * down, and restartCamera chains the two whenever the camera direction or capture mode changes. A
 * photo goes through autofocus, capture, JPEG decode, rotation and mirroring to portrait, and a
 * centered square crop before it reaches the PictureCallback. Video uses a MediaRecorder on the
 * unlocked camera, and the clips add up toward a shared ten-second budget. Chosen sizes are
 * remembered per camera id in memory, and flash modes are remembered per camera id in
 * SharedPreferences.
 */
package com.rennora.rennora.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out its single TextureView child itself and listens to that texture's surface lifecycle, so
 * the camera can start only once a SurfaceTexture exists.
 */
@SuppressWarnings("deprecation")
public class CameraView extends ViewGroup implements TextureView.SurfaceTextureListener {

    /**
     * Receives capture results: the full decoded bitmap after any rotation and mirroring, plus a
     * square crop of it. onFailure gets null when decoding, transforming or cropping runs out of
     * memory twice. It gets the thrown exception when Camera.takePicture itself fails.
     */
    public interface PictureCallback {
        void onPictureTaken(Bitmap fullSizeBitmap, Bitmap croppedBitmap);
        void onFailure(final Exception e);
    }
    /**
     * Optional sink that receives every throwable passed to logException, after it has been
     * written to logcat.
     */
    public interface LogCallback {
        void logException(Throwable t);
    }

    /**
     * Carries the requested crop rectangle, as Rect.toString text, when safeCrop had to clamp a
     * region to the bitmap; it is only logged, never thrown.
     */
    private static class BitmapBoundsException extends Exception {
        public BitmapBoundsException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Total recording budget in milliseconds, shared by all clips. initForVideo gives each new
     * recorder only the remainder, e.g. 10000 - 3500 = 6500 ms after a 3.5 s clip.
     */
    public static final int MAX_VIDEO_LENGTH = 10 * 1000;

    private static final String TAG = "CameraView";
    /**
     * Static, so every CameraView instance shares one open camera. Null means no camera is open,
     * which isCameraStarted and most methods test before use.
     */
    private static Camera sCamera;
    /**
     * Exclusive upper bound on the picture width accepted by isValidPictureSize, e.g. 1920 passes
     * while 2592 is rejected.
     */
    private static final int MAX_PICTURE_WIDTH = 2000;
    /**
     * Pinch scale factor that maps onto the camera's maximum zoom index; mScaleFactor is clamped
     * between 1.0 and this value.
     */
    private static final float MAX_SCALE_FACTOR = 2.0f;
    private float mScaleFactor = 1.f;

    public static final String FLASH_MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;
    public static final String FLASH_MODE_AUTO = Camera.Parameters.FLASH_MODE_AUTO;
    public static final String FLASH_MODE_ON = Camera.Parameters.FLASH_MODE_ON;

    public enum CameraDirection {
        front,
        rear
    }

    public enum CameraMode {
        image,
        video
    }

    private TextureView mTextureView;
    private LogCallback mLogCallback;

    /**
     * Camera ids found by enumerateCameras; -1 means no camera of that facing exists, or, for the
     * current id, no camera at all.
     */
    private int mFrontCameraId = -1;
    private int mRearCameraId = -1;
    private int mCurrentCameraId = -1;

    /**
     * Flash modes reported by the open camera. setupFlash replaces this list on each start and
     * empties it when none of off, on or auto can be used, which makes hasFlash false.
     */
    private List<String> mSupportedFlashModes = new ArrayList<>();
    private String mCurrentFlashMode = FLASH_MODE_OFF;

    /**
     * Picture and preview sizes chosen per camera id, so restarting the same camera reuses them
     * instead of searching again; getCropRect and layoutPreview read them too.
     */
    private SparseArray<Camera.Size> mPictureSizes = new SparseArray<>();
    private SparseArray<Camera.Size> mPreviewSizes = new SparseArray<>();

    /**
     * View bounds from the last layout pass that changed them, used by layoutPreview to fit the
     * texture.
     */
    private Rect mLayoutRect = new Rect();
    private Runnable mOnCameraStateChanged;
    private Runnable mOnMemoryLow;
    private Runnable mOnStartCameraFailed;
    /**
     * Set when startCamera is called before the TextureView has a surface;
     * onSurfaceTextureAvailable then performs the deferred start.
     */
    private boolean mStartWhenReady = false;
    /**
     * Highest zoom index from the camera parameters, or 1 when zoom is unsupported; the gesture
     * handlers treat 1 as zoom disabled.
     */
    private int mMaxZoom;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private MediaRecorder mMediaRecorder = null;
    /**
     * Output path of every clip made since the last clearTempVideos, in recording order; the last
     * entry is the clip most recently configured.
     */
    private List<String> mVideoFilePaths = new ArrayList<>();
    /**
     * Sum in milliseconds of the durations measured for finished clips.
     */
    private int mTotalVideoLength;
    /**
     * Decides the recording hint and focus mode at the next camera start; only initForCamera and
     * initForVideo change it.
     */
    private CameraMode mCurrentCameraMode;
    /**
     * Created lazily for the first focus sound and released in onDetachedFromWindow.
     */
    private MediaActionSound mSound;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Cameras are enumerated before the TextureView is added, so a default rear-or-front id
     * already exists before any layout or surface callback can run.
     */
    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        enumerateCameras();

        mTextureView = new TextureView(getContext());
        // The view listens to its own texture so it can start the camera when the surface appears
        // and stop it when the surface is destroyed.
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView);

        // Setup gesture detector for zoom
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // In onTouchEvent the tap and double-tap detector sees events first; the scale detector
        // sees only the events it leaves unconsumed.
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mCurrentCameraMode = CameraMode.image;
    }

    public void setOnCameraStateChanged(Runnable onCameraStateChanged) {
        mOnCameraStateChanged = onCameraStateChanged;
    }

    public void setOnMemoryLow(Runnable onMemoryLow) {
        mOnMemoryLow = onMemoryLow;
    }

    public void setLogCallback(LogCallback logCallback) {
        mLogCallback = logCallback;
    }

    public void setOnStartCameraFailed(Runnable onStartCameraFailed) {
        mOnStartCameraFailed = onStartCameraFailed;
    }

    /**
     * Reflects the shared static camera, so it can be true for a camera opened through another
     * instance.
     */
    public boolean isCameraStarted() {
        return sCamera != null;
    }

    /**
     * True only when both a front and a rear camera were found.
     */
    public boolean hasMultipleCameras() {
        return mFrontCameraId != -1 && mRearCameraId != -1;
    }

    /**
     * A restart happens only when the chosen id differs, and restartCamera does nothing when no
     * camera is open; in that case the new id is used at the next startCamera. Listeners are
     * notified either way.
     */
    public void setCameraDirection(CameraDirection direction) {
        int oldCameraId = mCurrentCameraId;
        switch (direction) {
            case front:
                mCurrentCameraId = mFrontCameraId;
                break;
            case rear:
            default:
                mCurrentCameraId = mRearCameraId;
                break;
        }
        if (oldCameraId != mCurrentCameraId) {
            restartCamera();
            layoutPreview();
        }
        cameraStateChanged();
    }

    /**
     * With a single camera nothing switches, but listeners are still notified. When a switch does
     * happen they are notified twice, once inside setCameraDirection.
     */
    public void toggleCameraDirection() {
        if (hasMultipleCameras()) {
            if (mCurrentCameraId == mRearCameraId) {
                setCameraDirection(CameraDirection.front);
            } else {
                setCameraDirection(CameraDirection.rear);
            }
        }
        cameraStateChanged();
    }

    /**
     * Flash counts as present only if auto or on can be selected; a camera that offers only off
     * reports no flash.
     */
    public boolean hasFlash() {
        return mSupportedFlashModes.contains(FLASH_MODE_AUTO) ||
               mSupportedFlashModes.contains(FLASH_MODE_ON);
    }

    public String getFlashMode() {
        return mCurrentFlashMode;
    }

    /**
     * Cycles off, on, auto and back to off, skipping a mode the camera lacks. From off it goes to
     * on, or to auto when on is missing; from on it goes to auto, or to off; from auto it goes to
     * off, or to on. A current mode of the empty string, set when the camera reports no flash
     * modes, matches no branch and stays unchanged. The new mode is applied to the live camera and
     * saved for this camera id. Failures are logged, and listeners are notified regardless.
     */
    public void advanceFlashMode() {
        if (mCurrentFlashMode.equals(FLASH_MODE_OFF)) {
            if (mSupportedFlashModes.contains(FLASH_MODE_ON)) {
                mCurrentFlashMode = FLASH_MODE_ON;
            } else {
                mCurrentFlashMode = FLASH_MODE_AUTO;
            }
        } else if (mCurrentFlashMode.equals(FLASH_MODE_ON)) {
            if (mSupportedFlashModes.contains(FLASH_MODE_AUTO)) {
                mCurrentFlashMode = FLASH_MODE_AUTO;
            } else {
                mCurrentFlashMode = FLASH_MODE_OFF;
            }
        } else if (mCurrentFlashMode.equals(FLASH_MODE_AUTO)) {
            if (mSupportedFlashModes.contains(FLASH_MODE_OFF)) {
                mCurrentFlashMode = FLASH_MODE_OFF;
            } else {
                mCurrentFlashMode = FLASH_MODE_ON;
            }
        }
        try {
            Camera.Parameters params = sCamera.getParameters();
            params.setFlashMode(mCurrentFlashMode);
            sCamera.setParameters(params);
            setCurrentFlashMode(mCurrentCameraId, mCurrentFlashMode);
        } catch (Exception e) {
            logException(e);
        }
        cameraStateChanged();
    }

    /**
     * Focuses first and captures from the focus callback, so the photo is taken only after
     * autofocus reports, whether or not it succeeded. Nothing happens when no camera is open.
     */
    public void takePicture(final PictureCallback pictureCallback) {
        Log.d(TAG, "takePicture");
        if (sCamera != null) {
            sCamera.autoFocus(new Camera.AutoFocusCallback() {

                // Only the first callback takes the picture
                boolean isFirstSuccesfullCallback = true;

                // The flag belongs to the callback created for one takePicture call, so repeated
                // focus reports for one request capture at most once.
                @Override
                public void onAutoFocus(boolean b, Camera camera) {
                    Log.d(TAG, "onAutoFocus");
                    if (isFirstSuccesfullCallback) {
                        isFirstSuccesfullCallback = false;

                        if (sCamera != null) {
                            // Play sound
                            if (Build.VERSION.SDK_INT >= 16) {
                                // The focus-complete sound plays only on API level 16 and above,
                                // where MediaActionSound exists.
                                if (mSound == null) {
                                    mSound = new MediaActionSound();
                                }
                                mSound.play(MediaActionSound.FOCUS_COMPLETE);
                            }

                            // Disable preview callbacks
                            sCamera.setPreviewCallback(null);

                            // Preview callbacks are removed and a garbage collection is requested
                            // before capture, which leaves as much memory as possible for the
                            // full-size decode that follows.
                            System.gc();
                            if (camera != sCamera) {
                                logException(new Exception("Wtf, camera is a different instance from sCamera"));
                            }

                            // If capture throws, the caller gets onFailure with the exception, and
                            // the camera is reopened so the preview can resume.
                            try {
                                Log.d(TAG, "Camera.takePicture");
                                sCamera.takePicture(null, null, getPictureCallback(pictureCallback));
                            } catch (Exception e) {
                                logException(e);
                                pictureCallback.onFailure(e);
                                restartCamera();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the JPEG handler for takePicture. The result is produced in three guarded steps
     * (decode, optional rotate or mirror, crop), each run through safeBitmapAction. One-element
     * arrays carry the bitmaps out of the Runnables, because anonymous classes can only capture
     * effectively final locals. Any step that fails twice with OutOfMemoryError ends in
     * onFailure(null).
     */
    private Camera.PictureCallback getPictureCallback(final PictureCallback pictureCallback) {
        return new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] bytes, Camera camera) {
                Log.d(TAG, "onPictureTaken");
                // The camera is restarted before the slow decoding, because the preview stops
                // after a picture is taken; the JPEG bytes stay valid for the decode below.
                restartCamera();

                final Bitmap[] cameraBitmap = new Bitmap[1];
                Log.d(TAG, "Getting bitmap");
                if (!safeBitmapAction(new Runnable() {
                    @Override
                    public void run() {
                        cameraBitmap[0] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                })) {
                    pictureCallback.onFailure(null);
                } else {

                    // A landscape bitmap is turned to portrait, e.g. a 1920x1080 decode becomes
                    // 1080x1920. Front-camera output is also flipped horizontally.
                    boolean needsRotate = cameraBitmap[0].getWidth() > cameraBitmap[0].getHeight();
                    boolean needsMirror = mCurrentCameraId == mFrontCameraId;

                    // Transform the bitmap
                    if (needsRotate || needsMirror) {
                        Log.d(TAG, "Transforming photo");
                        final Matrix matrix = new Matrix();
                        // Front camera: rotate -90 degrees, then flip horizontally. Rear camera:
                        // rotate 90 degrees only. Because postScale follows postRotate, the flip
                        // acts on the already rotated image.
                        if (mCurrentCameraId == mFrontCameraId) {
                            if (needsRotate) {
                                matrix.postRotate(-90);
                                Log.d(TAG, "Rotating -90");
                            }
                            matrix.postScale(-1, 1);
                            Log.d(TAG, "Scaling -1, 1");
                        } else { // Rear camera
                            if (needsRotate) {
                                matrix.postRotate(90);
                                Log.d(TAG, "Rotating 90");
                            }
                        }

                        final Bitmap[] transformedBitmap = new Bitmap[1];
                        if (!safeBitmapAction(new Runnable() {
                            @Override
                            public void run() {
                                transformedBitmap[0] = Bitmap.createBitmap(cameraBitmap[0], 0, 0, cameraBitmap[0].getWidth(),
                                        cameraBitmap[0].getHeight(), matrix, true);
                            }
                        })) {
                            pictureCallback.onFailure(null);
                            return;
                        }

                        // createBitmap can return its source when nothing changes. The original is
                        // therefore recycled only when a new bitmap was made, which frees its
                        // memory before cropping.
                        if (transformedBitmap[0] != cameraBitmap[0]) {
                            cameraBitmap[0].recycle();
                        }
                        cameraBitmap[0] = transformedBitmap[0];
                    }

                    // The crop rectangle comes from the stored picture size, not from the decoded
                    // bitmap; safeCrop clamps it when the two disagree.
                    final Bitmap[] croppedBitmap = new Bitmap[1];
                    Log.d(TAG, "Cropping photo");
                    if (!safeBitmapAction(new Runnable() {
                        @Override
                        public void run() {
                            croppedBitmap[0] = safeCrop(cameraBitmap[0], getCropRect());
                        }
                    })) {
                        pictureCallback.onFailure(null);
                    } else {
                        pictureCallback.onPictureTaken(cameraBitmap[0], croppedBitmap[0]);
                    }
                }
            }
        };
    }

    /**
     * Computes a centered square in portrait coordinates by swapping the stored landscape picture
     * size. For a 1920x1080 picture the portrait image is 1080 wide and 1920 high, so the square
     * is left 0, right 1080, top (1920 - 1080) / 2 = 420 and bottom 1500. It needs a picture size
     * that setupSizes stored for the current camera.
     */
    private Rect getCropRect() {
        Rect cropRect = new Rect();
        Camera.Size pictureSize = mPictureSizes.get(mCurrentCameraId);
        int pictureWidth = pictureSize.height;
        int pictureHeight = pictureSize.width;
        cropRect.left = 0;
        cropRect.right = pictureWidth;
        cropRect.top = (pictureHeight - pictureWidth)/2;
        cropRect.bottom = cropRect.top + pictureWidth;
        return cropRect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only changed bounds trigger a relayout. The bounds are kept because layoutPreview is
        // also called outside layout passes, from setCameraDirection and setupSizes.
        if (changed) {
            mLayoutRect.left = left;
            mLayoutRect.top = top;
            mLayoutRect.right = right;
            mLayoutRect.bottom = bottom;
            layoutPreview();
        }
    }

    /**
     * Scales the texture to fill the view width while keeping the preview's aspect ratio, and
     * centers it vertically so equal amounts are cut from top and bottom. Preview sizes are
     * landscape, so width and height are swapped for the portrait view. Without a stored preview
     * size the texture simply fills the view.
     */
    private void layoutPreview() {
        // Resize textureview
        if (mTextureView != null && mCurrentCameraId != -1) {
            int width = mLayoutRect.width();
            int height = mLayoutRect.height();

            Camera.Size previewSize = mPreviewSizes.get(mCurrentCameraId);
            if (previewSize != null) {
                int w = previewSize.height;
                int h = previewSize.width;
                // Example: a 1280x720 preview becomes 720 wide and 1280 high. In a 720x1000 view
                // the ratio is 1.0, the required height is 1280, and cropY = -((1280 - 1000) / 2)
                // = -140, so the texture spans -140 to 1140.
                float previewAspectRatio = (float) w / width;

                // Find the minimum required view height given our aspect ratio
                int minViewH = (int) (h / previewAspectRatio);
                int cropY = -((minViewH - height)/2);

                mTextureView.layout(0, cropY, width, cropY + minViewH);
            } else {
                mTextureView.layout(0, 0, width, height);
            }
        }
    }

    private void cameraStateChanged() {
        if (mOnCameraStateChanged != null) {
            mOnCameraStateChanged.run();
        }
    }

    /**
     * When several cameras share a facing, the last one of each facing is kept. The default is
     * then rear, else front, and stays -1 when the device reports no cameras.
     */
    private void enumerateCameras() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mRearCameraId = i;
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFrontCameraId = i;
            }
        }

        mCurrentCameraId = -1;
        if (mRearCameraId != -1) {
            mCurrentCameraId = mRearCameraId;
        } else if (mFrontCameraId != -1) {
            mCurrentCameraId = mFrontCameraId;
        }
    }

    /**
     * Acts only on an already open camera, so it also reapplies the mode-dependent parameters;
     * with no open camera it does nothing.
     */
    private void restartCamera() {
        if (sCamera != null) {
            stopCamera();
            startCamera();
        }
    }

    /**
     * Opens the current camera id in up to three attempts, pausing 200 ms after each failed one.
     * It then applies all parameters and starts the preview on the TextureView's surface. If the
     * surface is not ready yet, the start is deferred through mStartWhenReady. A failure to open
     * or to configure is logged and runs mOnStartCameraFailed; after a configuration failure the
     * camera is also released again. With a camera already open, the call does nothing.
     */
    public void startCamera() {
        if (sCamera == null) {
            if (!mTextureView.isAvailable()) {
                mStartWhenReady = true;
            } else {
                boolean cameraStarted = false;
                for (int startAttempt = 1; !cameraStarted && startAttempt <= 3; ++startAttempt) {
                    try {
                        sCamera = Camera.open(mCurrentCameraId);
                        cameraStarted = true;
                    } catch (Exception e) {
                        logException(e);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                if (!cameraStarted) {
                    logException(new Exception("Failed to start camera"));
                    if (mOnStartCameraFailed != null) {
                        mOnStartCameraFailed.run();
                    }
                } else {
                  // Every setup helper edits this one parameter object, which is applied in a
                  // single setParameters call. setupSizes also stores the sizes that layoutPreview
                  // and getCropRect read later.
                  Camera.Parameters parameters = sCamera.getParameters();

                  setupSizes(parameters);
                  setupFormat(parameters);
                  setupFlash(parameters);
                  setupFocus(parameters);
                  setupOrientation(parameters);
                  setupZoom(parameters);
                  setupRecordingHint(parameters);

                  try {
                      sCamera.setParameters(parameters);
                      sCamera.setPreviewTexture(mTextureView.getSurfaceTexture());
                      sCamera.startPreview();
                  } catch (Exception e) {
                      stopCamera();
                      logException(e);
                      if (mOnStartCameraFailed != null) {
                          mOnStartCameraFailed.run();
                      }
                      return;
                  }
                  cameraStateChanged();
                }
            }
        }
    }

    /**
     * Read only when the camera starts, so a mode change takes effect through restartCamera.
     */
    private void setupRecordingHint(Camera.Parameters parameters) {
        parameters.setRecordingHint(mCurrentCameraMode == CameraMode.video);
    }

    /**
     * Each teardown step is guarded separately. A failure in stopPreview, or in lock, which
     * reclaims the camera after MediaRecorder used it, still lets release run and the static
     * reference be cleared.
     */
    public void stopCamera() {
        if (sCamera != null) {
            try {
                sCamera.stopPreview();
            } catch (Exception e) {
                logException(e);
            }

            try {
                sCamera.lock();
            } catch (Exception e) {
                logException(e);
            }

            try {
                sCamera.release();
            } catch (Exception e) {
                logException(e);
            }
            sCamera = null;
            cameraStateChanged();
        }
    }

    /**
     * Picks a picture size and a matching preview size for the current camera, or reuses the ones
     * remembered from an earlier start. The picture size is the largest valid one by area. The
     * preview size is the one closest in area among sizes with the same aspect ratio, or among all
     * sizes when none matches. Sizes are stored only when both are found; otherwise the camera
     * defaults stay and the problem is logged.
     */
    private void setupSizes(Camera.Parameters parameters) {
        // Restore remembered sizes if they exist
        Camera.Size currentPictureSize = mPictureSizes.get(mCurrentCameraId);
        Camera.Size currentPreviewSize = mPreviewSizes.get(mCurrentCameraId);
        if (currentPictureSize != null && currentPreviewSize != null) {
            parameters.setPictureSize(currentPictureSize.width, currentPictureSize.height);
            parameters.setPreviewSize(currentPreviewSize.width, currentPreviewSize.height);
        } else {
            // Default behavior
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            if (sizes == null) {
                logException(new Exception("No picture sizes found."));
            } else {
                Camera.Size currentSize = null;
                for (Camera.Size size : sizes) {
                    // Only landscape sizes under the width cap compete. The first valid size seeds
                    // the search, and a later one wins only with a strictly larger area, so ties
                    // keep the earlier size.
                    if (isValidPictureSize(size)) {
                        // If none are set, this is the one
                        if (currentSize == null) {
                            currentSize = size;
                        } else {
                            // If we find a larger one, use it
                            if (calcArea(currentSize) < calcArea(size))
                                currentSize = size;
                        }
                    }
                }

                if (currentSize == null) {
                    logException(new Exception("No valid picture size found."));
                } else {
                    // Find a preview size with the same aspect ratio as our chosen picture
                    sizes = parameters.getSupportedPreviewSizes();
                    if (sizes == null) {
                        logException(new Exception("No preview sizes found."));
                    } else {
                        float ratio = calcRatio(currentSize);
                        Camera.Size selectedPreviewSize = null;
                        for (Camera.Size size : sizes) {
                            if (isValidPreviewSize(size, ratio)) {
                                if (selectedPreviewSize == null ||
                                        calcDiff(size, currentSize) < calcDiff(selectedPreviewSize, currentSize)) {
                                    selectedPreviewSize = size;
                                }
                            }
                        }
                        // This fallback search ignores aspect ratio and takes whichever preview
                        // size is closest in area to the picture.
                        if (selectedPreviewSize == null) {
                            logException(new Exception("No matching preview size for picture size: " + currentSize));
                            for (Camera.Size size : sizes) {
                                if (selectedPreviewSize == null ||
                                        calcDiff(size, currentSize) < calcDiff(selectedPreviewSize, currentSize)) {
                                    selectedPreviewSize = size;
                                }
                            }
                        }
                        if (selectedPreviewSize == null) {
                            logException(new Exception("No valid preview size found."));
                        } else {

                            // Remember the sizes for restore
                            mPictureSizes.put(mCurrentCameraId, currentSize);
                            mPreviewSizes.put(mCurrentCameraId, selectedPreviewSize);

                            // Set the preview and picture sizes
                            parameters.setPictureSize(currentSize.width, currentSize.height);
                            parameters.setPreviewSize(selectedPreviewSize.width, selectedPreviewSize.height);
                            // Lays the texture out again now that a preview size is known for this
                            // camera.
                            layoutPreview();
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts a size whose width-to-height ratio is within 1% of the target. With a 1600x1200
     * picture (ratio 1.333), 640x480 gives |1 - 1.333/1.333| = 0 and passes, while 1280x720 gives
     * |1 - 1.778/1.333| ≈ 0.33 and fails.
     */
    private boolean isValidPreviewSize(Camera.Size size, float ratio) {
        return Math.abs(1.0f - calcRatio(size)/ratio) < .01f;
    }

    private boolean isValidPictureSize(Camera.Size size) {
        // Width greater than height
        return size.width > size.height && size.width < MAX_PICTURE_WIDTH;
    }

    /**
     * Absolute difference in area, used as the closeness measure when choosing preview sizes.
     */
    private int calcDiff(Camera.Size size1, Camera.Size size2) {
        return Math.abs(calcArea(size1) - calcArea(size2));
    }

    private int calcArea(Camera.Size size) {
        return size.width * size.height;
    }

    private float calcRatio(Camera.Size size) {
        return ((float)size.width) / size.height;
    }

    /**
     * Requests JPEG so BitmapFactory can decode the capture bytes. When JPEG is not offered, the
     * supported format codes are logged and the camera default stays.
     */
    private void setupFormat(Camera.Parameters parameters) {
        List<Integer> sizes = parameters.getSupportedPictureFormats();
        if (sizes.contains(ImageFormat.JPEG)) {
            parameters.setPictureFormat(ImageFormat.JPEG);
        } else {
            String messageString = "";
            for (Integer format : sizes) {
                messageString += format + " ";
            }
            logException(new Exception("Supported Picture Formats: " + messageString));
        }
    }

    /**
     * Reads the supported list from the live camera rather than from the passed parameters. The
     * mode is chosen in this order: the one saved for this camera id, the current in-memory mode,
     * then off, on, auto. A null list becomes empty and the mode becomes the empty string. When
     * nothing earlier matched and the list lacks off, on and auto, the list is logged and cleared,
     * so hasFlash reports false.
     */
    private void setupFlash(Camera.Parameters parameters) {
        mSupportedFlashModes = sCamera.getParameters().getSupportedFlashModes();

        // Some devices return null
        if (mSupportedFlashModes == null) {
            mSupportedFlashModes = new ArrayList<>();
            mCurrentFlashMode = "";
        } else {
            String prevFlashMode = getPreviousFlashMode(mCurrentCameraId);
            if (prevFlashMode != null && mSupportedFlashModes.contains(prevFlashMode)) {
                parameters.setFlashMode(prevFlashMode);
                mCurrentFlashMode = prevFlashMode;
            } else if (mCurrentFlashMode != null && mSupportedFlashModes.contains(mCurrentFlashMode)) {
                parameters.setFlashMode(mCurrentFlashMode);
            } else {
                if (mSupportedFlashModes.contains(FLASH_MODE_OFF)) {
                    mCurrentFlashMode = FLASH_MODE_OFF;
                    parameters.setFlashMode(mCurrentFlashMode);
                } else if (mSupportedFlashModes.contains(FLASH_MODE_ON)) {
                    mCurrentFlashMode = FLASH_MODE_ON;
                    parameters.setFlashMode(mCurrentFlashMode);
                } else if (mSupportedFlashModes.contains(FLASH_MODE_AUTO)) {
                    mCurrentFlashMode = FLASH_MODE_AUTO;
                    parameters.setFlashMode(mCurrentFlashMode);
                } else {
                    String supportedModesString = "";
                    for (String s : mSupportedFlashModes) {
                        supportedModesString += s + " ";
                    }
                    logException(new Exception("Supported Flash Modes: " + supportedModesString));
                    mSupportedFlashModes.clear();
                }
            }
        }
    }

    /**
     * Prefers continuous video focus in video mode, then continuous picture focus, then auto. When
     * none is offered, only the rear camera's modes are logged, and the default focus mode stays.
     */
    private void setupFocus(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null) {
            if (mCurrentCameraMode == CameraMode.video &&
                    modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (mCurrentCameraId == mRearCameraId) {
                String supportedModesString = "";
                for (String s : modes) {
                    supportedModesString += s + " ";
                }
                logException(new Exception("Supported Focus Modes: " + supportedModesString));
            }
        }
    }

    /**
     * Always turns the preview display by 90 degrees. When hosted in an Activity with resources,
     * it also sets the portrait orientation parameter and a picture rotation. That rotation takes
     * the sensor orientation and adds the rounded configuration value for a rear camera, or
     * subtracts it for a front camera, modulo 360.
     */
    private void setupOrientation(Camera.Parameters parameters) {
        boolean done = false;
        if (getContext() instanceof Activity && getResources() != null) {
            // Get the rotation of the screen to adjust the preview image accordingly.
            int degrees = 0;
            int orientation = getResources().getConfiguration().orientation;
            orientation = ((orientation + 45) / 90 * 90);

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCurrentCameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                degrees = (info.orientation - orientation + 360) % 360;
            } else {  // back-facing
                degrees = (info.orientation + orientation) % 360;
            }

            sCamera.setDisplayOrientation(90);
            parameters.set("orientation", "portrait");
            parameters.setRotation(degrees);
            done = true;
        }
        if (!done) {
            sCamera.setDisplayOrientation(90);
        }
    }

    /**
     * A value of 1 turns off the pinch and double-tap zoom handlers, which both require mMaxZoom >
     * 1.
     */
    private void setupZoom(Camera.Parameters parameters) {
        if (parameters.isZoomSupported()) {
            mMaxZoom = parameters.getMaxZoom();
        } else {
            mMaxZoom = 1;
        }
    }

    /**
     * Completes a start deferred by startCamera; a surface that appears without a pending request,
     * or with no camera id, does not open the camera.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (mCurrentCameraId != -1 && mStartWhenReady) {
            mStartWhenReady = false;
            startCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
        // No-op
    }

    /**
     * The camera is released before the texture goes away, and returning true lets the TextureView
     * release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "onSurfaceTextureDestroyed");
        stopCamera();
        return true; // Let the system release it
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // No-op
    }

    /**
     * Returns true only when leaving video mode. That path drops any recorder and reopens the
     * camera so the image focus mode and recording hint apply.
     */
    public boolean initForCamera() {
        boolean changed;
        if (mCurrentCameraMode == CameraMode.image) {
            changed = false;
        } else {
            mCurrentCameraMode = CameraMode.image;
            releaseMediaRecorder();
            restartCamera();
            changed = true;
        }
        return changed;
    }

    /**
     * Prepares a recorder for the next clip. It switches to video mode, restarts the camera so the
     * video parameters apply, and unlocks the camera so MediaRecorder can use it, which requires
     * an open camera. The recorder gets the remaining time budget and a new numbered output path;
     * startVideo must then prepare and start it.
     */
    public boolean initForVideo() {
        releaseMediaRecorder();
        mCurrentCameraMode = CameraMode.video;
        restartCamera();
        sCamera.unlock();

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(sCamera);

        // Reaching the maximum duration finishes the clip as if it had been stopped, adding its
        // length to the total.
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    videoStopped();
                }
            }
        });
        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                // No-op
            }
        });

        // Clips are numbered by list size, so the first is rennora-0.mp4. getLastVideo always
        // names the clip being recorded.
        mVideoFilePaths.add("/sdcard/rennora-" + mVideoFilePaths.size() + ".mp4");

        // MediaRecorder needs the sources set before setProfile, which sets the output format and
        // encoders, and the output file set before the prepare call in startVideo.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setMaxDuration(MAX_VIDEO_LENGTH - mTotalVideoLength);
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
        Log.d(TAG, "Setting output file: " + getLastVideo());
        mMediaRecorder.setOutputFile(getLastVideo());
        return true;
    }

    /**
     * Starts only when a camera and a recorder exist and budget remains. A failed prepare is
     * logged, and recording does not start.
     */
    public void startVideo() {
        if (sCamera != null && mMediaRecorder != null && mTotalVideoLength < MAX_VIDEO_LENGTH) {
            Log.d(TAG, "Starting recording for video: " + getLastVideo());
            try {
                mMediaRecorder.prepare();
            } catch (IOException e) {
                logException(e);
                return;
            }
            mMediaRecorder.start();
        }
    }

    /**
     * Finishes the current clip and immediately configures a recorder for the next one, which adds
     * a new path to the list.
     */
    public void stopVideo() {
        if (sCamera != null && mMediaRecorder != null) {
            Log.d(TAG, "Stopped recording for video: " + getLastVideo());
            videoStopped();
            initForVideo();
        }
    }

    /**
     * Path of the most recently added clip; the list must hold at least one entry, which
     * initForVideo adds.
     */
    private String getLastVideo() {
        return mVideoFilePaths.get(mVideoFilePaths.size() - 1);
    }

    /**
     * Stops, resets and releases the recorder, then measures the finished file and adds its
     * duration to the total. For example, a total of 6500 ms is shown as 6.5 seconds.
     */
    private void videoStopped() {
        mMediaRecorder.stop();
        mMediaRecorder.reset();   // clear recorder configuration
        releaseMediaRecorder();
        mTotalVideoLength += getVideoDuration(new File(getLastVideo()));
        Toast.makeText(getContext(), String.format("Recorded total of %.1f seconds.", mTotalVideoLength/1000.0f), Toast.LENGTH_LONG).show();
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public boolean isFrontCameraSelected() {
        return mCurrentCameraId == mFrontCameraId;
    }

    /**
     * Frees the recorder and clears the field, so a later call does nothing.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Releases the recorder and the sound player when the view leaves the window; releasing the
     * camera is left to onSurfaceTextureDestroyed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseMediaRecorder();
        if (mSound != null) {
            mSound.release();
            mSound = null;
        }
    }

    /**
     * The gesture detector handles each event first. The scale detector gets the event only when
     * the gesture detector did not consume it, and its result is then returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mGestureDetector.onTouchEvent(event)) {
            return mScaleDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Accumulates pinch scale into mScaleFactor, clamped between 1.0 and MAX_SCALE_FACTOR. The
     * camera is called only when the resulting zoom index changes, so small movements do not
     * update the parameters.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mMaxZoom > 1) {
                int oldZoomLevel = getZoomForScaleFactor(mScaleFactor);
                mScaleFactor *= detector.getScaleFactor();

                // Don't let the object get too small or too large.
                mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, MAX_SCALE_FACTOR));
                int newZoomLevel = getZoomForScaleFactor(mScaleFactor);

                if (newZoomLevel != oldZoomLevel) {
                    zoomTo(newZoomLevel);
                }
            }
            return true;
        }
    }

    /**
     * A double tap toggles between no zoom and maximum zoom and resets mScaleFactor to match, so
     * later pinches continue from the new level; it reports unhandled when zoom is unsupported. A
     * single tap triggers a one-off autofocus whose result is ignored.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean handled = true;
            if (mMaxZoom > 1) {
                int currentZoomLevel = getZoomForScaleFactor(mScaleFactor);
                if (currentZoomLevel == mMaxZoom) {
                    mScaleFactor = 1.f;
                    zoomTo(1);
                } else {
                    mScaleFactor = MAX_SCALE_FACTOR;
                    zoomTo(mMaxZoom);
                }
            } else {
                handled = false;
            }
            return handled;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            if (sCamera != null) {
                try {
                    sCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean b, Camera camera) {
                            // No-op
                        }
                    });
                } catch (Exception e) {
                    logException(e);
                }
            }
            return true;
        }
    }

    /**
     * Maps the scale factor linearly onto zoom indexes 1 to mMaxZoom. With mMaxZoom 30, a factor
     * of 1.0 gives 0 / (1/30) + 1 = 1, and a factor of 2.0 gives about 30, which the clamp caps at
     * 30. Index 0 is never returned.
     */
    private int getZoomForScaleFactor(float scaleFactor) {
        float scaleRange = 1.f/mMaxZoom;
        return Math.max(1, Math.min(((int) ((scaleFactor - 1.0)/scaleRange) + 1), mMaxZoom));
    }

    /**
     * Reads, changes and writes back the live parameters; errors from the camera are logged rather
     * than thrown.
     */
    private void zoomTo(int zoomLevel) {
        Log.d(TAG, "Zooming to: " + zoomLevel);
        try {
            if (sCamera != null) {
                Camera.Parameters params = sCamera.getParameters();
                params.setZoom(zoomLevel);
                sCamera.setParameters(params);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Writes to logcat and passes the same throwable to the optional LogCallback.
     */
    private void logException(Throwable t) {
        Log.e(TAG, t.getMessage(), t);
        if (mLogCallback != null) {
            mLogCallback.logException(t);
        }
    }

    private void memoryLow() {
        if (mOnMemoryLow != null) {
            mOnMemoryLow.run();
        }
    }

    /**
     * Runs a bitmap operation. On OutOfMemoryError it notifies the memory-low listener, which can
     * free memory, and retries once. It returns false only when the retry also runs out of memory;
     * other exceptions pass through to the caller.
     */
    private boolean safeBitmapAction(Runnable r) {
        boolean result = true;
        try {
            r.run();
        } catch (OutOfMemoryError e) {
            memoryLow();
            try {
                r.run();
            } catch (OutOfMemoryError e2) {
                logException(e2);
                result = false;
            }
        }
        return result;
    }

    /**
     * Crops to the region after clamping it inside the bitmap. It shifts the region first and
     * shrinks it only when it is larger than the bitmap, logging a bounds exception for each
     * adjusted axis. Example: in a 1080x1440 bitmap, a region with top 420 and height 1080
     * overflows (1500 > 1440), so top becomes 1440 - 1080 = 360 and height stays 1080.
     */
    public Bitmap safeCrop(Bitmap b, Rect cropRegion) {
        int safeLeft = cropRegion.left, safeTop = cropRegion.top,
                safeWidth = cropRegion.width(), safeHeight = cropRegion.height();
        if (cropRegion.top + cropRegion.height() > b.getHeight()) {
            safeTop = Math.max(b.getHeight() - cropRegion.height(), 0);
            safeHeight = Math.min(b.getHeight(), cropRegion.height());
            logBitmapBoundsException(cropRegion.left, cropRegion.top, cropRegion.width(), cropRegion.height());
        } else if (cropRegion.top < 0) {
            safeTop = 0;
            safeHeight = Math.min(cropRegion.height(), b.getHeight());
            logBitmapBoundsException(cropRegion.left, cropRegion.top, cropRegion.width(), cropRegion.height());
        }

        if (cropRegion.left + cropRegion.width() > b.getWidth()) {
            safeLeft = Math.max(b.getWidth() - cropRegion.width(), 0);
            safeWidth = Math.min(b.getWidth(), cropRegion.width());
            logBitmapBoundsException(cropRegion.left, cropRegion.top, cropRegion.width(), cropRegion.height());
        } else if (cropRegion.left < 0) {
            safeLeft = 0;
            safeWidth = Math.min(cropRegion.width(), b.getWidth());
            logBitmapBoundsException(cropRegion.left, cropRegion.top, cropRegion.width(), cropRegion.height());
        }
        return Bitmap.createBitmap(b, safeLeft, safeTop, safeWidth, safeHeight, null, true);
    }

    public void logBitmapBoundsException(int left, int top, int width, int height) {
        logException(new BitmapBoundsException(new Rect(left, top, left + width, top + height).toString()));
    }

    /**
     * Reads the flash mode saved for a camera id from private preferences named after TAG, under a
     * key such as FLASH_PREFERENCE_0. Returns null when nothing was saved or there is no context.
     */
    private String getPreviousFlashMode(int cameraId) {
        String result = null;
        if (getContext() != null) {
            SharedPreferences prefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            String key = "FLASH_PREFERENCE_" + cameraId;
            result = prefs.getString(key, null);
        }
        return result;
    }

    /**
     * Saves the flash mode per camera id in the same preferences; apply writes it asynchronously.
     */
    private void setCurrentFlashMode(int cameraId, String flashMode) {
        if (getContext() != null) {
            SharedPreferences prefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            String key = "FLASH_PREFERENCE_" + cameraId;
            edit.putString(key, flashMode);
            edit.apply();
        }
    }

    /**
     * Measures a clip's length in milliseconds by preparing a MediaPlayer on the file's
     * descriptor, and returns -1 when opening or preparing throws IOException. The player and
     * stream are released in finally on every path.
     */
    private int getVideoDuration(File file) {
        int duration = -1;
        Log.d(TAG, "Getting duration for video: " + file.getPath());

        MediaPlayer mp = new MediaPlayer();
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(file);
            FileDescriptor fd = fs.getFD();
            mp.setDataSource(fd);
            mp.prepare();
            duration = mp.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "Error getting file length.", e);
        } finally {
            mp.release();
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return duration;
    }

    /**
     * Resets the clip list and the total, then deletes every .mp4 in the /sdcard directory whose
     * name starts with the clip prefix. If any deletion fails, the error goes to Crashlytics and
     * an alert asks the user to try again. If the directory listing returns null, nothing is
     * deleted or reported.
     */
    public void clearTempVideos() {
        Log.d(TAG, "Deleting temp videos.");
        mVideoFilePaths.clear();
        mTotalVideoLength = 0;
        File base = new File("//sdcard/");
        File[] toBeDeleted = base.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().startsWith("rennora") && file.getName().endsWith(".mp4");
            }
        });

        boolean ok = true;
        if (toBeDeleted != null) {
            for (File file : toBeDeleted) {
                if (!file.delete()) {
                    ok = false;
                }
            }
        }
        if (!ok) {
            Crashlytics.logException(new Exception("Error deleting file."));
            new RennoraAlertDialog.Builder(getContext())
                    .setMessage("There was a problem preparing to record video. Please try again.")
                    .setPositiveButton("OK", null)
                    .create().show();
        }
    }

    /**
     * Milliseconds recorded across all clips since the last clearTempVideos.
     */
    public int getTotalVideoLength() {
        return mTotalVideoLength;
    }
}
