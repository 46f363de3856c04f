/*
 * Schedules a repeating wakeup alarm at the policy's polling interval. Each time it fires, it
 * makes sure the SDK and location client exist before asking R1LocationClient for location
 * updates. The alarm's broadcast carries the same action as LOCATION_INTENT_FILTER.
 */
package com.valdedex.geofence_sdk.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.R1LocalCache;
import com.valdedex.geofence_sdk.log.OutputLogger;

public class R1LocationAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = R1LocationAlarmReceiver.class.getName();
	private AlarmManager locationAlarm;
	private PendingIntent alarmIntent;
	public static final IntentFilter LOCATION_INTENT_FILTER = new IntentFilter(
			"com.valdedex.geofence_sdk.geofence.R1LocationAlarmReceiver");

	private OutputLogger logger = new OutputLogger(Class.class.getCanonicalName());
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Initialise the SDK if it has not been initialised yet
		if (R1GeofenceSDKManager.getInstance().getApplicationContext() == null) {
			R1GeofenceSDKManager
					.getInstance().initGeofenceSDK(
							context.getApplicationContext(),R1LocalCache.getInstance().getAppId(context.getApplicationContext()));

			R1LocationClient.getInstance().initLocationClient(context.getApplicationContext());
		}
		
		// If the location client is not yet connected, this only starts a connection; onConnected
		// then runs callFirstLocationUpdate instead of requesting periodic updates.
		R1LocationClient.getInstance().startPeriodicUpdates();
		
	}
	
	
	public AlarmManager getLocationAlarm(Context context) {
		
		if (locationAlarm == null)
			locationAlarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 

		return locationAlarm;
		
	}
	
	public void setLocationAlarm(Context context) {
		
		logger.info("Setting up location Alarm");
		
		alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.valdedex.geofence_sdk.geofence.R1LocationAlarmReceiver"), 0);
		
        // ELAPSED_REALTIME_WAKEUP wakes the device. With the default policy the first alarm fires
        // 900000 ms from now and then every 900000 ms. The interval is read when the alarm is set,
        // so later policy changes do not alter an alarm already scheduled.
        getLocationAlarm(context).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
        		SystemClock.elapsedRealtime() + R1GeofencePolicy.getInstance().getPollFreq(), 
        		R1GeofencePolicy.getInstance().getPollFreq(), alarmIntent);
	}
	
	/**
	 * alarmIntent and locationAlarm are per-instance fields, so only the instance that called
	 * setLocationAlarm can cancel it; on any other instance this does nothing.
	 */
	public void cancelLocationAlarm() {
		
		if (locationAlarm != null)			
			locationAlarm.cancel(alarmIntent);
		
	}
}
