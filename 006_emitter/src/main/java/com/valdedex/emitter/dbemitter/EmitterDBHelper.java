/*
 * Opens the single SQLite file that holds queued emitter events. It creates the events table from
 * R1EmitterDbObject's schema on first creation, and callers share one process-wide instance.
 */
package com.valdedex.emitter.dbemitter;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EmitterDBHelper extends SQLiteOpenHelper {
  static final String DB_NAME = "r1_emitter.db";
  private final static int DB_VER = 1;

  private static EmitterDBHelper emitterDBHelper;

  private EmitterDBHelper(Context context) {
    super(context, DB_NAME, null, DB_VER);
  }

  /**
   * Lazily builds the singleton from the application context so that no Activity is retained. A
   * null context before the first successful call returns null, and later calls ignore their
   * context argument.
   */
  public static synchronized EmitterDBHelper getEmitterDBHelper(Context context) {
    if (emitterDBHelper == null && context != null) {
      emitterDBHelper = new EmitterDBHelper(context.getApplicationContext());
    }

    return emitterDBHelper;
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    if (sqLiteDatabase != null) {
      try {
        sqLiteDatabase.execSQL(R1EmitterDbObject.CREATE_TABLE);
      } catch (SQLException e) {
      }
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
  }
}
