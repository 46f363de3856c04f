/*
 * Maps one queued emitter event onto a row of the events table in r1_emitter.db, opened through
 * EmitterDBHelper. Each instance carries the row's columns as public fields. insertOrUpdate and
 * delete write or remove that row, keyed by _id. The static getR1EmitterDBObjects runs a SELECT
 * through a custom cursor factory and turns each row back into an object with fillFromCursor. The
 * parameters map is stored as a Java-serialized blob; getBytes and getObject convert in each
 * direction.
 */
package com.valdedex.emitter.dbemitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class R1EmitterDbObject {
  /**
   * Hard cap on rows returned by one getR1EmitterDBObjects call; callers wanting more must query
   * again, for example after deleting sent rows.
   */
  public static final int LIMIT = 500;
  public static final String TABLE = "events";

  /**
   * The latitude column is named "lan"; COLUMNS.LAT points at it, so rename both together or
   * existing databases stop matching.
   */
  static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
  "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , " +
  "event_name VARCHAR NOT NULL , " +
  "transaction_id BLOB NOT NULL , " +
  "timestamp INTEGER NOT NULL , " +
  "tries INTEGER DEFAULT 0, " +
  "is_sent BOOL, " +
  "lon INTEGER, " +
  "lan INTEGER, " +
  "parameters BLOB)";

  public static final class COLUMNS {
    public static final String ID = "_id";
    public static final String EVENT_NAME = "event_name";
    public static final String TIMESTAMP = "timestamp";
    public static final String TRANSACTION_ID = "transaction_id";
    public static final String PARAMETERS = "parameters";
    public static final String LON = "lon";
    public static final String LAT = "lan";
    public static final String TRIES = "tries";
    public static final String IS_SENT = "is_sent";
  }

  /**
   * -1 means the row is not stored yet; insertOrUpdate relies on this to choose INSERT over
   * UPDATE.
   */
  public long _id = -1;
  public long timeStamp;
  /**
   * -1 is the default both coordinates carry when no location has been set.
   */
  public long lat = -1;
  public long lon = -1;
  public int tries;
  public boolean isSent;
  public String eventName;
  public byte[] transactionId;
  public HashMap<String, Object> parameters;

  /**
   * Returns 1 or 0 for an insert and the affected row count for an update. The first call stores
   * the new rowid in _id, so a second call on the same object updates that row instead of
   * inserting a duplicate. A null helper writes nothing and returns 0.
   */
  public synchronized int insertOrUpdate(EmitterDBHelper emitterDBHelper) {
    int result = 0;
    if (emitterDBHelper != null) {
      ContentValues values = new ContentValues();
      values.put(COLUMNS.EVENT_NAME, eventName);
      values.put(COLUMNS.TRANSACTION_ID, transactionId);
      // A null map becomes a null blob, and fillFromCursor turns that back into null parameters.
      values.put(COLUMNS.PARAMETERS, getBytes(parameters));
      values.put(COLUMNS.LAT, lat);
      values.put(COLUMNS.LON, lon);
      values.put(COLUMNS.TIMESTAMP, timeStamp);
      values.put(COLUMNS.TRIES, tries);
      // SQLite keeps the boolean as 1 or 0, which is why fillFromCursor compares the stored int
      // with 1.
      values.put(COLUMNS.IS_SENT, isSent);

      if (_id == -1) {
        _id = emitterDBHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so _id stays unsaved and the next call will
        // try to insert again.
        result = _id == -1 ? 0 : 1;
      }
      else {
        values.put(COLUMNS.ID, _id);
        result = emitterDBHelper.getWritableDatabase().update(TABLE, values, COLUMNS.ID + "=?", new String[]{String.valueOf(_id)});
      }

    }

    return result;
  }

  /**
   * Serializes the whole map with ObjectOutputStream. Every key and value must be Serializable, or
   * the write fails with an IOException, which is printed, and the method returns null. A null map
   * also returns null.
   */
  public static byte[] getBytes(HashMap<String, Object> parameters) {
    if (parameters != null) {
      ByteArrayOutputStream b = null;
      ObjectOutputStream o = null;

      try {
        b = new ByteArrayOutputStream();
        o = new ObjectOutputStream(b);
        o.writeObject(parameters);
        // Flushing before toByteArray is what moves the object stream's buffered bytes into the
        // byte array.
        o.flush();
        return b.toByteArray();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (b != null) {
          try {
            b.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        if (o != null) {
          try {
            o.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    return null;
  }

  /**
   * Reverses getBytes. Null input gives null, while unreadable bytes, a missing class or a
   * non-HashMap object give an empty map. Callers therefore cannot tell a corrupt blob from a
   * stored empty map.
   */
  public static HashMap<String, Object> getObject(byte[] data) {
    if (data == null) {
      return null;
    }
    ByteArrayInputStream b = null;
    ObjectInputStream o = null;

    try {
      b = new ByteArrayInputStream(data);
      o = new ObjectInputStream(b);
      Object readObject = o.readObject();
      if (readObject instanceof HashMap) {
        return (HashMap<String, Object>) readObject;
      }

    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } finally {
      if (b != null) {
        try {
          b.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (o != null) {
        try {
          o.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return new HashMap<String, Object>();

  }

  /**
   * Deletes by _id only. An object never inserted (_id == -1) or a null helper returns 0 without
   * touching the database.
   */
  public synchronized int delete(EmitterDBHelper emitterDBHelper) {
    int result = 0;

    if (emitterDBHelper != null && _id != -1) {
      result = emitterDBHelper.getWritableDatabase().delete(TABLE, COLUMNS.ID + "=?", new String[]{String.valueOf(_id)});
    }

    return result;

  }

  /**
   * Reads the cursor's current row and does not move it, so the caller must position the cursor
   * first. Passing an existing event refills it in place, and null makes a new one.
   */
  public static R1EmitterDbObject fillFromCursor(Cursor cursor, R1EmitterDbObject event) {
    if (cursor == null) {
      return event;
    }

    if (event == null) {
      event = new R1EmitterDbObject();
    }

    event._id = cursor.getLong(cursor.getColumnIndex(COLUMNS.ID));
    event.timeStamp = cursor.getLong(cursor.getColumnIndex(COLUMNS.TIMESTAMP));
    event.eventName = cursor.getString(cursor.getColumnIndex(COLUMNS.EVENT_NAME));
    event.parameters = getObject(cursor.getBlob(cursor.getColumnIndex(COLUMNS.PARAMETERS)));
    event.transactionId = cursor.getBlob(cursor.getColumnIndex(COLUMNS.TRANSACTION_ID));
    event.lat = cursor.getLong(cursor.getColumnIndex(COLUMNS.LAT));
    event.lon = cursor.getLong(cursor.getColumnIndex(COLUMNS.LON));
    event.tries = cursor.getInt(cursor.getColumnIndex(COLUMNS.TRIES));
    event.isSent = cursor.getInt(cursor.getColumnIndex(COLUMNS.IS_SENT)) == 1;

    return event;
  }

  /**
   * selection is pasted raw after WHERE, so values belong in selectionArgs bound to "?"
   * placeholders, for example selection "is_sent=?" with args {"0"}. The method returns an empty
   * array for a null helper and null on any query failure.
   */
  public static R1EmitterDbObject[] getR1EmitterDBObjects(EmitterDBHelper emitterDBHelper, String selection, String[] selectionArgs) {

    if (emitterDBHelper == null) {
      return new R1EmitterDbObject[0];
    }

    StringBuilder query = new StringBuilder("SELECT * FROM ").append(TABLE);
    if (selection != null) {
      query.append(" WHERE ").append(selection);
    }

    // The LIMIT is always appended, so at most 500 rows come back even without a selection.
    query.append(" LIMIT ").append(LIMIT);

    R1EmitterDbCursor cursor;
    try {
      // The cast holds because the factory passed here builds every cursor as an
      // R1EmitterDbCursor.
      cursor = (R1EmitterDbCursor) emitterDBHelper.getWritableDatabase().rawQueryWithFactory(new R1EmitterDbCursor.R1EmitterDbCursorFactory(), query.toString(), selectionArgs, null);

      if (cursor == null) {
        return null;
      }

      // The array is sized from getCount before iterating, so each row fills exactly one slot in
      // order.
      R1EmitterDbObject[] dbObjects = new R1EmitterDbObject[cursor.getCount()];

      int currentIndex = 0;

      while (cursor.moveToNext()) {
        dbObjects[currentIndex++] = fillFromCursor(cursor, null);
      }
      cursor.close();
      return dbObjects;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * SQLiteCursor subclass whose helpers read a column of the current row by name, each through
   * the getter of its column's type.
   */
  public static class R1EmitterDbCursor extends SQLiteCursor {
    public R1EmitterDbCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
      super(db, driver, editTable, query);
    }

    public long getColId() {
      return getLong(getColumnIndex(COLUMNS.ID));
    }

    public String getColEventName() {
      return getString(getColumnIndex(COLUMNS.EVENT_NAME));
    }

    public long getColTimeStamp() {
      return getLong(getColumnIndex(COLUMNS.TIMESTAMP));
    }

    public long getColIsSent() {
      return getLong(getColumnIndex(COLUMNS.IS_SENT));
    }

    public long getColLon() {
      return getLong(getColumnIndex(COLUMNS.LON));
    }

    public long getColLat() {
      return getLong(getColumnIndex(COLUMNS.LAT));
    }

    public byte[] getColParameters() {
      return getBlob(getColumnIndex(COLUMNS.PARAMETERS));
    }

    public long getColTransactionId() {
      return getLong(getColumnIndex(COLUMNS.TRANSACTION_ID));
    }

    public long getColTries() {
      return getLong(getColumnIndex(COLUMNS.TRIES));
    }

    /**
     * Passed to rawQueryWithFactory so that queries yield R1EmitterDbCursor instances.
     */
    public static class R1EmitterDbCursorFactory implements SQLiteDatabase.CursorFactory {

      @Override
      public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        return new R1EmitterDbCursor(db, driver, editTable, query);
      }
    }
  }
}
