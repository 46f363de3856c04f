/*
 * Tells whether the device has a connected network.
 */
package com.valdedex.emitter.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectionManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectionManager.getActiveNetworkInfo();
        if (info == null || !info.isAvailable() || !info.isConnected())
            return false;

        return true;
    }
}
