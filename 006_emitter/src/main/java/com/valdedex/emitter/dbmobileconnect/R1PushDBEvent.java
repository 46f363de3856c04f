/*
 * Stores push-related name/value events in the events table of r1_mobile_connect.db, opened
 * through R1PushDBHelper. Each row has a lifecycle state (READY, SENDING, SENT). insertOrUpdate
 * writes a row by _id and then tells every registered OnChangeListener when the event is READY.
 * The static queries build SQL from a caller-given WHERE fragment and map rows back through
 * fillFromCursor, either as a map keyed by event name or as a single event. Listeners are held in
 * one static list shared by all instances.
 */
package com.valdedex.emitter.dbmobileconnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class R1PushDBEvent {

  public static final int LIMIT = 50;
  /**
   * The same table name as the emitter's queue, but it lives in a different database file, so the
   * two never collide.
   */
  public final static String TABLE = "events";
  public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
  "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , " +
  "event_name VARCHAR NOT NULL , " +
  "event_value VARCHAR , " +
  "event_local_id VARCHAR , " +
  "event_time LONG , " +
  "event_state INTEGER)";

  /**
   * Values stored in event_state; a new object starts at READY (0) because int fields default to
   * 0.
   */
  public static final class State {
    public static final int READY = 0;
    public static final int SENDING = 1;
    public static final int SENT = 2;
  }

  public static final class COLUMNS {
    public static final String ID = "_id";
    public static final String KEY = "event_name";
    public static final String VALUE = "event_value";
    public static final String STATE = "event_state";
    public static final String TIME = "event_time";
    public static final String LOCAL_ID = "event_local_id";
  }

  private static List<OnChangeListener> listeners;

  private int state;
  private long eventTime;
  private String eventName;
  private String eventValue;

  private String localId;

  /**
   * -1 marks an object not yet stored; insertOrUpdate inserts while it is -1 and updates
   * afterwards.
   */
  public long _id = -1;

  public void setEventTime(long eventTime) {
    this.eventTime = eventTime;
  }

  public long getEventTime() {
    return eventTime;
  }

  /**
   * Despite the name, this sets localId, not the row key _id.
   */
  public void setId(String localId) {
    this.localId = localId;
  }

  public String getLocalId() {
    return localId;
  }

  /**
   * Returns 1 or 0 for an insert and the updated row count for an update. After the write,
   * listeners are notified only when state is READY. They receive the current _id, which is still
   * -1 if the insert failed.
   */
  public synchronized int insertOrUpdate(R1PushDBHelper mobileConnectDBHelper) {
    int result = 0;
    if (mobileConnectDBHelper != null) {
      ContentValues values = new ContentValues();

      values.put(COLUMNS.KEY, eventName);
      values.put(COLUMNS.VALUE, eventValue);
      values.put(COLUMNS.STATE, state);
      values.put(COLUMNS.TIME, eventTime);
      values.put(COLUMNS.LOCAL_ID, localId);

      if (_id == -1) {
        _id = mobileConnectDBHelper.getWritableDatabase().insert(TABLE, null, values);
        result = (_id == -1 ? 0 : 1);
      }
      else {
        result = mobileConnectDBHelper.getWritableDatabase().update(TABLE, values, COLUMNS.ID + "=?", new String[]{String.valueOf(_id)});
      }

      if (listeners != null && state == State.READY) {
        for (OnChangeListener changeListener : listeners) {
          changeListener.onEventChanged(_id, eventName, eventValue);
        }
      }
    }

    return result;
  }

  public synchronized int delete(R1PushDBHelper mobileConnectDBHelper) {
    int result = 0;

    if (mobileConnectDBHelper != null && _id != -1) {
      result = mobileConnectDBHelper.getWritableDatabase().delete(TABLE, COLUMNS.ID + "=?", new String[]{String.valueOf(_id)});
    }

    return result;

  }

  /**
   * Reads the current row without moving the cursor, filling the given event or a new one when
   * null.
   */
  public static R1PushDBEvent fillFromCursor(Cursor cursor, R1PushDBEvent event) {
    if (cursor == null) {
      return event;
    }

    if (event == null) {
      event = new R1PushDBEvent();
    }

    event._id = cursor.getLong(cursor.getColumnIndex(COLUMNS.ID));
    event.eventName = cursor.getString(cursor.getColumnIndex(COLUMNS.KEY));
    event.eventValue = cursor.getString(cursor.getColumnIndex(COLUMNS.VALUE));
    event.state = cursor.getInt(cursor.getColumnIndex(COLUMNS.STATE));
    event.eventTime = cursor.getLong(cursor.getColumnIndex(COLUMNS.TIME));
    event.localId = cursor.getString(cursor.getColumnIndex(COLUMNS.LOCAL_ID));

    return event;
  }

  /**
   * Rows are keyed by event name. When several rows share a name, the later row read replaces the
   * earlier one; for example rows (1,"a") and (2,"a") give one entry holding row 2. A limit of 0
   * or less adds no LIMIT clause. The result is an empty map for a null helper and null on any
   * failure.
   */
  public static synchronized Map<String, R1PushDBEvent> getMobileConnectDBEvents(R1PushDBHelper mobileConnectDBHelper, String selection, String[] selectionArgs, int limit) {
    if (mobileConnectDBHelper == null) {
      return Collections.emptyMap();
    }

    StringBuilder query = new StringBuilder("SELECT * FROM ").append(TABLE);
    if (selection != null) {
      query.append(" WHERE ").append(selection);
    }

    if (limit > 0) {
      query.append(" LIMIT ").append(limit);
    }

    MobileConnectDbCursor cursor = null;
    try {
      cursor = (MobileConnectDbCursor) mobileConnectDBHelper.getWritableDatabase().rawQueryWithFactory(new MobileConnectDbCursor.MobileConnectDbCursorFactory(), query.toString(), selectionArgs, null);
      if (cursor == null) {
        return null;
      }

      R1PushDBEvent event;
      Map<String, R1PushDBEvent> result = new HashMap<String, R1PushDBEvent>(cursor.getCount());

      while (cursor.moveToNext()) {
        event = fillFromCursor(cursor, null);
        // Rows with a null event_name are skipped because they cannot act as map keys here.
        if (event != null && event.eventName != null) {
          result.put(event.eventName, event);
        }
      }

      return result;
    } catch (Exception e) {
      return null;
    } finally {
      // The cursor is closed in finally, so every return path releases it, including the early
      // return when it is null-checked.
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns the first matching row, or null when the helper is null, nothing matches, or the query
   * fails. The limit works as in getMobileConnectDBEvents.
   */
  public static synchronized R1PushDBEvent getMobileConnectDBEvent(R1PushDBHelper mobileConnectDBHelper, String selection, String[] selectionArgs, int limit) {
    if (mobileConnectDBHelper == null) {
      return null;
    }

    StringBuilder query = new StringBuilder("SELECT * FROM ").append(TABLE);
    if (selection != null) {
      query.append(" WHERE ").append(selection);
    }

    if (limit > 0) {
      query.append(" LIMIT ").append(limit);
    }

    MobileConnectDbCursor cursor = null;
    try {
      cursor = (MobileConnectDbCursor) mobileConnectDBHelper.getWritableDatabase().rawQueryWithFactory(new MobileConnectDbCursor.MobileConnectDbCursorFactory(), query.toString(), selectionArgs, null);
      if (cursor == null || cursor.getCount() <= 0) {
        return null;
      }

      R1PushDBEvent event = new R1PushDBEvent();

      if (cursor.moveToNext()) {
        event = fillFromCursor(cursor, event);
      }

      return event;
    } catch (Exception e) {
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Called from insertOrUpdate with the event's row id, name and value.
   */
  public interface OnChangeListener {
    public void onEventChanged(long id, String name, String value);
  }

  /**
   * Lazily creates the shared list. Registering the same listener twice makes it be called twice
   * per change.
   */
  public static synchronized void addChangeListener(OnChangeListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<OnChangeListener>();
    }

    listeners.add(listener);
  }

  /**
   * ArrayList.remove drops only the first matching registration.
   */
  public static synchronized void removeChangeListener(OnChangeListener listener) {
    if (listeners == null) {
      return;
    }

    listeners.remove(listener);
  }

  public synchronized int getState() {
    return state;
  }

  public synchronized void setState(int state) {
    this.state = state;
  }

  public String geteventValue() {
    return eventValue;
  }

  public void setEventValue(String eventValue) {
    this.eventValue = eventValue;
  }

  public String getEventName() {
    return eventName;
  }

  public void setEventName(String eventName) {
    this.eventName = eventName;
  }

  /**
   * SQLiteCursor subclass created through its factory so that the queries here can cast
   * rawQueryWithFactory results to it.
   */
  public static class MobileConnectDbCursor extends SQLiteCursor {
    public MobileConnectDbCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
      super(db, driver, editTable, query);
    }

    public static class MobileConnectDbCursorFactory implements SQLiteDatabase.CursorFactory {

      @Override
      public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        return new MobileConnectDbCursor(db, driver, editTable, query);
      }
    }
  }
}
