package com.valdedex.geofence_sdk;

import static com.valdedex.geofence_sdk.GeofenceTestSupport.answer;
import static com.valdedex.geofence_sdk.GeofenceTestSupport.location;
import static com.valdedex.geofence_sdk.GeofenceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBatchTest {

    private Application app;
    private BackEnd backEnd;

    @Before
    public void setUp() throws Exception {
        GeofenceTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        backEnd = BackEnd.start();
        backEnd.clear();
    }

    // Job 4: batches carry the events, the answer's regions become geofences, its policies bound the next batch.
    @Test
    public void batchesRegisterTheAnsweredRegionsAndApplyThePolicies() throws Exception {
        ListeningActivity activity = GeofenceTestSupport.startWithRegions(backEnd, "app-4", answer(600, 1, 2, 1,
                new Object[]{"g1", "Geofence", 48.85, 2.35, "Louvre"},
                new Object[]{"g2", "Geofence", 48.86, 2.29, "Trocadero"}), "added [g1, g2]");
        JSONObject batch = backEnd.batches().get(0);
        assertEquals("app-4", batch.getString("application_id"));
        assertEquals("Android", batch.getJSONObject("device_info").getString("operating_system"));
        assertEquals("Locate", batch.getJSONArray("events").getJSONObject(0).getString("event_type"));
        assertEquals(Arrays.asList("g1", "g2"), registered());
        assertTrue(activity.heard.contains("location 48.8,2.3"));
        String stored = app.getSharedPreferences("R1LocalCache", Context.MODE_PRIVATE).getString("id", "");
        assertTrue(stored, stored.contains("g1:") && stored.contains("g2:"));
        assertEquals(600000, R1GeofencePolicy.getInstance().getPollFreq());
        assertEquals(1000, R1GeofencePolicy.getInstance().getFlushTime());

        // The next answer drops g1; the queue keeps 2 events, a batch carries 1, sent a flush time after the first.
        backEnd.giveGeofenceAnswer("app-4", answer(900, 0, 100, 10,
                new Object[]{"g2", "Geofence", 48.86, 2.29, "Trocadero"}));
        long reported = System.currentTimeMillis();
        LocationClient.report(location(1, 1));
        LocationClient.report(location(2, 2));
        LocationClient.report(location(3, 3));
        waitFor("the second batch", () -> backEnd.batches().size() == 2);
        assertTrue(System.currentTimeMillis() - reported >= 900);
        JSONArray events = backEnd.batches().get(1).getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals(2.0, events.getJSONObject(0).getDouble("lat"), 1e-9);
        waitFor("the removal", () -> activity.heard.contains("removed [g1]"));
        assertEquals(Arrays.asList("g2"), registered());
        stored = app.getSharedPreferences("R1LocalCache", Context.MODE_PRIVATE).getString("id", "");
        assertFalse(stored, stored.contains("g1"));
    }

    // Neither an answer without regions nor one with incomplete policies stops the next batches.
    @Test
    public void batchesGoOnAfterAnAnswerWithoutRegionsOrWithIncompletePolicies() throws Exception {
        Object[] louvre = {"g1", "Geofence", 48.85, 2.35, "Louvre"};
        GeofenceTestSupport.startWithRegions(backEnd, "app-4", answer(900, 0, 100, 1, louvre), "added [g1]");
        JSONObject noRegions = answer(900, 0, 100, 1);
        noRegions.remove("regions");
        JSONObject partialPolicies = answer(900, 0, 100, 1, louvre);
        partialPolicies.getJSONObject("policies").remove("batch_size");
        for (JSONObject given : new JSONObject[]{noRegions, partialPolicies}) {
            int batches = backEnd.batches().size();
            backEnd.giveGeofenceAnswer("app-4", given);
            LocationClient.report(location(3, 3));
            waitFor("the batch", () -> backEnd.batches().size() == batches + 1);
            waitFor("the answer's handling", () -> !R1NetworkManager.getInstance().isNetworkRequestBusy());
            LocationClient.report(location(4, 4));
            waitFor("the next batch", () -> backEnd.batches().size() == batches + 2);
        }
    }

    private static List<String> registered() {
        List<String> ids = new ArrayList<String>();
        for (Geofence geofence : LocationClient.getGeofences()) {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }
}
