/*
 * Queues outgoing posts by writing them to the local database through DatabaseHelper rather than
 * making a request here, tagging each with the signed-in user's id and a caller-supplied temporary
 * post id. Photo posts first save the bitmap to a randomly named file in external storage and
 * store only its file name. cancelPost deletes a queued post by that temporary id, and
 * isFileInQueue asks the database whether an image is still pending.
 */
package com.rennora.rennora.commands;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.model.DatabaseHelper;
import com.rennora.rennora.model.Mention;
import com.rennora.rennora.utils.ImageUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class CommandQueuer {

    private static final String TAG = "CommandQueuer";

    public static void sendTextPost(String flyerId, String message, List<Mention> mentions, String tempPostId) {
        Log.d(TAG, "Text post queued: " + message);
        DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();

        // Requires a signed-in user at queue time.
        String userId = RennoraApplication.getCurrentUser().getId();
        databaseHelper.addTextPost(flyerId, userId, message, mentions, tempPostId);
    }

    public static void sendPhotoCommentPost(String flyerId, String postId, String message, List<Mention> mentions, String tempPostId) {
        Log.d(TAG, "comment post queued: " + message);
        DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();

        String userId = RennoraApplication.getCurrentUser().getId();
        databaseHelper.addPhotoCommentPost(flyerId, postId, userId, message, mentions, tempPostId);
    }

    public static void sendPhotoPost(String flyerId, String caption, Bitmap image, String tempPostId) {
        DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
        // A random UUID gives each image its own file name, so two photos queued at once do not
        // overwrite each other.
        String filename = UUID.randomUUID().toString();
        File imageFile = new File(Environment.getExternalStorageDirectory(), filename);
        ImageUtil.saveBitmapToFile(image, imageFile);

        String userId = RennoraApplication.getCurrentUser().getId();
        // Only the bare file name is stored, not the full path; the file itself sits in the
        // external storage root.
        databaseHelper.addPostImage(flyerId, userId, caption, filename, tempPostId);
    }

    public static void cancelPost(String tempPostId) {
        DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
        databaseHelper.deletePost(tempPostId);
    }

    public static boolean isFileInQueue(String imagePath) {
        DatabaseHelper databaseHelper = RennoraApplication.getDatabaseHelper();
        return databaseHelper.isPostImagePending(imagePath);
    }

}
