/*
 * One row of the parameters table of r1_mobile_connect.db, opened through R1PushDBHelper: a named
 * device parameter, its value and whether it changed since the server last took it. insertOrUpdate
 * writes the row by _id and then tells every registered OnChangeListener when the row is changed,
 * unless listeners are switched off. Listeners are held in one static list shared by all instances.
 */
package com.valdedex.emitter.dbmobileconnect;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class R1PushDBParameter {

  public final static String TABLE = "parameters";

  public static final class COLUMNS {
    public static final String ID = "_id";
    public static final String NAME = "parameter_name";
    public static final String VALUE = "parameter_value";
    public static final String CHANGED = "is_cahaged";
  }

  private static List<OnChangeListener> listeners;
  private static boolean listenersEnabled = true;

  private String parameterName;
  private String parameterValue;
  private boolean changed;

  public long _id = -1;

  public synchronized int insertOrUpdate(R1PushDBHelper mobileConnectDBHelper) {
    int result = 0;
    if (mobileConnectDBHelper != null) {
      ContentValues values = new ContentValues();

      values.put(COLUMNS.NAME, parameterName);
      values.put(COLUMNS.VALUE, parameterValue);
      values.put(COLUMNS.CHANGED, changed);

      if (_id == -1) {
        _id = mobileConnectDBHelper.getWritableDatabase().insert(TABLE, null, values);
        result = (_id == -1 ? 0 : 1);
      }
      else {
        result = mobileConnectDBHelper.getWritableDatabase().update(TABLE, values, COLUMNS.ID + "=?", new String[]{String.valueOf(_id)});
      }

      if (listeners != null && listenersEnabled && changed) {
        for (OnChangeListener changeListener : listeners) {
          changeListener.onParameterChanged(_id, parameterName, parameterValue);
        }
      }
    }

    return result;
  }

  /**
   * Returns the first matching row, or null when the helper is null, nothing matches, or the query
   * fails. A limit of 0 or less adds no limit.
   */
  public static synchronized R1PushDBParameter getMobileConnectDBParameter(R1PushDBHelper mobileConnectDBHelper, String selection, String[] selectionArgs, int limit) {
    if (mobileConnectDBHelper == null) {
      return null;
    }

    Cursor cursor = null;
    try {
      cursor = mobileConnectDBHelper.getWritableDatabase().query(TABLE, null, selection, selectionArgs, null, null, null, limit > 0 ? String.valueOf(limit) : null);
      if (cursor == null || !cursor.moveToFirst()) {
        return null;
      }

      R1PushDBParameter parameter = new R1PushDBParameter();
      parameter._id = cursor.getLong(cursor.getColumnIndex(COLUMNS.ID));
      parameter.parameterName = cursor.getString(cursor.getColumnIndex(COLUMNS.NAME));
      parameter.parameterValue = cursor.getString(cursor.getColumnIndex(COLUMNS.VALUE));
      parameter.changed = cursor.getInt(cursor.getColumnIndex(COLUMNS.CHANGED)) != 0;

      return parameter;
    } catch (Exception e) {
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public interface OnChangeListener {
    public void onParameterChanged(long id, String name, String value);
  }

  public static synchronized void addChangeListener(OnChangeListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<OnChangeListener>();
    }

    listeners.add(listener);
  }

  public static synchronized void disableListeners() {
    listenersEnabled = false;
  }

  public static synchronized void enableListeners() {
    listenersEnabled = true;
  }

  public String getParameterName() {
    return parameterName;
  }

  public void setParameterName(String parameterName) {
    this.parameterName = parameterName;
  }

  public String getParameterValue() {
    return parameterValue;
  }

  public void setParameterValue(String parameterValue) {
    this.parameterValue = parameterValue;
  }

  public boolean isChanged() {
    return changed;
  }

  public void setChanged(boolean changed) {
    this.changed = changed;
  }
}
