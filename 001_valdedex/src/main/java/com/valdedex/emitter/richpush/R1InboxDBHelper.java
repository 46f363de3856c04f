package com.valdedex.emitter.richpush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the inbox messages in r1_inbox.db, one row per task id.
 */
public class R1InboxDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "r1_inbox.db";
    private static final int DB_VER = 1;
    private static final String TABLE = "inbox";

    private static R1InboxDBHelper inboxDBHelper;

    private R1InboxDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    public static synchronized R1InboxDBHelper getDBHelper(Context context) {
        if (inboxDBHelper == null && context != null) {
            inboxDBHelper = new R1InboxDBHelper(context.getApplicationContext());
        }
        return inboxDBHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (task_id VARCHAR PRIMARY KEY NOT NULL , date_time LONG , title VARCHAR , alert VARCHAR , show_in_inbox BOOL , url VARCHAR , status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * @return the stored message of the task, or null if there is none
     */
    public static synchronized R1InboxMessage getR1InboxDBMessage(R1InboxDBHelper dbHelper, String taskId) {
        if (dbHelper == null || taskId == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(TABLE, null, "task_id=?", new String[]{taskId}, null, null, null);
            if (!cursor.moveToFirst()) {
                return null;
            }
            R1InboxMessage message = new R1InboxMessage(taskId);
            message.setDateTime(cursor.getLong(cursor.getColumnIndex("date_time")));
            message.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            message.setAlert(cursor.getString(cursor.getColumnIndex("alert")));
            message.setShowInInbox(cursor.getInt(cursor.getColumnIndex("show_in_inbox")) != 0);
            message.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            message.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            return message;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores the message, replacing the stored one of the same task.
     */
    public static synchronized void putR1InboxDBMessage(R1InboxDBHelper dbHelper, R1InboxMessage message) {
        ContentValues values = new ContentValues();
        values.put("task_id", message.getId());
        values.put("date_time", message.getDateTime());
        values.put("title", message.getTitle());
        values.put("alert", message.getAlert());
        values.put("show_in_inbox", message.isShowInInbox());
        values.put("url", message.getUrl());
        values.put("status", message.getStatus());
        dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
