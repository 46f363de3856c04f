package com.valdedex.geofence_sdk;

import static com.valdedex.geofence_sdk.GeofenceTestSupport.answer;
import static com.valdedex.geofence_sdk.GeofenceTestSupport.location;
import static com.valdedex.geofence_sdk.GeofenceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.valdedex.beacon.BeaconManager;
import com.valdedex.geofence_sdk.geofence.R1BeaconManager;
import com.valdedex.geofence_sdk.geofence.R1GeofenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class GeofencingDisableTest {

    // Job 7: the status object, the SDK switch (geofencing.enable=false) and an HTTP 400 each stop it all, and the
    // listener hears the regions removed.
    @Test
    public void eachWayToDisableStopsGeofencingAndSending() throws Exception {
        for (int way = 0; way < 3; way++) {
            GeofenceTestSupport.reset();
            Application app = RuntimeEnvironment.getApplication();
            BackEnd backEnd = BackEnd.start();
            backEnd.clear();
            ListeningActivity activity = GeofenceTestSupport.startWithRegions(backEnd, "app-7", answer(1, 0, 100, 10,
                    new Object[]{"g1", "Geofence", 48.85, 2.35, "Louvre"},
                    new Object[]{"b1", "Beacon", 48.85, 2.35, "Entrance", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 7, 3}),
                    "added [b1]");
            assertEquals(1, LocationClient.getGeofences().size());
            assertEquals(1, BeaconManager.getInstanceForApplication(app).getMonitoredRegions().size());

            if (way == 0) {
                R1GeofenceSDKManager.getInstance().setGeofenceStatusObject(new JSONObject().put("enabled", false), app);
            } else if (way == 1) {
                R1GeofenceSDKManager.getInstance().disableGeofencingInSdk();
            } else {
                backEnd.giveGeofenceAnswer("app-7", null);
                LocationClient.report(location(1, 1));
                waitFor("the 400", () -> !R1GeofenceSDKManager.getInstance().isGeofencingEnabled());
            }
            waitFor("the removal", () -> activity.heard.contains("removed [b1, g1]"));
            assertFalse(R1GeofenceSDKManager.getInstance().isUserAuthorized());
            assertEquals(0, LocationClient.getUpdateRequestCount());
            assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
            assertTrue(R1GeofenceManager.getInstance().getR1GeofenceListFromMap().isEmpty());
            assertEquals(0, LocationClient.getGeofences().size());
            assertTrue(BeaconManager.getInstanceForApplication(app).getMonitoredRegions().isEmpty());
            assertFalse(R1BeaconManager.getInstance().isBound());

            backEnd.clear();
            LocationClient.report(location(2, 2));
            LocationClient.reportTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "g1");
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertEquals("way " + way, 0, backEnd.received("/").size());
        }
    }

    // The status object turns geofencing on again: the next location goes out once, and the regions come back.
    @Test
    public void statusObjectEnablesGeofencingAgain() throws Exception {
        GeofenceTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        BackEnd backEnd = BackEnd.start();
        backEnd.clear();
        ListeningActivity activity = GeofenceTestSupport.startWithRegions(backEnd, "app-7", answer(900, 0, 100, 10,
                new Object[]{"g1", "Geofence", 48.85, 2.35, "Louvre"}), "added [g1]");
        R1GeofenceSDKManager sdk = R1GeofenceSDKManager.getInstance();
        sdk.setGeofenceStatusObject(new JSONObject().put("enabled", false), app);
        waitFor("the removal", () -> activity.heard.contains("removed [g1]"));

        backEnd.clear();
        activity.heard.clear();
        sdk.setGeofenceStatusObject(new JSONObject().put("enabled", true), app);
        assertTrue(sdk.isUserAuthorized());
        waitFor("the location client", () -> LocationClient.getUpdateRequestCount() == 1);
        LocationClient.report(location(48.80, 2.30));
        waitFor("the regions", () -> activity.heard.contains("added [g1]"));
        assertEquals(1, backEnd.batches().size());
        assertEquals("app-7", backEnd.batches().get(0).getString("application_id"));
        assertEquals(1, backEnd.batches().get(0).getJSONArray("events").length());
        assertEquals(1, LocationClient.getGeofences().size());
    }
}
