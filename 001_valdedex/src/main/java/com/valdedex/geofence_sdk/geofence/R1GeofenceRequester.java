/*
 * Registers the geofences gathered in a list with the shared location client, and transitions are
 * delivered through a broadcast PendingIntent. Callers add Geofence objects with addGeofenceToList
 * and then call addGeofences. If the shared client is not connected, this object registers for
 * connection callbacks and connects; onConnected then unregisters and calls addGeofences again. On
 * success, each accepted request id is mapped back to the SDK's geofence object, the list goes to
 * the SDK listener when one is set, and the count is logged as an event.
 */
package com.valdedex.geofence_sdk.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;

import java.util.ArrayList;

class R1GeofenceRequester implements LocationClient.OnAddGeofencesResultListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	private final Context mContext;
	private PendingIntent mGeofencePendingIntent;
	private boolean mInProgress;
	/**
	 * Nothing here empties this list after an add; only clearGeofenceFromList does, so entries
	 * stay for the next addGeofences call.
	 */
	private ArrayList<Geofence> mGeofenceList;

	private static OutputLogger logger = new OutputLogger(R1GeofenceRequester.class.getName());
    /**
     * Action set on the transition Intent. ReceiveTransitionsIntentReceiver handles any action
     * other than the location key as a transition.
     */
    public static final String GEOFENCE_RECEIVER_KEY = "com.valdedex.geofence_sdk.geofence.ACTION_RECEIVE_GEOFENCE";

	public R1GeofenceRequester(Context context) {
		mContext = context;
		mGeofenceList = new ArrayList<Geofence>();
		mGeofencePendingIntent = null;
		mInProgress = false;
	}

	public void setInProgressFlag(boolean flag) {
		mInProgress = flag;
	}

	public boolean getInProgressFlag() {
		return mInProgress;
	}

	// Get pending intent for request
	public PendingIntent getRequestPendingIntent() {
		// Returns the cached PendingIntent once addGeofences has created one; before that it
		// builds a new one without caching it.
		return createRequestPendingIntent();
	}

	public void addGeofenceToList(Geofence g) {
		// Null geofences are dropped without any log.
		if (g != null)
			mGeofenceList.add(g);
	}

	public void clearGeofenceFromList() {
		if (mGeofenceList != null)
			mGeofenceList.clear();
	}

	public void addGeofences() {
		logger.info("Going to Add geofences " + mGeofenceList.size());
		// With an empty list, no PendingIntent is created, nothing is sent and no connection is
		// attempted.
		if (mGeofenceList.size() > 0) {
			// Cached in the field so that later calls reuse the same PendingIntent.
			mGeofencePendingIntent = createRequestPendingIntent();
            if (R1LocationClient.getInstance().isLocationClientConnected()) {
                R1LocationClient.getInstance().getLocationClient().addGeofences(mGeofenceList, mGeofencePendingIntent, this);
            } else {
                // Registered before connect so that onConnected, which repeats this method,
                // reaches this object.
                R1LocationClient.getInstance().getLocationClient().registerConnectionCallbacks(this);
                R1LocationClient.getInstance().getLocationClient().connect();
            }
		}
	}

	/**
	 * A fixed action with request code 0 means each call in this process resolves to the same
	 * system PendingIntent.
	 */
	private PendingIntent createRequestPendingIntent() {
		// If the PendingIntent already exists
		if (null != mGeofencePendingIntent) {

			// Return the existing intent
			return mGeofencePendingIntent;

			// If no PendingIntent exists
		} else {

			// Create an Intent for the geofence broadcast receiver
			Intent intent = new Intent(GEOFENCE_RECEIVER_KEY);
			/*
			 * Return a PendingIntent that delivers the broadcast. Always create
			 * a PendingIntent sent to Location Services with
			 * FLAG_UPDATE_CURRENT, so that sending the PendingIntent again
			 * updates the original. Otherwise, Location Services can't match
			 * the PendingIntent to requests made with it.
			 */
			return PendingIntent.getBroadcast(mContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Turn off the in progress flag
		mInProgress = false;

		// A resolvable error is only logged; otherwise broadcast the error code
		if (connectionResult.hasResolution()) {
            logger.error("Connection resoultion problem");
		} else {
			Intent errorBroadcastIntent = new Intent(
					"com.valdedex.geofence_sdk.ACTION_CONNECTION_ERROR");
			errorBroadcastIntent
					.addCategory(
							"com.valdedex.geofence_sdk.CATEGORY_LOCATION_SERVICES")
					.putExtra(
							"com.valdedex.geofence_sdk.EXTRA_CONNECTION_ERROR_CODE",
                            connectionResult.getErrorCode());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(
					errorBroadcastIntent);
		}

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Connection established.

		// Continue the process of adding geofences
		R1LocationClient.getInstance().getLocationClient().unregisterConnectionCallbacks(this);
		// Runs addGeofences again, which now finds the client connected and sends the request. The
		// callbacks were removed just above, so a later reconnect doesn't resend it.
		addGeofences();

	}

	@Override
	public void onDisconnected() {
		// Clears the flag on disconnect, in the same way as onConnectionFailed.
		mInProgress = false;
	}

	/**
	 * Implementation of OnAddGeofencesResultListener
	 */
	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		// If adding the geofences succeeded
		if (LocationStatusCodes.SUCCESS == statusCode) {
			logger.info("Geofences Added sucessfully");
			ArrayList<R1Geofence> addedgeofences = new ArrayList<R1Geofence>();
			for (String id : geofenceRequestIds) {
				// The listener gets one entry per accepted id, in the order the service reported
				// them.
				addedgeofences.add(R1GeofenceManager.getInstance().getR1Geofence(id));
			}
			if (R1GeofenceSDKManager.getInstance().getR1GeofenceListener()!=null)
				R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1GeofencesAdded(addedgeofences);
			R1GeofenceSDKManager
					.getInstance()
					.getLogEventListener()
					.onLogEventReceived(
							new R1LogEvent("Registration",
									"Region Registered", String.valueOf(geofenceRequestIds.length)));

		} else {
			logger.info("Geofences Added failed");
			// The failure event puts the status code in its message and the id count in its text;
			// with two ids the text is "2".
			R1GeofenceSDKManager
					.getInstance()
					.getLogEventListener()
					.onLogEventReceived(
							new R1LogEvent("Registration",
									"Region Registered Failed Status " +statusCode, String.valueOf(geofenceRequestIds.length)));
		}

	}
}
