/*
 * Stand-in for the beacon library's BeaconConsumer (beacon scanning on a Bluetooth device): the object that binds to
 * the beacon service and hears when it is connected.
 */
package com.valdedex.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onIBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
