/*
 * Represents one row of the sid table and writes it through an R1EngageDbHelper. An item whose _id
 * is -1 has no row yet. insertOrUpdate inserts it and keeps the new row id, and from then on the
 * same call updates that row and delete removes it. fillFromCursor builds or refills an item from
 * a cursor row.
 */
package com.valdedex.engage.publisher.storage;

import android.content.ContentValues;
import android.database.Cursor;

public final class R1SidItem {
    private String sid;
    private long _id = -1;
    public static final String TABLE = "r1_cid_item";
    public static final class  COLUMNS {
        /**
         * The sid goes in a column named "event_name". R1EngageDbHelper queries and deletes
         * through these constants, so both classes follow any rename made here.
         */
        public static final String SID = "event_name";
        public static final String ID = "_id";
    }
    static final String CREATE_TABLE=
            "CREATE TABLE IF NOT EXISTS " + TABLE +
                    " (" + COLUMNS.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE "
                    + ", " + COLUMNS.SID + " VARCHAR NOT NULL)";

    public synchronized int insertOrUpdate(R1EngageDbHelper r1EngageDbHelper) {
        int res=0;
        if(r1EngageDbHelper!=null){
            final ContentValues values = new ContentValues();
            values.put(COLUMNS.SID, sid);
            // insert returns -1 when it fails, in which case _id stays -1 and res stays 0. A
            // successful insert yields 1, while the update branch returns the number of changed
            // rows.
            if (_id==-1) {
                if (r1EngageDbHelper.getWritableDatabase() != null) {
                    _id = r1EngageDbHelper.getWritableDatabase().insert(TABLE, null, values);
                }
                if (_id != -1) {
                    res=1;
                }
            }else{
                values.put(COLUMNS.ID, _id);
                if (r1EngageDbHelper.getWritableDatabase() != null) {
                    res = r1EngageDbHelper.getWritableDatabase().update(TABLE, values, COLUMNS.ID + "=?", new String[]{String.valueOf(_id)});
                }
            }
        }
        return res;
    }

    public synchronized int delete(R1EngageDbHelper r1EngageDbHelper) {
        int res=0;
        if(r1EngageDbHelper!=null){
            // An item that was never stored returns 0 without touching the database.
            if(_id==-1){
                return res;
            }
            if (r1EngageDbHelper.getWritableDatabase() != null) {
                res = r1EngageDbHelper.getWritableDatabase().delete(TABLE, COLUMNS.ID+"=?", new String[]{String.valueOf(_id)});
            }
        }
        return res;
    }

    public static R1SidItem fillFromCursor(final Cursor c, R1SidItem sidItem) {
        if (c != null) {
            if (sidItem == null) {
                sidItem = new R1SidItem();
            }
            // This reads the cursor's current row without moving the cursor, so the caller must
            // position it first. A null cursor returns the given item unchanged, which may be
            // null.
            sidItem._id = c.getLong(c.getColumnIndex(COLUMNS.ID));
            sidItem.setSid(c.getString(c.getColumnIndex(COLUMNS.SID)));
        }
        return sidItem;
    }

    public String getSid() {
        return sid;
    }
    public void setSid(String sid) {
        this.sid = sid;
    }
    public long getId() {
        return _id;
    }
    public void setId(long id) {
        this._id = id;
    }
}
