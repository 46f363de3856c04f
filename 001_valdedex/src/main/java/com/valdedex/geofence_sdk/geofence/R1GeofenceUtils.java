package com.valdedex.geofence_sdk.geofence;

public class R1GeofenceUtils {
	public enum REMOVE_TYPE {
		INTENT, LIST
	}
}
