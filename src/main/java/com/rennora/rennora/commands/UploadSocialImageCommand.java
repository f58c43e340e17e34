/*
 * Uploads a bitmap as a social image for a given image base and returns its URL. The constructor
 * saves the bitmap to a new temp file. execute streams that file with progress forwarded to the
 * base command. The response handler signals completion or failure, deletes the temp file, and
 * parses imageUrl from the raw response text before calling the overridable hooks.
 */
package com.rennora.rennora.commands;

import android.graphics.Bitmap;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.commands.networkutils.IncrementalUpdateHandler;
import com.rennora.rennora.commands.networkutils.RennoraFileEntity;
import com.rennora.rennora.utils.ImageUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadSocialImageCommand extends Command {

	private File mImageFile;
	private String mImageBase;

	public UploadSocialImageCommand(Bitmap image, String imageBase) {
		mImageBase = imageBase;
        mImageFile = RennoraApplication.createTempImageFile();
		ImageUtil.saveBitmapToFile(image, mImageFile);
	}

    @Override
    public void execute() {
		// imageBase is placed into the query without encoding.
		String url = String.format("/v2/uploadSocialImage?imageBase=%s&isImage=true", mImageBase);

        final IncrementalUpdateHandler incrementalUpdateHandler = new IncrementalUpdateHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                UploadSocialImageCommand.super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onFailure() {
                UploadSocialImageCommand.super.notifyFailure();
            }

            @Override
            public void onComplete() {
                UploadSocialImageCommand.super.notifyComplete();
            }
        };

		RennoraHttpClient.post(RennoraApplication.getContext(), url,
                new RennoraFileEntity(mImageFile, "application/json", incrementalUpdateHandler),
                "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    // Completion is signalled before the body is parsed, so when imageUrl is
                    // missing the progress handler gets a complete message and then a failure
                    // message.
                    incrementalUpdateHandler.sendCompleteMessage();
                    mImageFile.delete();
                    try {
                        JSONObject json = new JSONObject(response);
                        UploadSocialImageCommand.this.onSuccess(json.getString("imageUrl"));
                    } catch (JSONException e) {
                        // This unqualified call resolves to the handler's own onFailure, so a
                        // parse error also sends a failure message, deletes the file again and
                        // reaches the command's onFailure with the raw response.
                        onFailure(e, response);
                        e.printStackTrace();
                    };
                }

                @Override
                public void onFailure(Throwable throwable, String response) {
                    incrementalUpdateHandler.sendFailureMessage();
                    mImageFile.delete();
                    UploadSocialImageCommand.this.onFailure(throwable, response);
                }
            });
	}

    public void onSuccess(String url) {
        // To be implemented by callers
    }

    public void onFailure(Throwable throwable, String response) {
        // To be implemented by callers
    }

}
