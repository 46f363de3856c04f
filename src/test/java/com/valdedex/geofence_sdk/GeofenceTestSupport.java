package com.valdedex.geofence_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import com.google.android.gms.location.LocationClient;
import com.valdedex.beacon.BeaconManager;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.geofence.R1BeaconManager;
import com.valdedex.geofence_sdk.geofence.R1GeofenceManager;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.geofence.R1LocationClient;
import com.valdedex.geofence_sdk.log.R1LogEvent;
import com.valdedex.geofence_sdk.network.R1Connectivity;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackEnd;

/**
 * What the geofencing tests share: a fresh SDK and stand-ins for each test (the SDK keeps its state in singletons,
 * which live as long as the test JVM), the server's answers and a bounded wait.
 */
public final class GeofenceTestSupport {

    private GeofenceTestSupport() {
    }

    /** Stops what the last test's SDK left running and forgets the singletons, the stand-ins' state and the logs. */
    public static void reset() throws Exception {
        Object network = get(R1NetworkManager.class, "sInstance");
        if (network != null) {
            Method clearTimers = R1NetworkManager.class.getDeclaredMethod("clearTimers");
            clearTimers.setAccessible(true);
            clearTimers.invoke(network);
        }
        Application app = RuntimeEnvironment.getApplication();
        set(R1GeofenceSDKManager.class, "isInitCalled", false);
        R1GeofenceSDKManager.sLast_location_update = 0;
        for (Class<?> singleton : new Class<?>[]{R1GeofenceSDKManager.class, R1LocalCache.class, R1NetworkManager.class,
                R1Connectivity.class, R1LocationClient.class, R1GeofenceManager.class, R1EventManager.class,
                R1GeofencePolicy.class}) {
            set(singleton, "sInstance", null);
        }
        set(R1BeaconManager.class, "mInstance", null);
        set(BeaconManager.class, "instance", null);
        for (String kept : new String[]{"updateRequests", "geofences", "geofenceIntents"}) {
            Object collection = get(LocationClient.class, kept);
            if (collection instanceof Map) {
                ((Map<?, ?>) collection).clear();
            } else {
                ((Collection<?>) collection).clear();
            }
        }
        set(LocationClient.class, "lastLocation", null);
        R1LogEvent.clearEventList();
        // The SDK's first R1PushConfig.getInstance reads r1connect.properties (geofencing.enable=true): as in an app
        // that has started the SDK, that happens before the test starts geofencing itself.
        R1PushConfig.getInstance(app);
    }

    /**
     * An app with a location permission starts geofencing for appId and its Activity (the listener) starts; the
     * first location goes out in the first batch, and the server's answer is handled until the listener hears added.
     */
    public static ListeningActivity startWithRegions(BackEnd backEnd, String appId, JSONObject answer, String added)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        backEnd.giveGeofenceAnswer(appId, answer);
        R1GeofenceSDKManager.getInstance().initGeofenceSDK(app, appId);
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).create().get();
        R1Emitter.getInstance().onStart(activity);
        waitFor("the location client", () -> LocationClient.getUpdateRequestCount() == 1);
        LocationClient.report(location(48.80, 2.30));
        waitFor("the regions", () -> activity.heard.contains(added));
        waitFor("the answer's handling", () -> !R1NetworkManager.getInstance().isNetworkRequestBusy());
        return activity;
    }

    /** The server's answer: regions given as {id, type, lat, lng, name[, uuid, major, minor]} and the policies. */
    public static JSONObject answer(int pollSeconds, int flushSeconds, int maxQueue, int batchSize, Object[]... regions)
            throws Exception {
        JSONArray array = new JSONArray();
        for (Object[] r : regions) {
            JSONObject region = new JSONObject().put("id", r[0]).put("type", r[1]).put("lat", r[2]).put("lng", r[3])
                    .put("radius", 100).put("meta_data", new JSONObject().put("name", r[4]));
            if (r.length > 5) {
                region.put("uuid", r[5]).put("major_value", r[6]).put("minor_value", r[7]);
            }
            array.put(region);
        }
        JSONObject policies = new JSONObject().put("polling_frequency", pollSeconds)
                .put("queue_flush_frequency", flushSeconds).put("max_queue_size", maxQueue)
                .put("batch_size", batchSize);
        return new JSONObject().put("regions", array).put("policies", policies);
    }

    public static Location location(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
