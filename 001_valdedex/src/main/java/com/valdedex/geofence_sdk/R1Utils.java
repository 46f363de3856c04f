package com.valdedex.geofence_sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class R1Utils {

	public static String getFormattedLogTime() {
		return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
	}

	public static String getFormattedTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String getFormattedEngageTime() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());
	}

	public static boolean isLocationPermissionAvailable(Context context) {
		return context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
	}
}
