package com.valdedex.emitter.location;

import static com.valdedex.emitter.location.LocationTestSupport.locationManager;
import static com.valdedex.emitter.location.LocationTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.SystemClock;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.utils.PropertiesLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LocationPropertiesTest {

    // Job 2: the location settings of r1connect.properties shape the updates; disable_sdk_location stops them all.
    @Test
    public void propertiesSetTheUpdatesAndDisableSdkLocationStopsThem() throws Exception {
        Application app = LocationTestSupport.freshApp();
        ShadowLocationManager locations = shadowOf(locationManager(app));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        PropertiesLoader.loadDefaultProperties(withProperties(app, "analytics.enable_gps=true",
                "analytics.location_in_background=true", "analytics.location_update_time=60",
                "analytics.location_update_distance=25"));
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        R1Emitter.getInstance().onStart(activity);
        waitFor("the location requests", app, () -> locations.getLocationUpdateListeners().size() == 2);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            LocationRequest request = locations.getLocationRequests(provider).get(0);
            assertEquals(60000, request.getIntervalMillis());
            assertEquals(25, request.getMinUpdateDistanceMeters(), 0);
        }
        R1Emitter.getInstance().onStop(activity);
        pass(app, 3000);
        assertEquals(2, locations.getLocationUpdateListeners().size());

        PropertiesLoader.loadDefaultProperties(withProperties(app, "analytics.disable_sdk_location=true"));
        waitFor("the updates to stop", app, () -> locations.getLocationUpdateListeners().isEmpty());
        R1Emitter.getInstance().onStart(activity);
        pass(app, 3000);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aSettingValueKeepsItsEqualsSigns() throws Exception {
        Application app = LocationTestSupport.freshApp();
        PropertiesLoader.loadDefaultProperties(withProperties(app, "app_id=example-app", "push.client_key=a2V5=="));
        assertEquals("a2V5==", R1PushConfig.getInstance(app).getClientKey());
    }

    private static void pass(Application app, long millis) throws Exception {
        long later = SystemClock.uptimeMillis() + millis;
        waitFor("time to pass", app, () -> SystemClock.uptimeMillis() >= later);
    }

    /** The app, with an r1connect.properties asset of these lines. */
    private static Context withProperties(Application app, String... lines) throws Exception {
        File apk = File.createTempFile("properties", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/r1connect.properties"));
            out.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Resources resources = new Resources(assets, app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration());
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
