/*
 * Uploads an image file for an object type, first creating a server image record when no base and
 * id were supplied. execute either runs a CreateImageCommand and continues in onImageCreated with
 * the returned base and id, or calls onImageCreated directly with the constructor's values.
 * onImageCreated builds a query from the id, the object type, a UTC timestamp and a fixed request
 * type. It streams the file with progress forwarded to the base command, and on success pre-caches
 * the bitmap before calling onSuccess.
 */
package com.rennora.rennora.commands;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.commands.networkutils.IncrementalUpdateHandler;
import com.rennora.rennora.commands.networkutils.RennoraFileEntity;
import com.rennora.rennora.utils.ImageUtil;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UploadImageCommand extends Command {

    private static final String TAG = "UploadImageCommand";

    private File mImageFile;
    private String mObjectType;

    private String mImageId;
    private String mImageBase;
    private Bitmap mBitmap;

    /**
     * The name is resolved against external storage. This form leaves base, id and bitmap null, so
     * execute always creates a new image record first.
     */
    public UploadImageCommand(String objectType, String file) {
        mImageFile = new File(Environment.getExternalStorageDirectory(), file);
        mObjectType = objectType;
    }

    /**
     * The bitmap is written to the given file at construction time, before execute runs.
     */
    public UploadImageCommand(Bitmap image, String objectType, String imageBase, String imageId, File file) {
        mImageBase = imageBase;
        mImageId = imageId;

        Log.d(TAG, "imageId: " + mImageId);

        try {
            mImageFile = file;
        }
        catch (Exception ex) {
        }

        mBitmap = image;
        ImageUtil.saveBitmapToFile(image, mImageFile);

        mObjectType = objectType;

    }

    @Override
    public void execute() {
        if (mImageFile == null) {
            onFailure(null, "bad file");
            return;
        }

        // Creation is skipped when either value is set, so a base with a null id uploads with
        // imageId=null in the query, because %s formats null as "null".
        if (mImageBase == null && mImageId == null) {
            new CreateImageCommand(mObjectType) {

                @Override
                public void onSuccess(String base, String id) {
                    UploadImageCommand.this.onImageCreated(base, id);
                }

                @Override
                public void onFailure(Throwable throwable, String response){
                    UploadImageCommand.this.onFailure(throwable, response);
                }

            }.execute();
        } else {
            onImageCreated(mImageBase, mImageId);
        }
	}

    public void onImageCreated(final String imageBase, final String imageId) {
        String requestType = "filteredImage";
        // Values are inserted without URL encoding; the timestamp is the ISO-8601 UTC text from
        // Joda's DateTime.toString().
        String url = String.format("v2/uploadImage?imageId=%s&objectType=%s&timestamp=%s&requestType=%s",
            imageId, mObjectType, new DateTime().withZone(DateTimeZone.UTC).toString(), requestType);

        // Forwards upload progress and completion to this command
        final IncrementalUpdateHandler incrementalUpdateHandler = new IncrementalUpdateHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                UploadImageCommand.super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onFailure() {
                UploadImageCommand.super.notifyFailure();
            }

            @Override
            public void onComplete() {
                UploadImageCommand.super.notifyComplete();
            }
        };

        RennoraHttpClient.post(
            RennoraApplication.getContext(), url, new RennoraFileEntity(mImageFile, "application/json",
                    incrementalUpdateHandler), "application/json",
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    // Pre-caching uses the constructor's base and bitmap rather than the imageBase
                    // parameter, so it runs only when a base was passed in; a newly created image
                    // is not pre-cached.
                    if (!TextUtils.isEmpty(mImageBase)) {
                        ImageUtil.preCacheUserImages(mImageBase, mBitmap, null);
                    }
                    incrementalUpdateHandler.sendCompleteMessage();
                    UploadImageCommand.this.onSuccess(imageBase, imageId);
                }

                @Override
                public void onFailure(Throwable throwable, String response) {
                    incrementalUpdateHandler.sendFailureMessage();
                    UploadImageCommand.this.onFailure(throwable, response);
                }
            }
        );
    }

    public void onSuccess(String imageBase, String imageId) {
        // To be implemented by callers
    }

    public void onFailure(Throwable throwable, String response) {
        // To be implemented by callers
    }

}
