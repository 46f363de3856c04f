package com.valdedex.geofence_sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the device's connectivity and tells the listener about each change of the active network.
 */
public class R1Connectivity extends BroadcastReceiver {
    private static R1Connectivity sInstance;
    private Context mContext;
    private R1NetworkChangeListener mListener;
    private boolean mListening;

    public static synchronized R1Connectivity getInstance() {
        if (sInstance == null) {
            sInstance = new R1Connectivity();
        }
        return sInstance;
    }

    private R1Connectivity() {
    }

    public void setContext(Context context, R1NetworkChangeListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    public synchronized void startListening() {
        if (!mListening) {
            mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mListening = true;
        }
    }

    public synchronized void stopListening() {
        if (mListening) {
            mContext.unregisterReceiver(this);
            mListening = false;
        }
    }

    public boolean hasActiveNetwork() {
        NetworkInfo activeNetwork = getActiveNetwork();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo activeNetwork = getActiveNetwork();
        if (activeNetwork != null) {
            mListener.onNetworkChange(activeNetwork);
        }
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
