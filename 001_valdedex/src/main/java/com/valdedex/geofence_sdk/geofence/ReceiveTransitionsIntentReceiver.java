/*
 * Receives the SDK's broadcasts for both location updates and geofence transitions and routes each
 * one by its error state and action. A location update records a timestamp and goes to the log
 * listener, the geofence listener and the event manager as a "Locate" event. For each triggering
 * geofence, an enter or exit transition produces a log event, an event manager entry, a listener
 * call and a local notification. Both paths end by asking the network manager to process its
 * requests.
 */
package com.valdedex.geofence_sdk.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import java.util.Arrays;
import java.util.List;

/**
 * This class extends the broadcast receiver for GEofence and location intents
 */

public class ReceiveTransitionsIntentReceiver extends BroadcastReceiver {

	private Context mContext;
	private static OutputLogger logger = new OutputLogger(
			ReceiveTransitionsIntentReceiver.class.getName());
	private static final String ENTER_EVENT = "Enter";
	private static final String EXIT_EVENT = "Exit";
	private static final String UNKNOWN_EVENT = "Unknown";

	/**
	 * Maps the enter code to "Enter" and the exit code to "Exit"; any other value maps to
	 * "Unknown".
	 */
	private String getTransitionString(int transition) {
		String transitionType = UNKNOWN_EVENT;
		switch (transition) {
		case Geofence.GEOFENCE_TRANSITION_ENTER:
			transitionType = ENTER_EVENT;
			break;

		case Geofence.GEOFENCE_TRANSITION_EXIT:
			transitionType = EXIT_EVENT;
			break;
		}
		return transitionType;
	}

	private void handleError(Intent intent) {
		 LocationClient.getErrorCode(intent);
	}
    @Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
        mContext = context;
        logger.info("Intent action " + action );
		// The error check comes first, so an intent carrying an error is never handled as a
		// location update or a transition.
		if (LocationClient.hasError(intent)) {
			handleError(intent);
		} else if (intent.getAction().equals(R1LocationClient.LOCATION_RECEIVER_KEY)) {
			updateLocation(intent);
		} else {
			// Any action other than the location key, including the geofence action, is handled as
			// a transition.
			handleEnterExit(intent);
		}
	}

	public void updateLocation(Intent intent) {

			Bundle b = intent.getExtras();
			// The fix is read from the extras under the location-changed key.
			Location loc = (Location) b
					.get(LocationClient.KEY_LOCATION_CHANGED);
			logger.info("Location is" +loc);
            // Records the time of receipt in the SDK manager's static field.
            R1GeofenceSDKManager.sLast_location_update = System.currentTimeMillis();

            // This is a one-element array, so Arrays.toString wraps it in brackets. For example,
            // latitude 1.5 and longitude 2.5 give "[Lat 1.5Lng2.5]".
            String[] latlng = {"Lat " + loc.getLatitude() + "Lng" + loc.getLongitude()};
            R1GeofenceSDKManager.getInstance()
                    .getLogEventListener()
                    .onLogEventReceived(
                            new R1LogEvent("Transition",
                                    "Location Updated", Arrays.toString(latlng)));
            if (R1GeofenceSDKManager.getInstance().getR1GeofenceListener()!=null)
            	R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1LocationUpdate(loc);
            
            R1EventManager.getInstance().addEventToList("Locate", loc);
            R1NetworkManager.getInstance().processRequest();
		
	}

	private void handleEnterExit(Intent intent) {
		// Get the transition type
		int transition = LocationClient.getGeofenceTransition(intent);

		// Test that a valid transition was reported
		if ((transition == Geofence.GEOFENCE_TRANSITION_ENTER)|| (transition == Geofence.GEOFENCE_TRANSITION_EXIT)) {
			List<Geofence> geofences = LocationClient.getTriggeringGeofences(intent);
			String transitionType = getTransitionString(transition);
			Location loc = null;
            // A last known location is attached only when the shared client is connected;
            // otherwise the events carry null.
            if (R1LocationClient.getInstance().getLocationClient().isConnected())
            	loc = R1LocationClient.getInstance().getLocationClient().getLastLocation();
			for (int index = 0; index < geofences.size(); index++) {

				String id = geofences.get(index).getRequestId();

				// The check above means transitionType is either Enter or Exit here, so the else
				// branch handles exits only.
				if ((transitionType).equals(ENTER_EVENT)) {
                    R1GeofenceSDKManager.getInstance()
							.getLogEventListener()
							.onLogEventReceived(
									new R1LogEvent("Transition",
											"Enter Fired:", id));

                    R1EventManager.getInstance().addEventToList(
							ENTER_EVENT, id, loc);

					if (R1GeofenceSDKManager.getInstance()
							.getR1GeofenceListener()!=null)
                        R1GeofenceSDKManager.getInstance()
								.getR1GeofenceListener()
								.onR1GeofenceEntry(R1GeofenceManager.getInstance().getR1Geofence(id));
				} else {

                    R1GeofenceSDKManager.getInstance()
							.getLogEventListener()
							.onLogEventReceived(
									new R1LogEvent("Transition",
											"Exit Fired:", id));

                    R1EventManager.getInstance().addEventToList(EXIT_EVENT,
							id, loc);

					if (R1GeofenceSDKManager.getInstance()
							.getR1GeofenceListener()!=null)
                        R1GeofenceSDKManager.getInstance()
								.getR1GeofenceListener()
								.onR1GeofenceExit(R1GeofenceManager.getInstance().getR1Geofence(id));

				}
                // The geofence name is looked up from the manager for every id, so each triggering
                // id needs an entry there.
                R1LocalNotification.getInstance().sendNotification(id,
						transitionType, R1GeofenceManager.getInstance().getR1Geofence(id).getName());
			}

            // Called once after the loop, not once per geofence.
            R1NetworkManager.getInstance().processRequest();

			logger.debug("Click notification to return to app");
		} else {
			logger.error("Invalid event");
		}
	}
}
