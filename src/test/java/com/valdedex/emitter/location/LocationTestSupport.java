package com.valdedex.emitter.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.valdedex.emitter.push.PushTestSupport;
import com.valdedex.geofence_sdk.GeofenceTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the location tests share: a fresh push, geofencing and location part (the SDK keeps them in singletons that
 * live as long as the test JVM) in an app with a location permission, and Android's part: the services the SDK
 * starts are run.
 */
public final class LocationTestSupport {

    private LocationTestSupport() {
    }

    public static Application freshApp() throws Exception {
        Application app = PushTestSupport.freshApp();
        Constructor<LocationHelper> helper = LocationHelper.class.getDeclaredConstructor();
        helper.setAccessible(true);
        set(LocationHelper.class, "instance", helper.newInstance());
        set(LocationPreferences.class, "locationPreferences", new LocationPreferences());
        GeofenceTestSupport.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return app;
    }

    public static LocationManager locationManager(Application app) {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    public static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Lets time pass (the SDK's location thread waits on Android's clock) and runs the main looper and the services
     * the app started, as Android would, until the condition holds, for up to 10 s.
     */
    public static void waitFor(String what, Application app, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (LocationService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
                } else {
                    Class<? extends IntentService> type =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                    IntentService service = Robolectric.buildService(type, intent).create().get();
                    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(service, intent);
                }
            }
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
