package com.valdedex.geofence_sdk.network;

import android.net.NetworkInfo;

public interface R1NetworkChangeListener {
	void onNetworkChange(NetworkInfo activeNetwork);
}
