package com.valdedex.engage.utils;

import android.util.Log;

public class R1EngageLogger {

    private static final String TAG = "R1EngageLogger";

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void onLogEventReceived(R1EngageLogEvent event) {
        debug(TAG, event.toString());
    }
}
