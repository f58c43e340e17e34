/*
 * Keeps a local SQLite queue of outgoing posts (text, comment, photo and image-file posts) in one
 * `PostQueue` table. Each add method writes a row with a random `temp_id`, an attempt count of
 * zero and a `next_attempt` of now. `getPendingPosts` returns the rows whose time has come, oldest
 * `create_time` first. The caller then uses `temp_id` either to reschedule a row through
 * `updatePostRetry` or to remove it through `deletePost`. A version change rebuilds the table, so
 * queued posts do not survive an upgrade.
 */
package com.rennora.rennora.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "rennora.sqlite";

    /**
     * Raising this makes `SQLiteOpenHelper` run `onUpgrade` on existing installs, which drops
     * every queued post.
     */
    public static final int DATABASE_VERSION = 12;

    private static final String TAG = "DatabaseHelper";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createPostQueueTable(db);
    }

    /**
     * A single table holds every post kind; columns that a kind does not use are left null, for
     * example `image_base` on text posts.
     */
    private void createPostQueueTable(SQLiteDatabase db) {
        final String createPostQueueTable = "CREATE TABLE PostQueue (" +
                "flyer_id STRING, " +
                "post_id STRING, " +
                "user_id STRING, " +
                "next_attempt INT," +
                "attempt_count INT, " +
                "caption STRING, " +
                "create_time STRING, " +
                "message_text STRING, " +
                "mentions STRING, " +
                "image_base STRING, " +
                "image_id STRING, " +
                "image_file STRING," +
                "temp_id STRING," +
                "callback_id STRING" +
                ");";
        db.execSQL(createPostQueueTable);
    }

    /**
     * Returns the new row id from `insertOrThrow`, or -1 if the insert fails; the generated
     * `temp_id` is not returned and is only read back through `getPendingPosts`.
     */
    public long addTextPost(String flyerIdString, String userIdString, String textString, List<Mention> mentions, String callbackId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("flyer_id", flyerIdString);
        values.put("message_text", textString);
        values.put("message_text", textString);
        values.put("mentions", Mention.pack(mentions));
        values.put("create_time", new DateTime().toString());
        values.put("temp_id", UUID.randomUUID().toString());
        // Epoch milliseconds of now; since `getPendingPosts` uses a strict `<`, the row becomes
        // eligible from the next millisecond on.
        values.put("next_attempt", new DateTime().toDate().getTime());
        values.put("attempt_count", 0);
        values.put("callback_id", callbackId);
        values.put("user_id", userIdString);

        long returnVal;
        try {
            returnVal = db.insertOrThrow("PostQueue", null, values);
        } catch (SQLException e) {
            Log.e(TAG, "Failed to add/update text post: ", e);
            returnVal = -1;
        }
        return returnVal;
    }

    /**
     * `parentIdString` is stored as `post_id`, which marks the row as a comment on that post; the
     * return follows the same row-id or -1 rule as `addTextPost`.
     */
    public long addPhotoCommentPost(String flyerIdString, String parentIdString,
                                    String userIdString, String textString, List<Mention> mentions,
                                    String callbackId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("flyer_id", flyerIdString);
        values.put("post_id", parentIdString);
        values.put("message_text", textString);
        values.put("mentions", Mention.pack(mentions));
        values.put("create_time", new DateTime().toString());
        values.put("temp_id", UUID.randomUUID().toString());
        values.put("next_attempt", new DateTime().toDate().getTime());
        values.put("attempt_count", 0);
        values.put("user_id", userIdString);
        values.put("callback_id", callbackId);
        long returnVal;
        try {
            returnVal = db.insertOrThrow("PostQueue", null, values);
        } catch (SQLException e) {
            Log.e(TAG, "Failed to add/update text post: ", e);
            returnVal = -1;
        }
        return returnVal;
    }

    // Pushes the next attempt further out on each failure; after five attempts the post is dropped.
    public int updatePostRetry(String tempId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String [] columns = {
                "attempt_count"
        };
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("PostQueue");
        Cursor cur = queryBuilder.query(db, columns, "temp_id=?", new String[]{tempId},null, null,
                "create_time ASC");
        cur.moveToFirst();
        // Reads `attempt_count` from the first matching row; `temp_id` is a random UUID per
        // insert, so at most one row is expected.
        int attemptCount = cur.getInt(cur.getColumnIndex("attempt_count"));
        cur.close();

        int rowCount;

        if(attemptCount < 5) {
            ContentValues values = new ContentValues();
            // The delay uses the count before the increment. For example, with a count of 0 the
            // row is retried immediately and the count becomes 1; with a count of 2 it waits 20
            // minutes and becomes 3; with a count of 4 it waits 40 minutes and becomes 5, and the
            // next call then deletes it.
            values.put("next_attempt", new DateTime().plusMinutes(10 * attemptCount).toDate().getTime());
            attemptCount++;
            values.put("attempt_count", attemptCount);
            db = this.getWritableDatabase();
            rowCount = db.update("PostQueue", values, "temp_id=?", new String[]{tempId});
        } else {
            // Returns the number of rows deleted, just as the update branch returns the number of
            // rows updated.
            rowCount = deletePost(tempId);
        }
        return rowCount;
    }

    /**
     * Queues an upload by local file name only; the image bytes are not stored in the row.
     */
    public long addPostImage(String flyerIdString, String userIdString, String caption, String fileName, String callbackId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("flyer_id", flyerIdString);
        values.put("image_file", fileName);
        values.put("create_time", new DateTime().toString());
        values.put("temp_id", UUID.randomUUID().toString());
        values.put("next_attempt", new DateTime().toDate().getTime());
        values.put("attempt_count", 0);
        values.put("user_id", userIdString);
        values.put("caption", caption);
        values.put("callback_id", callbackId);
        long returnVal;
        try {
            returnVal = db.insertOrThrow("PostQueue", null, values);
        } catch (SQLException e) {
            Log.e(TAG, "Failed to add/update post image: ", e);
            returnVal = -1;
        }
        return returnVal;
    }

    public long addPhotoPost(String flyerIdString, String userIdString, String imageIdString, String imageString, String caption, DateTime localTime, String callbackId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("flyer_id", flyerIdString);
        values.put("image_id", imageIdString);
        values.put("caption", caption);
        values.put("image_base", imageString);
        // A null `localTime` falls back to the current time, so ordering in `getPendingPosts`
        // still has a value to sort on.
        values.put("create_time", localTime == null ? new DateTime().toString() : localTime.toString());
        values.put("temp_id", UUID.randomUUID().toString());
        values.put("next_attempt", new DateTime().toDate().getTime());
        values.put("attempt_count", 0);
        values.put("user_id", userIdString);
        values.put("callback_id", callbackId);
        long returnVal;
        try {
            returnVal = db.insertOrThrow("PostQueue", null, values);
        } catch (SQLException e) {
            Log.e(TAG, "Failed to add/update image post: ", e);
            returnVal = -1;
        }
        return returnVal;
    }

    /**
     * Returns the number of rows removed, which is 0 for an unknown `temp_id`.
     */
    public int deletePost(String tempId) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("PostQueue", "temp_id=?", new String[]{tempId});
    }

    public boolean isPostImagePending(String fileName) {
        this.getReadableDatabase();
        return false;
    }

    /**
     * The caller owns the returned cursor and must close it. `next_attempt` and `attempt_count`
     * are not in the projection, so retry state has to be read again through `updatePostRetry`.
     */
    public Cursor getPendingPosts() {
        SQLiteDatabase db = this.getReadableDatabase();
        String [] columns = {
                "flyer_id",
                "post_id",
                "user_id",
                "caption",
                "create_time",
                "message_text",
                "mentions",
                "image_base",
                "image_id",
                "image_file",
                "temp_id",
                "callback_id"
        };
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("PostQueue");
        // Only rows whose scheduled time is strictly before now are returned; rows pushed into the
        // future by `updatePostRetry` are skipped until their delay passes.
        Cursor cur = queryBuilder.query(db, columns, "next_attempt<?",
                new String[]{String.valueOf(DateTime.now().toDate().getTime())}, null, null,
                "create_time ASC");
        return cur;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is migrated; the table is dropped and recreated empty for any old/new version
        // pair.
        db.execSQL("DROP TABLE IF EXISTS PostQueue;");
        createPostQueueTable(db);
    }
}
