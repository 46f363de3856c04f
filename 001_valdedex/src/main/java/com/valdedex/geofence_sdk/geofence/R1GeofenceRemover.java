/*
 * Removes registered geofences through the shared location client, either all those tied to a
 * PendingIntent or a given list of request ids. Each remove call stores the request type and its
 * target in fields. It then calls continueRemoveGeofences at once if the shared client is
 * connected. Otherwise it registers this object for connection callbacks and connects, so that
 * onConnected later resumes the same stored request. Results arrive in the two result callbacks,
 * which update the geofence manager, notify the SDK's geofence listener when one is set, and send
 * a log event. A connection failure either starts Play services resolution on the context or sends
 * a local error broadcast.
 */
package com.valdedex.geofence_sdk.geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * This class track state of current request, remove geofence request,
 * and handles exception thrown by Google play service.
 * 
 */
class R1GeofenceRemover implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationClient.OnRemoveGeofencesResultListener {

	/**
	 * Used in onConnectionFailed, both as the Activity for resolution and as the context for the
	 * local error broadcast.
	 */
	private Context mContext;
	private PendingIntent mCurrentIntent;
	private List<String> mCurrentGeofences;
	/**
	 * Selects which target field continueRemoveGeofences reads, so one of the remove methods must
	 * set it before that method runs.
	 */
	private R1GeofenceUtils.REMOVE_TYPE mRequestType;
	/**
	 * When true, both remove methods log an error and do nothing. This class writes it only in the
	 * constructor, in setInProgressFlag and in onConnectionFailed.
	 */
	private boolean mInProgress;
	private static OutputLogger logger = new OutputLogger(
			R1GeofenceRequester.class.getName());

	/**
	 * The context must be an Activity if connection resolution can occur, because
	 * onConnectionFailed casts it to one.
	 */
	R1GeofenceRemover(Context activityContext) {
		mContext = activityContext;
		mCurrentGeofences = null;
		mInProgress = false;
	}

	public void setInProgressFlag(boolean flag) {
		mInProgress = flag;
	}

	public boolean getInProgressFlag() {
		return mInProgress;
	}

	/**
	 * Internal function, call this to remove a set of geofences by intent.
	 * 
	 * @param requestIntent
	 */
	public void removeGeofencesByIntent(PendingIntent requestIntent) {
		if (!mInProgress) {
			mRequestType = R1GeofenceUtils.REMOVE_TYPE.INTENT;
			// Stored so that onConnected can issue the same request once a pending connect
			// finishes.
			mCurrentIntent = requestIntent;
			if (R1LocationClient.getInstance().getLocationClient().isConnected()) {
				continueRemoveGeofences();
			} else {
				requestConnection();
			}
		} else {
			logger.error("Unsupported operation");
		}
	}

	/**
	 * Make a call to service API based on intent or list of Ids
	 */
	private void continueRemoveGeofences() {
		// Both branches pass this object as the result listener, so the outcome arrives in the
		// pending-intent or request-id result callback to match.
		switch (mRequestType) {
		case INTENT:
			R1LocationClient.getInstance().getLocationClient()
					.removeGeofences(mCurrentIntent, this);
			break;
		case LIST:
			R1LocationClient.getInstance().getLocationClient()
					.removeGeofences(mCurrentGeofences, this);
			break;
		}
	}

	/**
	 * Internal function, call this to connect to location service client.
	 */
	private void requestConnection() {
		// Callbacks are registered before connect so that onConnected reaches this object.
		// onConnected unregisters them so that later connections of the shared client don't repeat
		// the removal.
		R1LocationClient.getInstance().getLocationClient().registerConnectionCallbacks(this);
		R1LocationClient.getInstance().getLocationClient().connect();
	}

	/**
	 * API call, use this call to remove list of geofence registered against
	 * this Id
	 * 
	 * @param geofenceIds
	 * @throws IllegalArgumentException
	 * @throws UnsupportedOperationException
	 */
	public void removeGeofencesById(List<String> geofenceIds)
			throws IllegalArgumentException, UnsupportedOperationException {
		// A null or empty list only logs at info level; no connection is made and no service call
		// is issued.
		if (null != geofenceIds && geofenceIds.size() != 0) {
			if (!mInProgress) {
				mRequestType = R1GeofenceUtils.REMOVE_TYPE.LIST;
				// Keeps the caller's list reference for use after a pending connect completes.
				mCurrentGeofences = geofenceIds;
				if (R1LocationClient.getInstance().getLocationClient().isConnected()) {
					continueRemoveGeofences();
				} else {
					requestConnection();
				}
			} else {
				logger.error("Unsupported error exception");
			}
		} else {
			logger.info("Nothing to removed.");
		}
	}

	/*
	 * Handle the result of remove geofences by Intent.
	 */
	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode,
			PendingIntent requestIntent) {
		// If removing the geofences was successful

		if (statusCode == LocationStatusCodes.SUCCESS) {

			// Reads the manager's geofence list before the next two lines clear the map and the
			// store, so the listener sees what was held when the removal succeeded.
			if (R1GeofenceSDKManager.getInstance().getR1GeofenceListener()!=null)
				R1GeofenceSDKManager.getInstance().getR1GeofenceListener()
					.onR1GeofencesRemoved(R1GeofenceManager.getInstance().getR1GeofenceListFromMap());
			R1GeofenceManager.getInstance().clearR1GeofenceMap();
			R1GeofenceManager.getInstance().clearAllGeofenceFromStore();

                // On success the log event carries the status code as its text.
                R1GeofenceSDKManager.getInstance()
					.getLogEventListener()
					.onLogEventReceived(
							new R1LogEvent("Registration",
									"Region Removed Sucess", String
											.valueOf(statusCode)));
                logger.debug("Geofences removal is successful");
		} else {
            R1GeofenceSDKManager.getInstance()
                    .getLogEventListener()
                    .onLogEventReceived(
                            new R1LogEvent("Error",
                                    "Error removing fences", String
                                    .valueOf(statusCode)));
                    logger.debug("Geofences removal is failed");
       }
	}

	/**
	 * Handle the result of remove geofences by requestIds.
	 */
	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode,
			String[] geofenceRequestIds) {
		// If removing the geofences was successful
		if (LocationStatusCodes.SUCCESS == statusCode) {
			ArrayList<R1Geofence> removedgeofences = new ArrayList<R1Geofence>();
			// Each id the service reports is removed from the manager. When the removed entry has
			// a region, beacon monitoring of that region is stopped too.
			for (String id : geofenceRequestIds) {
				R1Geofence removed = R1GeofenceManager.getInstance().removeR1Geofence(id);
				if (removed != null && removed.getRegion() != null) {
					R1BeaconManager.getInstance().stopMonitorRegion(removed.getRegion());
				}
				// A null result from removeR1Geofence is still added, so the list holds one entry
				// per reported id.
				removedgeofences.add(removed);
			}
			if (R1GeofenceSDKManager.getInstance().getR1GeofenceListener()!=null)
				R1GeofenceSDKManager.getInstance().getR1GeofenceListener()
						.onR1GeofencesRemoved(removedgeofences);
			R1GeofenceSDKManager
					.getInstance()
					.getLogEventListener()
					.onLogEventReceived(
							new R1LogEvent("Registration",
									"Region Removed Sucess",
									Arrays.toString(geofenceRequestIds)));
			logger.info("Geofences by Ids removal is successful");
		} else {
			R1GeofenceSDKManager
					.getInstance()
					.getLogEventListener()
					.onLogEventReceived(
							new R1LogEvent("Registration",
									"Error removing fences",
									Arrays.toString(geofenceRequestIds)));

		}
	}

	/*
	 * Called when the client is connected to location service
	 * 
	 * @see
	 * com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks
	 * #onConnected(android.os.Bundle)
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Unregisters first so that a later reconnect doesn't call this object again, then runs
		// the stored request.
		R1LocationClient.getInstance().getLocationClient().unregisterConnectionCallbacks(this);
		continueRemoveGeofences();
	}

	/*
	 * Callback classes bellow for state of connect/disconnect
	 */
	@Override
	public void onDisconnected() {
		logger.debug("Disconnected Location client");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Cleared first so that a new removal can be requested after the failure.
		mInProgress = false;
		if (connectionResult.hasResolution()) {

			try {
				// Here mContext must be an Activity. 9000 is the request code that Activity
				// receives with the resolution result.
				connectionResult.startResolutionForResult((Activity) mContext,
						9000);

			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			// Without a resolution, the error code goes out as a local broadcast with this action
			// and category, for receivers in the same process.
			Intent errorBroadcastIntent = new Intent(
					"com.valdedex.geofence_sdk.ACTION_CONNECTION_ERROR");
			errorBroadcastIntent
					.addCategory("com.valdedex.geofence_sdk.CATEGORY_LOCATION_SERVICES")
					.putExtra(
							"com.valdedex.geofence_sdk.EXTRA_CONNECTION_ERROR_CODE",
							connectionResult.getErrorCode());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(
					errorBroadcastIntent);
		}

	}
}
