package com.valdedex.geofence_sdk.log;

public interface R1EventLogListener {
	void onLogEventReceived(R1LogEvent log);
}
