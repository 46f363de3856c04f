package com.valdedex.geofence_sdk;

import static com.valdedex.geofence_sdk.GeofenceTestSupport.answer;
import static com.valdedex.geofence_sdk.GeofenceTestSupport.location;
import static com.valdedex.geofence_sdk.GeofenceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.location.LocationClient;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.utils.PropertiesLoader;
import com.valdedex.geofence_sdk.geofence.ReceiveTransitionsIntentReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class GeofencingStartTest {

    private Application app;
    private BackEnd backEnd;

    @Before
    public void setUp() throws Exception {
        GeofenceTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        backEnd = BackEnd.start();
        backEnd.clear();
        backEnd.giveGeofenceAnswer("example-app", answer(900, 0, 100, 10));
    }

    // Job 3: geofencing.enable=true in r1connect.properties starts geofencing only with a location permission.
    @Test
    public void propertiesStartGeofencingWithLocationPermission() throws Exception {
        PropertiesLoader.loadDefaultProperties(app);
        assertFalse(R1GeofenceSDKManager.getInstance().isUserAuthorized());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PropertiesLoader.loadDefaultProperties(app);
        waitFor("the location client", () -> LocationClient.getUpdateRequestCount() == 1);
        assertTrue(R1GeofenceSDKManager.getInstance().isUserAuthorized());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= wrapper.getBroadcastReceiver() instanceof ReceiveTransitionsIntentReceiver
                    && wrapper.getIntentFilter().hasAction(R1GeofenceSDKManager.ACTION_GEOFENCE)
                    && wrapper.getIntentFilter().hasAction(R1GeofenceSDKManager.ACTION_LOCATION);
        }
        assertTrue(registered);

        LocationClient.report(location(48.85, 2.35));
        waitFor("the first batch", () -> backEnd.batches().size() == 1);
        JSONObject batch = backEnd.batches().get(0);
        assertEquals("example-app", batch.getString("application_id"));
        assertEquals(app.getPackageName(), batch.getJSONObject("device_info").getString("package"));
        assertEquals(R1PushConfig.getInstance(app).getIdentifier(), batch.getJSONObject("device_info").getString("r1_daid"));
        assertEquals(1, batch.getJSONArray("events").length());
        JSONObject event = batch.getJSONArray("events").getJSONObject(0);
        assertEquals("Locate", event.getString("event_type"));
        assertEquals(48.85, event.getDouble("lat"), 1e-9);
    }
}
