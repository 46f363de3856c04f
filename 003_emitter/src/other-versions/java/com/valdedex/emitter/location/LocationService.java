/*
 * Starts or stops LocationHelper updates in response to two intent actions. The static helpers
 * send those intents, and any failure to start the service is swallowed. Stopping also stops the
 * service. Starting requires location to be enabled in both the push preferences and the location
 * preferences.
 */
package com.valdedex.emitter.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valdedex.emitter.push.R1PushPreferences;

public class LocationService extends Service {

    private static final String LOCATION_UPDATES = "com.valdedex.mobileconnect.START_UPDATES";

    private static final String STOP_SERVICE = "com.valdedex.mobileconnect.STOP_SERVICE";

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Stopping goes through startService as well, so it reaches the running instance here.
            // Errors from the helper are swallowed so that stopSelf always runs.
            if (STOP_SERVICE.equals(action)) {
                try {
                    LocationHelper.getInstance(this).stopLocationUpdates(this);
                } catch (Exception e) {
                }
                stopSelf();
            } else if (LOCATION_UPDATES.equals(action) && R1PushPreferences.getInstance(this).isLocationEnable() && LocationPreferences.getLocationPreferences(this).isSDKLocationOn()) {
                // Does nothing unless the helper's client is already connected.
                LocationHelper.getInstance(this).startLocationUpdates(this);
            }
        }
        // Not sticky, so the system does not recreate the service after killing it unless a start
        // intent is pending.
        return Service.START_NOT_STICKY;
    }

    public static void startService(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, LocationService.class);
            intent.setAction(LOCATION_UPDATES);
            try {
                context.startService(intent);
            } catch (Throwable e) {
                //for case when can't start service
            }
        }
    }

    /**
     * Using startService for stopping starts the service briefly if it is not running, then it
     * stops itself.
     */
    public static void stopService(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, LocationService.class);
            intent.setAction(STOP_SERVICE);
            try {
                context.startService(intent);
            } catch (Throwable e) {
                //for case when can't start service
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
