/*
 * Holds one shared Play services LocationClient for the SDK and drives periodic high-accuracy
 * location updates that arrive as broadcasts. initLocationClient builds the request and the client
 * and starts a connect. The onConnected callback then logs an event and calls
 * startPeriodicUpdates, which registers the update PendingIntent. The remover and the requester
 * reach the same client through getLocationClient and add their own connection callbacks to it.
 * Updates are requested with a PendingIntent, so they reach the receiver through the
 * LOCATION_RECEIVER_KEY action instead of through onLocationChanged.
 */
package com.valdedex.geofence_sdk.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;

public class R1LocationClient implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Created by initLocationClient. startPeriodicUpdates passes it to the client, so
	 * initLocationClient must run before updates can start.
	 */
	private LocationRequest mLocationRequest;
	private Context mContext;

	private LocationClient mLocationClient;

	private PendingIntent mLocationPendingIntent;

	/**
	 * Created lazily in getInstance, which is synchronized so that concurrent first calls share
	 * one instance.
	 */
	private static R1LocationClient sInstance;

	public static final String LOCATION_RECEIVER_KEY = "com.valdedex.geofence_sdk.geofence.ACTION_RECEIVE_LOCATION";

	private static OutputLogger logger = new OutputLogger(R1LocationClient.class.getName());

	// Singleton class
	public static synchronized R1LocationClient getInstance() {

		if (sInstance == null)
			sInstance = new R1LocationClient();

		return sInstance;
	}

	public void initLocationClient(Context context) {
		// Rebuilds when either the client or the request is missing. Otherwise it only reconnects
		// the existing client and keeps the first context.
		if (mLocationClient == null || mLocationRequest == null) {
			mLocationRequest = LocationRequest.create();
			this.mContext = context;
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			// This object is both the connection listener and the failure listener, so onConnected
			// fires when the connect completes.
			mLocationClient = new LocationClient(mContext, this, this);
			logger.info("Going to connect to location client");
			mLocationClient.connect();

		} else {
			// A client that a disable disconnected connects again
			mLocationClient.connect();
		}
    }

    /**
     * Returns false when no client exists, and unlike getLocationClient it never creates one.
     */
    protected boolean isLocationClientConnected() {
        if (mLocationClient == null) {
            return false;
        } else {
            return mLocationClient.isConnected();
        }
    }

    protected LocationClient getLocationClient() {
        if (mLocationClient != null) {
            return mLocationClient;
        } else {
            // Creates the client without connecting it, using whatever mContext holds; only
            // initLocationClient sets that field.
            mLocationClient = new LocationClient(mContext, this, this);
            return mLocationClient;
        }
    }

	// Get pending intent for request
	private PendingIntent createRequestPendingIntent() {

		// If the PendingIntent already exists
		if (null != mLocationPendingIntent) {

			// Return the existing intent
			return mLocationPendingIntent;

			// If no PendingIntent exists
		} else {

			// Create an Intent for the location broadcast receiver
			Intent intent = new Intent(LOCATION_RECEIVER_KEY);

			// The result is not stored in the field, so each call builds the PendingIntent again.
			// Because the action and request code 0 are the same, the system returns a matching
			// one, and this lets stopPeriodicUpdates remove what startPeriodicUpdates registered.
			return PendingIntent.getBroadcast(mContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	public void startPeriodicUpdates() {
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                mLocationClient.requestLocationUpdates(mLocationRequest, createRequestPendingIntent());
            } else {
                // When the client is not connected, this only connects; onConnected then calls
                // this method again to register the updates.
                mLocationClient.connect();
            }
        }

    }

    public void stopPeriodicUpdates() {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(createRequestPendingIntent());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        logger.info("Location update is called");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        logger.error("Connection failed");
    }

    @Override
    public void onConnected(Bundle data) {
        logger.info("Google Playstore service was connected. Starting periodic update");
        R1GeofenceSDKManager.getInstance().getLogEventListener()
                .onLogEventReceived(
                        new R1LogEvent("Registration",
                                "Play store connected", null));

        startPeriodicUpdates();
    }

    public void disconnectLocationClient() {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.disconnect();
        }
    }

    @Override
    public void onDisconnected() {
        R1GeofenceSDKManager.getInstance().getLogEventListener()
                .onLogEventReceived(
                        new R1LogEvent("Registration",
                                "Play store disconnected", null));
        logger.error("Google play store disconneted!");
    }

}
