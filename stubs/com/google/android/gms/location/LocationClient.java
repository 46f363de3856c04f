/*
 * Stand-in for Google Play services' LocationClient (the Play services app on the device tracks locations and
 * geofences for the apps). connect() connects on the main thread and calls the connection callbacks; the client then
 * keeps, for the whole device, the location update requests and the geofences it is given (each with its
 * PendingIntent) until they are removed, and answers its result listeners on the main thread. When a test or the
 * example reports a location (report) or a geofence transition (reportTransition), it fires the kept PendingIntents
 * with the extras its static readers read.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient {

    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    private static final String EXTRA_ERROR_CODE = "gms_error_code";

    // What the Play services app keeps for the device.
    private static final List<PendingIntent> updateRequests = new ArrayList<PendingIntent>();
    private static final Map<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();
    private static final Map<String, PendingIntent> geofenceIntents = new LinkedHashMap<String, PendingIntent>();
    private static Location lastLocation;
    private static Context deviceContext;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<GooglePlayServicesClient.ConnectionCallbacks> connectionCallbacks =
            new ArrayList<GooglePlayServicesClient.ConnectionCallbacks>();
    private boolean connected;
    private boolean connecting;

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        deviceContext = context.getApplicationContext();
        this.connectionCallbacks.add(connectionCallbacks);
    }

    public synchronized void registerConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        if (!connectionCallbacks.contains(callbacks)) {
            connectionCallbacks.add(callbacks);
        }
    }

    public synchronized void unregisterConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<GooglePlayServicesClient.ConnectionCallbacks> callbacks;
                synchronized (LocationClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                    callbacks = new ArrayList<GooglePlayServicesClient.ConnectionCallbacks>(connectionCallbacks);
                }
                for (GooglePlayServicesClient.ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public Location getLastLocation() {
        checkConnected();
        synchronized (LocationClient.class) {
            return lastLocation;
        }
    }

    public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        checkConnected();
        synchronized (LocationClient.class) {
            if (!updateRequests.contains(callbackIntent)) {
                updateRequests.add(callbackIntent);
            }
        }
    }

    public void removeLocationUpdates(PendingIntent callbackIntent) {
        checkConnected();
        synchronized (LocationClient.class) {
            updateRequests.remove(callbackIntent);
        }
    }

    public void addGeofences(List<Geofence> geofenceList, PendingIntent pendingIntent,
            final OnAddGeofencesResultListener listener) {
        checkConnected();
        final String[] ids = new String[geofenceList.size()];
        synchronized (LocationClient.class) {
            for (int i = 0; i < ids.length; i++) {
                ids[i] = geofenceList.get(i).getRequestId();
                geofences.put(ids[i], geofenceList.get(i));
                geofenceIntents.put(ids[i], pendingIntent);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
            }
        });
    }

    public void removeGeofences(final PendingIntent pendingIntent, final OnRemoveGeofencesResultListener listener) {
        checkConnected();
        synchronized (LocationClient.class) {
            for (String id : new ArrayList<String>(geofenceIntents.keySet())) {
                if (geofenceIntents.get(id).equals(pendingIntent)) {
                    geofenceIntents.remove(id);
                    geofences.remove(id);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveGeofencesByPendingIntentResult(LocationStatusCodes.SUCCESS, pendingIntent);
            }
        });
    }

    public void removeGeofences(List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener) {
        checkConnected();
        final String[] ids = geofenceRequestIds.toArray(new String[0]);
        synchronized (LocationClient.class) {
            for (String id : ids) {
                geofenceIntents.remove(id);
                geofences.remove(id);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS, ids);
            }
        });
    }

    public static boolean hasError(Intent intent) {
        return intent.hasExtra(EXTRA_ERROR_CODE);
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids == null) {
            return null;
        }
        List<Geofence> triggering = new ArrayList<Geofence>();
        synchronized (LocationClient.class) {
            for (String id : ids) {
                if (geofences.containsKey(id)) {
                    triggering.add(geofences.get(id));
                }
            }
        }
        return triggering;
    }

    /**
     * The device moved: keeps the location as the last one and delivers it to every update request.
     */
    public static void report(Location location) {
        List<PendingIntent> requests;
        synchronized (LocationClient.class) {
            lastLocation = location;
            requests = new ArrayList<PendingIntent>(updateRequests);
        }
        for (PendingIntent request : requests) {
            Intent fillIn = new Intent();
            fillIn.putExtra(KEY_LOCATION_CHANGED, location);
            send(request, fillIn);
        }
    }

    /**
     * The device entered or left registered geofences: fires each one's PendingIntent with the transition and the
     * triggering geofences. Ids that are not registered are not reported.
     */
    public static void reportTransition(int transition, String... requestIds) {
        Map<PendingIntent, List<String>> byIntent = new LinkedHashMap<PendingIntent, List<String>>();
        synchronized (LocationClient.class) {
            for (String id : requestIds) {
                PendingIntent pendingIntent = geofenceIntents.get(id);
                if (pendingIntent != null) {
                    if (!byIntent.containsKey(pendingIntent)) {
                        byIntent.put(pendingIntent, new ArrayList<String>());
                    }
                    byIntent.get(pendingIntent).add(id);
                }
            }
        }
        for (Map.Entry<PendingIntent, List<String>> entry : byIntent.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(EXTRA_TRANSITION, transition);
            fillIn.putExtra(EXTRA_GEOFENCE_IDS, entry.getValue().toArray(new String[0]));
            send(entry.getKey(), fillIn);
        }
    }

    /**
     * The geofences registered on the device, in the order they were added.
     */
    public static synchronized List<Geofence> getGeofences() {
        return new ArrayList<Geofence>(geofences.values());
    }

    /**
     * How many location update requests the device keeps.
     */
    public static synchronized int getUpdateRequestCount() {
        return updateRequests.size();
    }

    private static void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(deviceContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            synchronized (LocationClient.class) {
                updateRequests.remove(pendingIntent);
            }
        }
    }

    private void checkConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }
}
