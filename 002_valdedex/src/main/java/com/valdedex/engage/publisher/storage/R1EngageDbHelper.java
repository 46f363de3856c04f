/*
 * Keeps ad identifiers (sids) in one SQLite table and offers bulk reads and deletes over it.
 * getR1EngageDbHelper hands out one shared helper built on the application context. The table
 * comes from R1SidItem.CREATE_TABLE, which onCreate runs when the database file is first created.
 * selectSidsMap loads every row into a sid-to-row-id map, selectSidsMapExclude filters that map,
 * and the delete methods remove rows by id, by sid, or all at once.
 */
package com.valdedex.engage.publisher.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class R1EngageDbHelper extends SQLiteOpenHelper {
    final static String DB_NAME = "r1_engage_sdk.db";
    private static R1EngageDbHelper r1EngageDbHelper = null;
    private static final int DB_VER = 1;

    /**
     * This constructor uses the fixed file name, version 1 and the default cursor factory, and it
     * is the one the shared accessor calls.
     */
    public R1EngageDbHelper(final Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    public R1EngageDbHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public R1EngageDbHelper(
            Context context
            , String name
            , SQLiteDatabase.CursorFactory factory
            , int version
            , DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        if (db != null) {
            try {
                // A failed create is swallowed here, which leaves the database without the table.
                db.execSQL(R1SidItem.CREATE_TABLE);
            } catch (final SQLException e) {
            }
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /**
     * On a first call with a null context this returns null. Otherwise it builds the helper once
     * from the application context, so the shared instance holds no reference to the caller's
     * activity.
     */
    public synchronized static R1EngageDbHelper getR1EngageDbHelper(Context context) {
        if (r1EngageDbHelper == null && context != null) {
            r1EngageDbHelper = new R1EngageDbHelper(context.getApplicationContext());
        }

        return r1EngageDbHelper;
    }

    public HashMap<String, Long> selectSidsMap() {
        Cursor cursor = null;
        HashMap<String, Long> sidsMap = new HashMap<String, Long>();
        try {
            if(getReadableDatabase()!=null) {
                cursor = getReadableDatabase().query(R1SidItem.TABLE, null, null, null, null, null, null);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String sid = cursor.getString(cursor.getColumnIndex(R1SidItem.COLUMNS.SID));
                    final long id = cursor.getLong(cursor.getColumnIndex(R1SidItem.COLUMNS.ID));
                    if (!TextUtils.isEmpty(sid)) {
                        // Rows with an empty sid are skipped. When two rows share a sid, the row
                        // read later overwrites the earlier entry, so only one row id per sid is
                        // kept.
                        sidsMap.put(sid, id);
                    }
                }
            }
        }
        catch (final Exception ex){
            // On any error the map built so far is returned, possibly empty, instead of the
            // exception.
            ex.printStackTrace();
        }
        finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return sidsMap;
    }

    public void deleteSidsByIds(Collection<Long> values){
        if (values == null){
            return;
        }
        try {
            // Each id is deleted in its own statement. An exception ends the loop, so ids after
            // the failing one stay in the table.
            for (long id : values) {
                if(getWritableDatabase()!=null) {
                    getWritableDatabase().delete(R1SidItem.TABLE, R1SidItem.COLUMNS.ID + "=?", new String[]{String.valueOf(id)});
                }
            }
        }
        catch (final Exception ex){
            ex.printStackTrace();
        }
    }

    public void deleteSidsBySids(Collection<String> values){
        if (values == null){
            return;
        }
        try {
            for (String value : values) {
                if(getWritableDatabase()!=null) {
                    getWritableDatabase().delete(R1SidItem.TABLE, R1SidItem.COLUMNS.SID + "=?", new String[]{value});
                }
            }
        }
        catch (final Exception ex){
            ex.printStackTrace();
        }
    }

    public HashMap<String, Long> selectSidsMapExclude(List<String> pending){
        HashMap<String, Long> sidsMapAll = selectSidsMap();
        if (pending != null)
        {
            // Example: rows (1, "a") and (2, "b") with pending ["b"] give {"a"=1}. Pending names
            // that have no row are ignored.
            for (String key : pending) {
                sidsMapAll.remove(key);
            }
        }
        return sidsMapAll;
    }

    public void deleteAllSids() {
        if(getWritableDatabase()!=null) {
            getWritableDatabase().delete(R1SidItem.TABLE, null, null);
        }
    }
}
