/*
 * Coordinates the geofencing SDK as a lazily created singleton. initGeofenceSDK checks its inputs
 * and that the Play Services location classes exist, stores the application context and app id,
 * and creates two broadcast receivers. It then calls checkGooglePlayServicesAndInit, which sets up
 * the cache, network, location and geofence managers, resolves the device identifier and registers
 * the receivers. onStart and onStop follow the host lifecycle, and disableGeofencing tears the
 * same pieces down. The static isInitCalled flag gates all of this.
 */
package com.valdedex.geofence_sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.geofence_sdk.geofence.R1BeaconManager;
import com.valdedex.geofence_sdk.geofence.R1GeofenceManager;
import com.valdedex.geofence_sdk.geofence.R1LocationAlarmReceiver;
import com.valdedex.geofence_sdk.geofence.R1LocationClient;
import com.valdedex.geofence_sdk.geofence.ReceiveTransitionsIntentReceiver;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1EventLogListener;
import com.valdedex.geofence_sdk.log.R1EventLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class R1GeofenceSDKManager {
	
	public static final String ACTION_GEOFENCE = "com.valdedex.geofence_sdk.geofence.ACTION_RECEIVE_GEOFENCE";
	public static final String ACTION_LOCATION = "com.valdedex.geofence_sdk.geofence.ACTION_RECEIVE_LOCATION";
	
	/**
	 * This flag is static, so all callers share it; it is set only after a successful init and
	 * cleared by disableGeofencing.
	 */
	private static boolean isInitCalled = false;
	
	private Dialog gpsDialog;
	
	/**
	 * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
	 */
	private static final int LOCATION_UPDATE_ON_START = 1000 * 60 * 10;
	
	private static OutputLogger logger = new OutputLogger(R1GeofenceSDKManager.class.getName());
	
	private Context mApplicationContext;
	private String mApplicationId;
	private String gUUID;
	
	private R1GeofenceListener mR1GeofenceListener;
	private ReceiveTransitionsIntentReceiver geofenceReceiver;
	private R1LocationAlarmReceiver locationAlarmReceiver;

	private boolean geofencingDisableFromSDK;
	private boolean geofencingDisabled;
	
	/**
	 * Holds the time of the last periodic-update start made by onStart. It starts at 0, so the
	 * first onStart always requests updates.
	 */
	public static volatile long sLast_location_update = 0;
	
	private static R1GeofenceSDKManager sInstance;
	
	public static synchronized R1GeofenceSDKManager getInstance() {
		
		if (sInstance == null) {
			sInstance = new R1GeofenceSDKManager();
		}
		
		return sInstance;
	}
	
	public Context getApplicationContext(){
		return mApplicationContext;
	}
	
	public String getAppId() {
		return mApplicationId;
	}
	
	private String mSecretKey = "";
	private static final String SECRET_KEY = "GeofencingAddedValdeDex";
	
	/**
	 * Returns true only after setSecretKey has been given exactly the SECRET_KEY value.
	 */
	public boolean isDemoMode() {
		return mSecretKey.equals(SECRET_KEY);
	}
	
	public String getGUUID() {
		return gUUID;
	}
	
	private R1EventLogListener mEventListener = R1EventLogger.getInstance();
	
	public R1EventLogListener getLogEventListener() {
		if (mEventListener == null) {
			mEventListener = R1EventLogger.getInstance();
		}
		return mEventListener;
	}
	
	public R1LocationAlarmReceiver getGeofenceReceiver() {
		return locationAlarmReceiver;
	}
	
	public R1GeofenceListener getR1GeofenceListener() {
		return mR1GeofenceListener;
	}
	
	public void checkGooglePlayServicesAndInit(Context context) {
		try {
			// The result is kept in a field so the error dialog below can be built from it.
			resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

			if (resultCode == ConnectionResult.SUCCESS) {
				
				if(gpsDialog != null) {
					gpsDialog.cancel();
				}
				
				// A context that is already stored is kept, so the one set by initGeofenceSDK
				// takes precedence over the argument.
				if (mApplicationContext == null && context!= null) {
					mApplicationContext = context.getApplicationContext();
				}
				
				// The cache must be initialised before getGuuid and storeAppCredentials below,
				// because both read its preferences.
				R1LocalCache.getInstance().init(mApplicationContext);
				R1NetworkManager
						.getInstance()
						.initNetworkManager(mApplicationContext, mApplicationId);
				R1LocationClient.getInstance().initLocationClient(mApplicationContext);
				R1BeaconManager.getInstance().initR1BeaconService(mApplicationContext);
				R1GeofenceManager.getInstance().initGeofenceManager(mApplicationContext);
				
				gUUID = R1LocalCache.getInstance().getGuuid();
				// If no identifier is stored, the push configuration's identifier is used and then
				// saved together with the app id.
				if (gUUID == null) {
					gUUID = R1PushConfig.getInstance(mApplicationContext).getIdentifier();
				}
				R1LocalCache.getInstance().storeAppCredentials(gUUID, mApplicationId);
				
				PackageManager mgr = context.getPackageManager();

				String installerName = mgr.getInstallerPackageName(context.getPackageName());
				
				// isSdkLive becomes true only when the installer package matches the one checked
				// here; a null installer leaves it false.
				if(installerName != null) {
					if(installerName.equals("com.android.vending")) {
						isSdkLive = true;
					}
				}
				
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_LOCATION);
				filter.addAction(ACTION_GEOFENCE);
				// Both receivers are registered on the application context, not on the caller's
				// context.
				mApplicationContext.registerReceiver(geofenceReceiver, filter);
				mApplicationContext.registerReceiver(locationAlarmReceiver, R1LocationAlarmReceiver.LOCATION_INTENT_FILTER);
				locationAlarmReceiver.setLocationAlarm(mApplicationContext);
				
				isInitCalled = true;
			} else if (context instanceof Activity) {
				gpsDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, 10);
				gpsDialog.show();
			}
		} catch(Throwable t) {
			logger.error("Geofencing init failed: " + t);
		}
	}
	
	public void initGeofenceSDK(final Context context, final String appId) {
		if (context == null || appId == null) {
			logger.error("Please pass in approprate params as mentioned in R1GeofenceSDK docs to activate geofences");
			return;
		}
		try {
			// Check if the Google Play Services location library is available
			Class.forName("com.google.android.gms.location.GeofencingEvent");
			
		} catch (ClassNotFoundException e) {
			return;
		}

		// Returns early when init has already run or geofencing has been disabled; the log text is
		// the same for both cases.
		if (isInitCalled || !isGeofencingEnabled()) {
			logger.info("Init called twice");
			return;
		}
		
		mApplicationContext = context.getApplicationContext();
		mApplicationId = appId;
		
		geofenceReceiver = new ReceiveTransitionsIntentReceiver();
		locationAlarmReceiver = new R1LocationAlarmReceiver();
		
		checkGooglePlayServicesAndInit(context);
	}
	
	public boolean isSDKLive() {
		return isSdkLive;
	}
	
	public boolean isGeofencingEnabled() {
		return !geofencingDisabled;
	}
	
	/**
	 * True while geofencing is initialised and not disabled (a 400 from the server disables it).
	 */
	public boolean isUserAuthorized() {
		return isInitCalled && !geofencingDisabled;
	}
	
	private int resultCode;
	private boolean isSdkLive;
	
	/**
	 * The argument becomes the event listener if it implements R1GeofenceListener, and triggers a
	 * pending init if it is an Activity. A context that is neither only refreshes location and
	 * beacon scanning.
	 */
	public void onStart(Context listener) {
		if (isGeofencingEnabled()) {
			if (listener instanceof R1GeofenceListener) {
				mR1GeofenceListener = (R1GeofenceListener) listener;
			}
			// While the Play Services dialog is showing, nothing else runs.
			if(gpsDialog != null && gpsDialog.isShowing()){
				return;
			}
			
			if (listener instanceof Activity) {
				if (!isInitCalled) {
					checkGooglePlayServicesAndInit(listener);
					return;
				}
			}
			long diff = System.currentTimeMillis() - sLast_location_update;
			logger.info("Diff " + diff + "Location update time " + sLast_location_update);
			// Example: with the last update at 0, diff equals the current time, far above 600000,
			// so updates start. A second onStart five minutes later (diff 300000) skips them.
			if(sLast_location_update >= 0 && diff > 0 && diff > LOCATION_UPDATE_ON_START) {
				R1LocationClient.getInstance().startPeriodicUpdates();
				sLast_location_update = System.currentTimeMillis();
			}
			
			R1BeaconManager.getInstance().scanInForegroundMode();
		}
	}
	
	public void setGeofenceStatusObject(final JSONObject obj, final Context context) throws JSONException {
		// Enabling clears the disable and re-runs init with the app id given to the last init (the
		// disable cleared the cached one). Disabling acts only while geofencing is still on, so a
		// repeated status does nothing.
		if (obj.getBoolean("enabled") && geofencingDisabled){
			geofencingDisabled = false;
			initGeofenceSDK(context, mApplicationId);
		} else if (!obj.getBoolean("enabled") && !geofencingDisabled){
			disableGeofencing();
		}
	}
	
	public void onStop(Context listener) {
		if(gpsDialog != null && gpsDialog.isShowing()) {
			gpsDialog.cancel();
		}
		if (isInitCalled) {
			R1BeaconManager.getInstance().scanInBackgroundMode();
		}
	}

	public void setLogEventListener(R1EventLogListener listener) {
		// The caller's listener is accepted only for one specific package name; any other app, or
		// a null listener, gets the default R1EventLogger.
		if (!getApplicationContext().getPackageName().equals("com.valdedex.r1geofencedev") || listener == null) {
			mEventListener = R1EventLogger.getInstance();
		} else {
			mEventListener = listener;
		}
	}
	
	public void setSecretKey(String key) {
		mSecretKey = key;
	}
	
	public void disableGeofencingInSdk() {
		// This flag marks a disable requested through this method, such as from the properties
		// file, as distinct from one made by setGeofenceStatusObject.
		geofencingDisableFromSDK = true;
		disableGeofencing();
	}
	
	public boolean isGeofencingDisabledFromSDK() {
		return geofencingDisableFromSDK;
	}
	
	public void disableGeofencing() {
		// An Invalid Credentials error event is posted on every disable once a context exists.
		if (mEventListener != null && getApplicationContext() != null) {
			final R1LogEvent event = new R1LogEvent("Error", "Invalid Credentials", null);
			mEventListener.onLogEventReceived(event);
		}
		geofencingDisabled = true;
		R1LocalCache.getInstance().clearAppCredentials();
		if (getGeofenceReceiver() != null) {
			getGeofenceReceiver().cancelLocationAlarm();
		}
		gUUID = null;
		// The receivers that init registered go, so an init after this one registers the only ones.
		if (isInitCalled) {
			mApplicationContext.unregisterReceiver(geofenceReceiver);
			mApplicationContext.unregisterReceiver(locationAlarmReceiver);
		}
		// Clearing the static flag resets the init guard that onStop and onStart check.
		isInitCalled = false;
		// The geofences are removed from the location client before it is disconnected.
		R1GeofenceManager.getInstance().cleanup();
		try {
			// Errors while stopping the location client are ignored so the remaining managers are
			// still cleaned up.
			R1LocationClient.getInstance().stopPeriodicUpdates();
			R1LocationClient.getInstance().disconnectLocationClient();
		} catch (Throwable t) { }
		R1BeaconManager.getInstance().cleanup();
		R1NetworkManager.getInstance().cleanup();
	}
}
