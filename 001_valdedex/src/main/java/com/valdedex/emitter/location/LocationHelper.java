/*
 * Keeps one process-wide helper that checks location permissions and providers, registers GPS and
 * network listeners, filters incoming fixes and stores the chosen fix as a "location" parameter in
 * the push database. getLocationHelper sets the application context and runs init once, and init
 * decides from the permissions whether location is disabled. getLocation registers GPS updates at
 * once and network updates after a delay. Both listeners pass each fix through checkNewLocation
 * before forwarding it to the last LocationResult given. updateLocation uses an internal result
 * that writes fixes through setLastLocation, while startUpdates and stopUpdates track whether
 * updates are running.
 */
package com.valdedex.emitter.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.push.R1Push;

public class LocationHelper {
	private static final int	   DELAY_MILLIS			= 1000 * 60;
	/**
	 * Window used by checkNewLocation: a fix more than two minutes newer than the kept one always
	 * wins, and one more than two minutes older always loses.
	 */
	private static final int	   TWO_MINUTES			= 1000 * 60 * 2;
	/**
	 * Delay in milliseconds before network updates are requested when GPS updates were also
	 * requested; ten seconds.
	 */
	public static final int	       NETWORK_LOCATION_UPDATE_DELAY	= 1000 * 10;
	/**
	 * Created eagerly, so getLocationHelper never returns null.
	 */
	private static LocationHelper	instance		= new LocationHelper();

	private LocationManager		   lm;
	/**
	 * Shared provider flags, overwritten by isLocationAvailable, isLocationProvidersAvailable and
	 * getLocation; if isProviderEnabled throws, the previous value is kept.
	 */
	boolean						   gpsEnabled				= false;
	boolean						   networkEnabled			= false;
	
	private final String	   PERMISSION_COARCE	= "android.permission.ACCESS_COARSE_LOCATION";
	private final String	   PERMISSION_FINE		= "android.permission.ACCESS_FINE_LOCATION";
	
	/**
	 * Set only by init when neither coarse nor fine location permission is granted, and never
	 * cleared afterwards.
	 */
	private boolean				   locationDisabled;
	private boolean				   inited					= false;
	/**
	 * Guards startUpdates against starting twice; cleared by stopUpdates and resetUpdateStarted.
	 */
	private boolean				   locationUpdateStarted	= false;
	private long				   lastLocationUpdate		= 0;
	/**
	 * The fix currently kept as best; checkNewLocation compares each new fix against it and
	 * replaces it when the new one wins.
	 */
	private Location			   lastLocation;
	
	private Context				   applicationContext;
	
	/**
	 * Receiver of accepted fixes; each call to getLocation replaces it.
	 */
	private LocationResult		   locationListener;
	
	/**
	 * Each call replaces the stored application context with the one from the given context, while
	 * the permission check in init runs only the first time.
	 */
	public static LocationHelper getLocationHelper(Context context){
		if(context != null && instance != null)
			instance.applicationContext = context.getApplicationContext();
		if(instance != null && !instance.isInited())
			instance.init(instance.applicationContext);
		return instance;
	}
	
	private LocationHelper() {
	}
	
	/**
	 * Returns false right away when permissions are missing; otherwise reports whether GPS or
	 * network is enabled, refreshing the shared flags as a side effect.
	 */
	public boolean isLocationAvailable(Context context) {
		if (locationDisabled) {
			return false;
		}
		if (lm == null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		if (gpsEnabled || networkEnabled)
			return true;
		return false;
	}
	
	public boolean isLocationDisabled() {
		return locationDisabled;
	}

	
	/**
	 * Same provider check as isLocationAvailable, but without the permission gate.
	 */
	public boolean isLocationProvidersAvailable(Context context) {
		if (lm == null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		if (gpsEnabled || networkEnabled)
			return true;
		return false;
	}
	
	public void stopUpdates() {
		if (lm != null) {
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
		}
		locationUpdateStarted = false;
	}
	
	/**
	 * Returns true without registering anything when location is unavailable, and returns false
	 * only when, after the GPS preference is applied, neither provider is enabled. For example,
	 * GPS on in system settings but off in preferences, with network off, gives false.
	 */
	public boolean getLocation(final Context context, LocationResult result) {
		locationListener = result;
		if (!isLocationAvailable(context))
			return true;
		if (lm == null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(LocationPreferences.getLocationPreferences(context).isEnableGPSLocation()){
			try {
				gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
			}
		}else
			gpsEnabled = false;
		try {
			networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		
		if (!gpsEnabled && !networkEnabled) {
			return false;
		}
		if (gpsEnabled) {
			// The timeout preference is in seconds; multiplying by 1000L gives milliseconds as a
			// long, so 60 becomes 60000.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					LocationPreferences.getLocationPreferences(context).getUpdateLocationTimeout() * 1000L,
					LocationPreferences.getLocationPreferences(context).getUpdateLocationDistance(), locationListenerGps);
		}
		// Network updates start at once when GPS is not used, or ten seconds later when GPS
		// updates were just requested.
		int delay = 0;
		if (gpsEnabled)
			delay = NETWORK_LOCATION_UPDATE_DELAY;
		if (networkEnabled)
			R1Push.getInstance(context).delay(new Runnable() {
				@Override
				public void run() {
					// Updates stopped meanwhile are not requested again
					if (locationUpdateStarted)
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
								LocationPreferences.getLocationPreferences(context).getUpdateLocationTimeout() * 1000L,
								LocationPreferences.getLocationPreferences(context).getUpdateLocationDistance(), locationListenerNetwork);
				}
			}, delay);
		return true;
	}
	
	/**
	 * Both listeners handle a new fix the same way: checkNewLocation decides, and only accepted
	 * non-null fixes update lastLocationUpdate and reach locationListener.
	 */
	LocationListener locationListenerGps   = new LocationListener() {
											   public void onLocationChanged(Location location) {
												   if (checkNewLocation(location)) {
													   lastLocationUpdate = System.currentTimeMillis();
													   if (locationListener != null && location != null) {
														   locationListener.gotLocation(location);
													   }
												   }
											   }
												
											   public void onProviderDisabled(String provider) {
												   if (LocationManager.GPS_PROVIDER.equals(provider)) {
												   }
											   }

											   public void onProviderEnabled(String provider) {
											   }

											   public void onStatusChanged(String provider, int status, Bundle extras) {
												   if (LocationManager.GPS_PROVIDER.equals(provider)) {
													   if (status != LocationProvider.AVAILABLE) {
													   }
												   }
											   }
											};
												
	private final LocationListener			   locationListenerNetwork	= new LocationListener() {
																			   public void onLocationChanged(Location location) {
																				   if (checkNewLocation(location)) {
																					   lastLocationUpdate = System.currentTimeMillis();
																					   if (locationListener != null && location != null) {
																						   locationListener.gotLocation(location);
																					   }
																				   }
																			   }

																			   public void onProviderDisabled(String provider) {
																				   if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
																				   }
																			   }
																				
																			   public void onProviderEnabled(String provider) {
																			   }

																			   public void onStatusChanged(String provider, int status, Bundle extras) {
																			   }
																			};

	/**
	 * Decides whether a fix replaces lastLocation, and stores it when it does; the first non-null
	 * fix is always taken. Example with a kept fix of 10 m accuracy: a fix 30 s newer with 150 m
	 * accuracy gives accuracyDelta 140, which is less accurate but not beyond 200, so it is taken
	 * as newer. With 250 m the delta is 240 and the fix is rejected. A fix three minutes older is
	 * rejected before accuracy is looked at.
	 */
	private boolean checkNewLocation(Location location) {
		if (lastLocation == null) {
			if (location == null)
				return false;
			lastLocation = location;
			return true;
		}
		long timeDelta = location.getTime() - lastLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;
		if (isSignificantlyNewer) {
			lastLocation = location;
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}
		
		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			lastLocation = location;
			return true;
		} else if (isNewer && !isLessAccurate) {
			lastLocation = location;
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate) {
			lastLocation = location;
			return true;
		}
		return false;
	}
	
	/**
	 * An application context that is already set is kept. Location is disabled only if both
	 * permissions are missing, so either one alone is enough.
	 */
	public void init(Context context) {
		if (applicationContext == null)
			applicationContext = context.getApplicationContext();
		int coarce = context.checkCallingOrSelfPermission(PERMISSION_COARCE);
		int fine = context.checkCallingOrSelfPermission(PERMISSION_FINE);
		if (coarce != PackageManager.PERMISSION_GRANTED && fine != PackageManager.PERMISSION_GRANTED) {
			locationDisabled = true;
		}
		inited = true;
	}
	
	public static interface LocationResult {
		public void gotLocation(Location location);
	}
	
	/**
	 * Callback used by updateLocation: it persists each non-null fix and swallows any exception
	 * from storage, so the location callback does not throw.
	 */
	private LocationResult	locationResult	= new LocationResult() {
												public void gotLocation(Location location) {
													if (location != null) {
														try {
															setLastLocation(location);
														} catch (Exception ex) {
														}
													}
												}
											};
	
	/**
	 * Synchronized so two callers cannot update the row at the same time on this instance. It
	 * loads the existing "location" parameter or creates one, then stores longitude first and
	 * latitude second: longitude -122.4 and latitude 37.7 become "-122.4,37.7". setChanged marks
	 * the row as modified before it is written.
	 */
	public synchronized void setLastLocation(Location location) {
		lastLocation = location;
		R1PushDBParameter parameter = R1PushDBParameter.getMobileConnectDBParameter(R1PushDBHelper.getDBHelper(applicationContext),
				"parameter_name=?", new String[] { "location" }, 0);
		if (parameter == null)
			parameter = new R1PushDBParameter();
		parameter.setParameterName("location");
		parameter.setParameterValue("" + location.getLongitude() + "," + location.getLatitude());
		parameter.setChanged(true);
		parameter.insertOrUpdate(R1PushDBHelper.getDBHelper(applicationContext));
	}
	
	/**
	 * Uses the stored application context, so getLocationHelper must have been called with a
	 * context first.
	 */
	public void updateLocation() {
		getLocation(applicationContext, locationResult);
	}

	/**
	 * Does nothing when SDK location is off in preferences or updates were already started; the
	 * actual start is delegated to R1Push.startUpdateLocations.
	 */
	public void startUpdates(final Context context) {
		if (LocationPreferences.getLocationPreferences(context).isSDKLocationOn()) {
			if (context != null && !locationUpdateStarted) {
				if (!isInited())
					init(context);
				R1Push.getInstance(context).startUpdateLocations(context);
				locationUpdateStarted = true;
			}
		}
	}
	public void resetUpdateStarted(){
		locationUpdateStarted = false;
	}
	
	public boolean isInited() {
		return inited;
	}
	
	public boolean isLocationUpdateStarted() {
		return locationUpdateStarted;
	}
	
	/**
	 * Removes only the GPS listener; network updates keep running and locationUpdateStarted stays
	 * true.
	 */
	public void stopGPS(){
		if(lm != null)
			lm.removeUpdates(locationListenerGps);
	}
	
	public Location getLastLocation() {
		return lastLocation;
	}
	
}
