/*
 * A singleton listener echoes SDK log events to the Android log under the "DEMO" tag while the
 * manager is in demo mode. Error events print at ERROR priority, registration and transition
 * events print at DEBUG, and any other type is dropped.
 */
package com.valdedex.geofence_sdk.log;

import android.util.Log;

import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

public class R1EventLogger implements R1EventLogListener {

    private static R1EventLogger mInstance;
    private static String TAG = "DEMO";


    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized R1EventLogger getInstance() {
        if (mInstance == null) {
            mInstance = new R1EventLogger();
        }

        return mInstance;
    }

    @Override
    public void onLogEventReceived(R1LogEvent log) {
        if (R1GeofenceSDKManager.getInstance().isDemoMode()) {
            if (log.getLogType().equals(R1LogEvent.EVENT_TYPE_ERROR)
                    || log.getLogType()
                    .equals(R1LogEvent.EVENT_TYPE_REGISTRATION)
                    || log.getLogType().equals(R1LogEvent.EVENT_TYPE_TRANSITION)) {
                if (log.getLogType().equals(R1LogEvent.EVENT_TYPE_ERROR)) {
                    Log.println(Log.ERROR, TAG, log.getDemoLogEvent());
                } else {
                    Log.println(Log.DEBUG, TAG, log.getDemoLogEvent());
                }
            }
        }

    }

}
