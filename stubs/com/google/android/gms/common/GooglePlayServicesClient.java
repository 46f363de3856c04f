/*
 * Stand-in for Google Play services' GooglePlayServicesClient: the callbacks a Play services client (here the
 * location client) calls when it has connected, when the connection is lost and when connecting failed.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
