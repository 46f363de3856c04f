package com.valdedex.geofence_sdk.log;

import static com.valdedex.geofence_sdk.GeofenceTestSupport.answer;
import static com.valdedex.geofence_sdk.GeofenceTestSupport.location;
import static com.valdedex.geofence_sdk.GeofenceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.location.LocationClient;
import com.valdedex.geofence_sdk.GeofenceTestSupport;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class DemoLoggingTest {

    // Job 8: only the demo key turns on OutputLogger's and R1EventLogger's output; R1LogEvent keeps every event.
    @Test
    public void demoKeyTurnsOnTheLogOutput() throws Exception {
        GeofenceTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        BackEnd.start().clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        R1GeofenceSDKManager sdk = R1GeofenceSDKManager.getInstance();
        sdk.setSecretKey("GeofencingAddedValdeDe");
        ShadowLog.clear();
        sdk.initGeofenceSDK(app, "app-8");
        waitFor("the location client", () -> LocationClient.getUpdateRequestCount() == 1);
        assertEquals(new ArrayList<String>(), sdkLogs());
        assertTrue(R1LogEvent.getLogEventList().toString().contains("Registration Play store connected"));

        sdk.setSecretKey("GeofencingAddedValdeDex");
        LocationClient.report(location(48.8, 2.3));
        // app-8 is unknown to the server: its 400 disables geofencing, an error the demo log shows.
        waitFor("the 400", () -> !sdk.isGeofencingEnabled());
        List<String> logs = sdkLogs();
        assertTrue(logs.toString(), logs.contains(Log.DEBUG + " DEMO Location Updated "));
        assertTrue(logs.toString(), logs.contains(Log.ERROR + " DEMO Invalid Credentials "));
        boolean outputLogger = false;
        for (String log : logs) {
            outputLogger |= log.startsWith(Log.INFO + " R1SDK|com.valdedex.geofence_sdk.geofence.ReceiveTransitionsIntentReceiver");
        }
        assertTrue(logs.toString(), outputLogger);
        String errors = R1LogEvent.getFilteredLogs(R1LogEvent.EVENT_TYPE_ERROR).toString();
        assertTrue(errors, errors.contains("Error Server Error") && errors.contains("Error Invalid Credentials"));
    }

    // The events R1LogEvent writes out once it holds more than it keeps go to the app's own files, where no other app
    // reads the locations in them.
    @Test
    public void fullEventLogIsWrittenToTheAppsOwnFiles() throws Exception {
        GeofenceTestSupport.reset();
        BackEnd backEnd = BackEnd.start();
        backEnd.clear();
        GeofenceTestSupport.startWithRegions(backEnd, "app-8-log", answer(900, 600, 100000, 1000,
                new Object[]{"g1", "Geofence", 48.85, 2.35, "Louvre"}), "added [g1]");
        for (int i = 0; i < 1001; i++) {
            LocationClient.report(location(48.8, 2.3));
        }
        ShadowLooper.idleMainLooper();
        File written = new File(RuntimeEnvironment.getApplication().getFilesDir(), "geofence.txt");
        assertTrue(written.exists());
        assertTrue(new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8).contains("Location Updated"));
        File external = new File(Environment.getExternalStorageDirectory(), "geofence.txt");
        assertFalse(external.exists() && external.length() > 0);
    }

    private static List<String> sdkLogs() {
        List<String> logs = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("DEMO") || item.tag.startsWith("R1SDK")) {
                logs.add(item.type + " " + item.tag + " " + item.msg);
            }
        }
        return logs;
    }
}
