/*
 * Wraps a fused location client as a process-wide singleton and forwards each received location to
 * R1Emitter. The client is built on the first getInstance call, and only if Play services reports
 * success. connect starts the connection. onConnected delivers the last known fix and then
 * requests updates, taking interval, displacement and priority from LocationPreferences.
 * startedUpdates keeps updates from being requested twice and is cleared by stop and disconnect.
 * When Play services is missing, the client stays null and connect, start and stop do nothing.
 */
package com.valdedex.emitter.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.valdedex.emitter.R1Emitter;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    public static final String ANDROID_PERMISSION_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    public static final String ANDROID_PERMISSION_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

    private final static LocationHelper instance = new LocationHelper();

    // Fastest location updates interval in ms
    private static final long FASTEST_INTERVAL = 3000;

    // Define an object that holds accuracy and frequency parameters
    private LocationRequest locationRequest;

    private GoogleApiClient googleApiClient;
    /**
     * Set even when Play services is missing, so later getInstance calls never retry building the
     * client.
     */
    private boolean isInited;
    private Context applicationContext;

    private Location lastLocation;

    /**
     * volatile makes writes from the service and from the client callbacks visible across threads.
     */
    private volatile boolean startedUpdates;

    private LocationHelper() {
    }

    public static LocationHelper getInstance(Context context) {
        if (context == null) {
            // A null context is rejected even after the helper has been initialised.
            throw new IllegalArgumentException("Context cant be NULL");
        }
        if (!instance.isInited)
            instance.init(context);

        return instance;

    }

    public void init(Context context) {
        applicationContext = context.getApplicationContext();
        if (checkPlayServices(context)) {
            googleApiClient = new GoogleApiClient.Builder(applicationContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        isInited = true;
    }

    public void connect() {
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    public void disconnect() {
        // Cleared first so that a later startLocationUpdates can request updates again.
        startedUpdates = false;
        if (googleApiClient != null) {
            // Updates are removed while the client is still connected, because removal only
            // happens on a connected client.
            stopLocationUpdates(applicationContext);
            if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
                googleApiClient.disconnect();
            }
        }
    }

    protected LocationRequest createLocationRequest(Context context) {

        int distance = LocationPreferences.getLocationPreferences(context).getUpdateLocationDistance();
        // The preference timeout is in seconds, so 30 becomes 30000 ms.
        long updateInterval = LocationPreferences.getLocationPreferences(context).getUpdateLocationTimeout() * 1000L;

        // A distance of 0 becomes a smallest displacement of 1 metre.
        if (distance == 0) {
            distance = 1;
        }

        // Intervals under one second, such as a timeout of 0, are raised to 1000 ms. The 3000 ms
        // fastest interval still limits deliveries to one every 3 seconds.
        if (updateInterval < 1000) {
            updateInterval = 1000;
        }

        locationRequest = new LocationRequest();
        locationRequest.setInterval(updateInterval);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        // The GPS preference selects high accuracy; otherwise balanced power accuracy is used.
        if (LocationPreferences.getLocationPreferences(context).isEnableGPSLocation()) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        locationRequest.setSmallestDisplacement(distance);

        return locationRequest;
    }

    public void startLocationUpdates(Context context) {
        // Requires Play services, a location permission, no updates already started and a connected
        // client. The flag is set before the request, so a repeat call returns early.
        if (isLocationEnabled(context) && !startedUpdates && googleApiClient != null && googleApiClient.isConnected()) {

            startedUpdates = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, createLocationRequest(context), this);
        }
    }

    private boolean checkPermissions(Context context) {
        // Either the coarse or the fine permission is enough. A null context gives false.
        return context != null && (context.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED ||
                context.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED);
    }

    public void stopLocationUpdates(Context context) {
        startedUpdates = false;

        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    googleApiClient, this);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Delivering the cached fix first gives R1Emitter a location before the first update
        // arrives. Without a location permission there is no fix to read.
        Location lastKnownLocation = checkPermissions(applicationContext) ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;
        if (lastKnownLocation != null) {
            onLocationChanged(lastKnownLocation);
        }
        startLocationUpdates(applicationContext);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private boolean checkPlayServices(Context context) {
        // Any Throwable, such as the Play services library being absent at runtime, is treated as
        // unavailable.
        try {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int resultCode = availability.isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            }
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * Checks only Play services, not permissions. isLocationEnabled checks both.
     */
    public boolean isLocationAvailable(Context context) {
        return checkPlayServices(context);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is ignored, so the previous fix stays in place.
        if (location != null) {
            lastLocation = location;
            R1Emitter.getInstance().setLastKnownLocation(location);
        }
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public void updateLocation() {}

    public void resetUpdateStarted() {}

    /**
     * Replaces the cached fix without telling R1Emitter.
     */
    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public boolean isLocationEnabled(Context context) {
        return checkPermissions(context) && checkPlayServices(context);
    }
}
