/*
 * Formats and writes tagged log lines to the Android log for one class name, but only while the
 * SDK manager reports demo mode. Each level method passes a fixed level index to doLog. doLog
 * builds the line and prints it under a lock shared by all instances.
 */
package com.valdedex.geofence_sdk.log;

import android.annotation.SuppressLint;
import android.util.Log;

import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging facility.
 */
@SuppressLint("SimpleDateFormat")
public class OutputLogger {
    public final static int TRACE = 0;
    public final static int DEBUG = 1;
    public final static int INFO = 2;
    public final static int WARN = 3;
    public final static int ERROR = 4;

    /**
     * Indexed by the level constants 0 to 4, parallel to level_strings, so a level outside that
     * range throws ArrayIndexOutOfBoundsException.
     */
    private final static int[] android_level_map = {Log.VERBOSE, Log.DEBUG,
            Log.INFO, Log.WARN, Log.ERROR};

    private final static String blank_padding = " ";
    private final static String R1_TAG = "R1SDK";

    /**
     * Static, so timestamp formatting and printing are serialized across all logger instances and
     * threads.
     */
    private static Object outputLock = new Object();

    public static final String[] level_strings = {"TRACE ", "DEBUG ",
            "INFO  ", "WARN  ", "ERROR "};

    private static boolean IsDebugMode = false;

    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat tsf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");

    private String mClassname;

    public OutputLogger(String classname) {
        super();
        this.mClassname = classname;
    }

    public void trace(String msg) {
        doLog(msg, TRACE);
    }

    public void debug(String msg) {
        doLog(msg, DEBUG);
    }

    public void info(String msg) {
        doLog(msg, INFO);
    }

    public void warn(String msg) {
        doLog(msg, WARN);
    }

    public void error(String msg) {
        doLog(msg, ERROR);
    }

    private void doLog(String msg, int level) {
        if (R1GeofenceSDKManager.getInstance().isDemoMode()) {
            Date now = new Date();
            String ts = "";
            String padding = "";
            synchronized (outputLock) {
                ts = tsf.format(now);
            }
            // blank_padding is a single space, so padding is added only when the class name is
            // empty.
            if (mClassname.length() < blank_padding.length()) {
                padding = blank_padding
                        .substring(mClassname.length());
            }
            // For INFO the line is "INFO  " + timestamp + "000 | [threadId] " + padding + " | " +
            // msg, printed at Log.INFO with tag "R1SDK|" plus the class name.
            String completeMsg = level_strings[level] + ts + "000" + " | " + "["
                    + Thread.currentThread().getId() + "] " + padding + " | "
                    + msg;
            synchronized (outputLock) {
                Log.println(android_level_map[level], R1_TAG + "|"
                        + this.mClassname, completeMsg);
            }
        }
    }
}
