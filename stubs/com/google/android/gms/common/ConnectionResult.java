/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of connecting a Play services client, an error
 * code and, when the user can fix the error, the PendingIntent of the screen that fixes it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return statusCode != SUCCESS && resolution != null;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
