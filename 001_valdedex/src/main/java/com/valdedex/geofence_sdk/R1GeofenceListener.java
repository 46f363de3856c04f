package com.valdedex.geofence_sdk;

import android.location.Location;

import com.valdedex.geofence_sdk.geofence.R1Geofence;

import java.util.ArrayList;

/**
 * Defines app-specific events.
 */
public interface R1GeofenceListener {
	/**
	 * Called when geofences are added
	 */
	void onR1GeofencesAdded(ArrayList<R1Geofence> geofences);

	/**
	 * Called when geofences are removed
	 */
	void onR1GeofencesRemoved(ArrayList<R1Geofence> geofences);

	/**
	 * called when an entry event is triggered for a R1Geofence
	 */
	void onR1GeofenceEntry(R1Geofence geofence);

	/**
	 * called when an exit event is triggered for a R1Geofence
	 */
	void onR1GeofenceExit(R1Geofence geofence);

	/**
	 * called on a location update
	 */
	void onR1LocationUpdate(Location location);
}
