/*
 * Runs requests to start and stop location updates as a started service, chosen by the intent
 * action. startService sends the start action only when updates are not already running.
 * stopService sends the stop action through startService, so the stop runs inside the service,
 * which then stops itself.
 */
package com.valdedex.emitter.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valdedex.emitter.push.R1PushPreferences;

public class LocationService extends Service {
	
	private static final String	  STOP_SERVICE	   = "com.valdedex.mobileconnect.STOP_SERVICE";
	private static final String	  LOCATION_UPDATES	= "com.valdedex.mobileconnect.START_UPDATES";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (STOP_SERVICE.equals(action)) {
				try {
					LocationHelper.getLocationHelper(this).stopUpdates();
				} catch (Exception ex) {
				}
				this.stopSelf();
			} else if (LOCATION_UPDATES.equals(action)) {
				// Updates start only when the push preferences allow location and the SDK location
				// preference is on.
				if (R1PushPreferences.getInstance(this).isLocationEnable()) {
					if (LocationPreferences.getLocationPreferences(this).isSDKLocationOn()) {
						LocationHelper.getLocationHelper(this).startUpdates(this);
					}
				}
			}
		}
		// Not sticky, so the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public static void startService(Context context) {
		if (context != null) {
			if (!LocationHelper.getLocationHelper(context).isLocationUpdateStarted()) {
				Intent intent = new Intent(context, LocationService.class);
				intent.setAction(LOCATION_UPDATES);
				context.startService(intent);
			}
		}
	}

	public static void stopService(Context context){
		if (context != null) {
			Intent intent = new Intent(context, LocationService.class);
			intent.setAction(STOP_SERVICE);
			context.startService(intent);
		}
	}

}
