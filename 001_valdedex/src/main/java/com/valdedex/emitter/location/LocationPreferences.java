/*
 * Holds the location settings in one shared instance: the update interval in seconds, the minimum
 * distance in meters, the GPS switch, the background and interrupt flags, and a stop delay.
 * LocationHelper reads the interval and distance each time it requests updates or throttles a fix,
 * so a change takes effect on the next request or callback.
 */
package com.valdedex.emitter.location;

import android.content.Context;

/**
 * 
 *         User can control when and how to get location coordinates for send
 *         to R1SDK.
 * 
 *         {@link #setUpdateLocationTimeout(int updateLocationTimeout)} - default 15 min
 *
 */
public class LocationPreferences {
	/**
	 * One minute in milliseconds (1 * 60 * 1000 = 60000), used as the default for
	 * stopLocationUpdatesDelay.
	 */
	public static final int STOP_LOCATION_UPDATE_DELAY = 1 * 60 * 1000;
	private static LocationPreferences locationPreferences = new LocationPreferences();
	private static Context applicationContext;

	/**
	 * 15 * 60 = 900 seconds; LocationHelper multiplies this by 1000 to get 900000 ms.
	 */
	public static final int DEFAULT_UPDATE_TIME_SEC = 15 * 60; // seconds
	public static final int DEFAULT_UPDATE_DISTANCE = 5; // meters

	// time out for location update
	private int updateLocationTimeout = DEFAULT_UPDATE_TIME_SEC;

	private int updateLocationDistance = DEFAULT_UPDATE_DISTANCE;

	// we can interrupt GPS location update if user prohibits location access
	private boolean interruptIfUnavailable;

	private long stopLocationUpdatesDelay = STOP_LOCATION_UPDATE_DELAY;

	private boolean backgroundEnabled;

	/**
	 * Defaults to false, so LocationHelper uses only the network provider until GPS is switched on
	 * here.
	 */
	private boolean enableGPS;

	private boolean sdkLocationOn = true;

	/**
	 * Get instance
	 * 
	 * @param context
	 * @return
	 */
	public static LocationPreferences getLocationPreferences(Context context) {

		// The stored context is replaced on every call with a non-null context; a null context
		// just returns the shared instance.
		if (context != null) {
			applicationContext = context.getApplicationContext();
		}

		return locationPreferences;
	}

	/**
	 * time step in seconds for go to location fetching
	 * 
	 * @return
	 */
	public long getUpdateLocationTimeout() {
		// Widened to long, which keeps the callers' multiplication by 1000 from overflowing int.
		return updateLocationTimeout;
	}

	/**
	 * time step in seconds for go to location fetching
	 * 
	 * @param updateLocationTimeout
	 */
	public void setUpdateLocationTimeout(int updateLocationTimeout) {
		// No lower bound is applied; with 0, the listeners' throttle passes any fix taken more
		// than 0 ms after the previous one.
		this.updateLocationTimeout = updateLocationTimeout;
	}

	/**
	 * if true - GPS location listener stops for user choose
	 * 
	 * @return
	 */

	public boolean isInterruptIfUnavailable() {
		return interruptIfUnavailable;
	}

	public void setInterruptIfUnavailable(boolean interruptIfUnavailable) {
		this.interruptIfUnavailable = interruptIfUnavailable;
	}

	/**
	 * delay before stopping location updates
	 * 
	 * @return
	 */
	public long getStopLocationUpdatesDelay() {
		return stopLocationUpdatesDelay;
	}

	public void setStopLocationUpdatesDelay(long stopLocationUpdatesDelay) {
		this.stopLocationUpdatesDelay = stopLocationUpdatesDelay;
	}

	public boolean isBackgroundEnabled() {
		return backgroundEnabled;
	}

	public void setBackgroundEnabled(boolean backgroundEnabled) {
		this.backgroundEnabled = backgroundEnabled;
	}

	public void setEnableGPSLocation(boolean enable) {
		enableGPS = enable;

	}

	public boolean isEnableGPSLocation() {
		return enableGPS;
	}

	/**
	 * Passed unchanged as the minimum distance argument of requestLocationUpdates.
	 */
	public void setUpdateLocationDistance(int distance) {
		this.updateLocationDistance = distance;
	}

	public int getUpdateLocationDistance() {
		return updateLocationDistance;
	}

	public boolean isSDKLocationOn() {
		return sdkLocationOn;
	}

	/**
	 * Turns the SDK's location off and stops LocationService.
	 */
	public void stopAll(Context context) {
		sdkLocationOn = false;
		LocationService.stopService(context);
	}

}
