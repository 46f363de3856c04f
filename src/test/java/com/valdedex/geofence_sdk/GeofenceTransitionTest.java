package com.valdedex.geofence_sdk;

import static com.valdedex.geofence_sdk.GeofenceTestSupport.answer;
import static com.valdedex.geofence_sdk.GeofenceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.valdedex.beacon.BeaconManager;
import com.valdedex.beacon.Region;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {

    private Application app;
    private BackEnd backEnd;

    @Before
    public void setUp() throws Exception {
        GeofenceTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        backEnd = BackEnd.start();
        backEnd.clear();
    }

    // Job 5: the location client reports enter and exit of a registered geofence.
    @Test
    public void geofenceTransitionsReachTheListenerTheBatchAndANotification() throws Exception {
        ListeningActivity activity = GeofenceTestSupport.startWithRegions(backEnd, "app-5", answer(900, 0, 100, 10,
                new Object[]{"g1", "Geofence", 48.85, 2.35, "Louvre"}), "added [g1]");

        assertTransition(activity, () -> LocationClient.reportTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "g1"),
                "enter g1", "Enter", "g1", "Louvre");
        assertTransition(activity, () -> LocationClient.reportTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "g1"),
                "exit g1", "Exit", "g1", "Louvre");
    }

    // Job 6: "Beacon" regions are monitored through the beacon library, whose enter and exit do the same; a region
    // that a later answer leaves out stops being monitored, so the library reports no more of it.
    @Test
    public void beaconRegionsAreMonitoredAndTheirTransitionsHandled() throws Exception {
        String uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
        Object[] pier = {"pier", "Geofence", 48.85, 2.35, "Pier"};
        Object[] gateA = {"gateA", "Beacon", 48.85, 2.35, "Gate A", uuid, 10, 1};
        ListeningActivity activity = GeofenceTestSupport.startWithRegions(backEnd, "app-6", answer(900, 0, 100, 10,
                pier, gateA, new Object[]{"gateB", "Beacon", 48.85, 2.35, "Gate B", uuid, 10, 2}), "added [gateA, gateB]");
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        assertEquals(2, beacons.getMonitoredRegions().size());
        assertEquals(1, LocationClient.getGeofences().size());

        backEnd.giveGeofenceAnswer("app-6", answer(900, 0, 100, 10, pier, gateA));
        LocationClient.report(GeofenceTestSupport.location(48.80, 2.30));
        waitFor("the removal", () -> activity.heard.contains("removed [gateB]"));
        List<Region> monitored = new ArrayList<Region>(beacons.getMonitoredRegions());
        assertEquals(1, monitored.size());
        Region region = monitored.get(0);
        assertEquals("gateA " + uuid + " 10/1", region.toString());
        assertEquals(1, LocationClient.getGeofences().size());

        assertTransition(activity, () -> beacons.getMonitorNotifier().didEnterRegion(region),
                "enter gateA", "Enter", "gateA", "Gate A");
        assertTransition(activity, () -> beacons.getMonitorNotifier().didExitRegion(region),
                "exit gateA", "Exit", "gateA", "Gate A");
    }

    // The batches are counted before the transition is reported: a beacon transition, reported on this thread, can
    // send its batch before the report returns.
    private void assertTransition(ListeningActivity activity, Runnable report, String heard, String type, String id,
            String name) throws Exception {
        int batches = backEnd.batches().size();
        report.run();
        waitFor("the batch", () -> backEnd.batches().size() == batches + 1);
        assertTrue(activity.heard.toString(), activity.heard.contains(heard));
        JSONObject event = backEnd.batches().get(batches).getJSONArray("events").getJSONObject(0);
        assertEquals(type, event.getString("event_type"));
        assertEquals(id, event.getString("region_id"));
        assertEquals(48.8, event.getDouble("lat"), 1e-9);
        // The notification manager keeps no order: the transition's notification is found by its text, and the
        // transition is handled once.
        int notified = 0;
        for (Notification notification :
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (name.equals(notification.extras.getString(Notification.EXTRA_TITLE))
                    && (type + " " + name).equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                notified++;
            }
        }
        assertEquals(type + " " + name, 1, notified);
        waitFor("the answer's handling", () -> !R1NetworkManager.getInstance().isNetworkRequestBusy());
        assertEquals(batches + 1, backEnd.batches().size());
    }
}
