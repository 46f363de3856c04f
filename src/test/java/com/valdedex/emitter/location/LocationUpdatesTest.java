package com.valdedex.emitter.location;

import static com.valdedex.emitter.location.LocationTestSupport.fix;
import static com.valdedex.emitter.location.LocationTestSupport.locationManager;
import static com.valdedex.emitter.location.LocationTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.LocationManager;
import android.os.SystemClock;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.push.PushTestSupport;
import com.valdedex.emitter.push.R1PushConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesTest {

    // Job 1: an Activity's start asks the location providers for updates, a fix reaches the server as user.loc,
    // and its stop ends the updates unless background location is on.
    @Test
    public void startRequestsUpdatesAFixIsSentAndStopEndsThem() throws Exception {
        Application app = LocationTestSupport.freshApp();
        BackEnd backEnd = BackEnd.start();
        backEnd.clear();
        String id = R1PushConfig.getInstance(app).getIdentifier();
        PushTestSupport.connected(app, backEnd);
        ShadowLocationManager locations = shadowOf(locationManager(app));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        R1Emitter.getInstance().onStart(activity);
        waitFor("the location request", app,
                () -> !locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.85, 2.35));
        waitFor("the location on the server", app, () -> backEnd.device(id).has("user"));
        JSONObject user = backEnd.device(id).getJSONObject("user");
        assertEquals("[2.35,48.85]", user.getJSONArray("loc").toString());

        R1Emitter.getInstance().onStop(activity);
        waitFor("the updates to stop", app, () -> locations.getLocationUpdateListeners().isEmpty());

        LocationPreferences.getLocationPreferences(app).setBackgroundEnabled(true);
        R1Emitter.getInstance().onStart(activity);
        waitFor("the location request", app, () -> !locations.getLocationUpdateListeners().isEmpty());
        R1Emitter.getInstance().onStop(activity);
        long later = SystemClock.uptimeMillis() + 3000;
        waitFor("time to pass", app, () -> SystemClock.uptimeMillis() >= later);
        assertEquals(1, locations.getLocationUpdateListeners().size());
    }
}
