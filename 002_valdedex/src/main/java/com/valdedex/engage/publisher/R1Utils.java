/*
 * Static helpers that report whether an active network is available and connected, and whether the
 * caller or the app holds a given permission.
 */
package com.valdedex.engage.publisher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class R1Utils {

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager connectionManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectionManager.getActiveNetworkInfo();
		// False when there is no active network, or when it is unavailable or not connected.
		if (info == null || !info.isAvailable() || !info.isConnected())
			return false;

		return true;
	}

	public static boolean checkPermission(Context context, String permission) {
		int res = context.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}
	
	public void setUrlWithTags() {
		
	}
}
