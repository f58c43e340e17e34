/*
 * Uploads a bitmap to the dynamic-image endpoint and returns the hosted image URL. The constructor
 * writes the bitmap to a new temp file. execute streams that file through a progress-reporting
 * entity whose handler forwards progress, completion and failure to the base command. The JSON
 * response handler then deletes the temp file, signals completion or failure on that handler, and
 * calls the overridable onSuccess or onFailure.
 */
package com.rennora.rennora.commands;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.commands.networkutils.IncrementalUpdateHandler;
import com.rennora.rennora.commands.networkutils.RennoraFileEntity;
import com.rennora.rennora.utils.ImageUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDynamicImageCommand extends Command {

    private File mImageFile;

    public UploadDynamicImageCommand(Bitmap image) {


        // The file is written here, at construction, so the bitmap reaches disk even if execute is
        // never called.
        mImageFile = RennoraApplication.createTempImageFile();

        ImageUtil.saveBitmapToFile(image, mImageFile);
    }

    @Override
    public void execute() {
        // When createTempImageFile returned null, nothing is sent; the caller gets a JSON error
        // body, or null if building that body fails.
        if (mImageFile == null) {
            try {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error", "bad File");
                onFailure(null, errorObj.toString());
            } catch (JSONException e) {
                onFailure(null, null);
            }
            return;
        }

        // Bridges the entity's write progress, and the complete or failure messages sent below,
        // into the base command's progress and notification methods.
        final IncrementalUpdateHandler incrementalUpdateHandler = new IncrementalUpdateHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                UploadDynamicImageCommand.super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onFailure() {
                UploadDynamicImageCommand.super.notifyFailure();
            }

            @Override
            public void onComplete() {
                UploadDynamicImageCommand.super.notifyComplete();
            }
        };

        RennoraHttpClient.post(RennoraApplication.getContext(), "v2/uploadDynamicImage",
                new RennoraFileEntity(mImageFile, "application/json",
                        incrementalUpdateHandler), "application/json", new JsonHttpResponseHandler() {
                    public void onSuccess(JSONObject jsonObject) {
                        // The temp file is deleted on every response path, before parsing, so it
                        // is gone even when imageUrl is missing.
                        mImageFile.delete();
                        try {
                            String imageUrl = jsonObject.getString("imageUrl");
                            // Completion is signalled only after imageUrl is read, so a response
                            // without it reports failure instead.
                            incrementalUpdateHandler.sendCompleteMessage();
                            UploadDynamicImageCommand.this.onSuccess(imageUrl);
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                            incrementalUpdateHandler.sendFailureMessage();
                            UploadDynamicImageCommand.this.onFailure(e, null);
                        }
                    };

                    public void onFailure(Throwable throwable, JSONObject jsonObject) {
                        mImageFile.delete();
                        incrementalUpdateHandler.sendFailureMessage();
                        UploadDynamicImageCommand.this.onFailure(throwable, jsonObject.toString());
                    }

                    public void onFailure(Throwable throwable, String response) {
                        mImageFile.delete();
                        incrementalUpdateHandler.sendFailureMessage();
                        UploadDynamicImageCommand.this.onFailure(throwable, response);
                    };
                }
        );
    }

    public void onSuccess(String imageUrl) {
        // To be implemented by callers
    }

    public void onFailure(Throwable throwable, String response) {
        // To be implemented by callers
    }
}
