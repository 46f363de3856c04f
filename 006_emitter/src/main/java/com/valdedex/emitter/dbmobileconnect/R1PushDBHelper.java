/*
 * Opens the single r1_mobile_connect.db file shared by the push code. On first creation it makes a
 * parameters table and R1PushDBEvent's events table, and callers obtain the one process-wide
 * instance through getDBHelper.
 */
package com.valdedex.emitter.dbmobileconnect;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class R1PushDBHelper extends SQLiteOpenHelper {
  static final String DB_NAME = "r1_mobile_connect.db";
  private final static int DB_VER = 1;

  private static R1PushDBHelper mobileConnectDBHelper;

  private R1PushDBHelper(Context context) {
    super(context, DB_NAME, null, DB_VER);
  }

  /**
   * Built once from the application context. Before that, a null context yields null, and
   * afterwards the argument is ignored.
   */
  public static synchronized R1PushDBHelper getDBHelper(Context context) {
    if (mobileConnectDBHelper == null && context != null) {
      mobileConnectDBHelper = new R1PushDBHelper(context.getApplicationContext());
    }

    return mobileConnectDBHelper;
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    if (sqLiteDatabase != null) {
      try {
        // Both statements share one try, so if this one throws, the events table is not created
        // either and the exception is swallowed.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS parameters (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , parameter_name VARCHAR NOT NULL , parameter_value VARCHAR , is_cahaged BOOL)");
        sqLiteDatabase.execSQL(R1PushDBEvent.CREATE_TABLE);
      } catch (SQLException e) {
      }
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
  }
}
