/*
 * Copies the content behind a content URI into a local file on a background AsyncTask while a
 * progress dialog is shown, then runs a callback on the main thread only if the copy worked.
 * copyFromContentUriToFile shows the dialog, opens the input through the activity's
 * ContentResolver in doInBackground, deletes any existing file and hands both streams to
 * copyStream, which moves the bytes in fixed-size chunks and closes both streams. The Boolean
 * returned from the background step is what onPostExecute checks before running the action.
 */
package com.rennora.rennora.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {

    private final static String TAG = "IoUtil";
    /**
     * Size in bytes of each chunk read from the input and written to the file.
     */
    private static final int BUFFER_SIZE = 8192;

    public static void copyFromContentUriToFile(final Activity activity, final Uri uri,
                                                final File imageFile, final Action onCompleteAction) {

        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Retrieving image");
        dialog.show();

        AsyncTask<Void, Void, Boolean> retrievalTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Starts true and is set false only by the two catch blocks below.
                boolean copySucceeded = true;
                ContentResolver contentResolver = activity.getContentResolver();
                InputStream imageUriFileStream = null;

                try {
                    imageUriFileStream = contentResolver.openInputStream(uri);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Image content not found at provided URI.");
                    copySucceeded = false;
                }

                if (imageUriFileStream != null) {
                    try {
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }

                        OutputStream output = new FileOutputStream(imageFile);
                        copyStream(imageUriFileStream, output);

                    } catch (IOException e) {
                        Log.e(TAG, "Error copying from image URI file.", e);
                        copySucceeded = false;
                        try {
                            imageUriFileStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                return copySucceeded;
            }

            @Override
            protected void onPostExecute(Boolean copySucceeded) {
                try {
                    // Any exception from dismiss is dropped, so the callback check below still
                    // runs.
                    dialog.dismiss();
                } catch (Exception ignored){}
                // The action is optional; with null, nothing runs after a successful copy.
                if (copySucceeded && onCompleteAction != null) {
                    onCompleteAction.execute();
                }
            }
        };
        // Runs doInBackground off the main thread; onPostExecute then runs on the main thread with
        // its result.
        retrievalTask.execute(null, null);
    }

    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        try {
            byte[] buffer = new byte[BUFFER_SIZE];

            int bytesRead;
            // read returns -1 at end of stream, which ends the loop; a 20000-byte input is copied
            // as reads of 8192, 8192 and 3616 bytes.
            while ((bytesRead = input.read(buffer)) >= 0) {
                output.write(buffer, 0, bytesRead);
            }

        } finally {
            // Each close has its own try, so a failure closing the input still lets the output be
            // closed, and both run even when read or write throws.
            try {
                input.close();
            } catch (IOException ignored) {
            }
            try {
                output.close();
            } catch (IOException ignored) {
            }
        }
    }
}
