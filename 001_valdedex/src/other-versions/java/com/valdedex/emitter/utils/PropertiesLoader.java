/*
 * Reads an optional properties asset bundled with the app and applies each recognised key to the
 * emitter, push, location and geofence singletons. Lines are handled one at a time in file order,
 * so most settings take effect as soon as their line is read. The app id and client key are
 * collected along the way and handed to the push config together after the loop. Push database
 * listeners are switched off for the whole load and switched back on in the finally block, even
 * when loading fails.
 */
package com.valdedex.emitter.utils;

import android.content.Context;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class PropertiesLoader {

    private static final String SENDER_ID_PROPERY = "push.sender_id";
    private static final String APP_ID_PROPERY = "app_id";
    private static final String APP_KEY_PROPERY = "push.client_key";
    private static final String DISABLE_ALL_ADVERTISING_IDS = "disableAllAdvertisingIds";

    private static final String LOCATION_DISABLE = "analytics.disable_sdk_location";
    private static final String LOCATION_IN_BACKGROUND = "analytics.location_in_background";
    private static final String LOCATION_ENABLE_GPS = "analytics.enable_gps";
    private static final String LOCATION_UPDATE_TIME = "analytics.location_update_time";
    private static final String LOCATION_UPDATE_DISTANCE = "analytics.location_update_distance";

    private static final String ENABLE_PUSH = "push.enable";
    private static final String ENABLE_GEOFENCING = "geofencing.enable";
    private static final String ENABLE_ENGAGE = "engage.enable";
    private static final String ENABLE_ANALYTICS = "analytics.enable";
    private static final String ENABLE_APPS_LIST = "analytics.enable_apps_list";

    public static void loadDefaultProperties(final Context context) {
        if (context == null)
            return;

        InputStream is = null;
        BufferedReader reader = null;
        try {
            // Listing the root asset folder first means a missing file leads to a quiet return
            // instead of an exception from open.
            if (Arrays.asList(context.getResources().getAssets().list("")).contains("r1connect.properties"))
                is = context.getAssets().open("r1connect.properties");
            // This return still passes through the finally block, so enableListeners runs even
            // though disableListeners was never called.
            if (is == null)
                return;
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            String appId = null;
            String clientKey = null;
            // Every setter call below runs with listeners off, and they are only switched back on
            // in the finally block.
            R1PushDBParameter.disableListeners();
            while ((line = reader.readLine()) !=null) {
                // The line is trimmed before this check, so indented comment lines are skipped
                // too.
                if (line.trim().startsWith("#")) {
                    continue;
                }
                // The limit of 2 keeps any later '=' in the value, so "a=b=c" gives key "a" and
                // value "b=c".
                String[] props = line.split("=", 2);
                // The empty check runs before trimming, so "key=   " passes here and its value
                // becomes an empty string after the trim below.
                if (props.length != 2 || props[1].isEmpty())
                    continue;
                if (props[0] != null)
                    props[0] = props[0].trim();
                if (props[1] != null)
                    props[1] = props[1].trim();
                if (SENDER_ID_PROPERY.equals(props[0])) {
                    R1PushConfig.getInstance(context).setSenderId(props[1], true);
                } else if (APP_ID_PROPERY.equals(props[0])) {
                    appId = props[1];
                    // The emitter starts as soon as this line is read, and appId is also kept for
                    // the credentials and for any later geofencing line.
                    R1Emitter.getInstance().startWithEmitterId(context, props[1], true);
                } else if (APP_KEY_PROPERY.equals(props[0])) {
                    clientKey = props[1];
                } else if (DISABLE_ALL_ADVERTISING_IDS.equals(props[0])) {
                    // Only "true" (in any case) has an effect here, and any other value leaves the
                    // current setting as it is.
                    if (props[1].equalsIgnoreCase("true"))
                        R1Emitter.getInstance().disableAllAdvertisingIds(true);
                } else if (LOCATION_DISABLE.equals(props[0])) {
                    if (props[1].equalsIgnoreCase("true"))
                        LocationPreferences.getLocationPreferences(context).stopAll(context);
                } else if (LOCATION_ENABLE_GPS.equals(props[0])) {
                    // Boolean.parseBoolean accepts "true" in any case, and every other value turns
                    // the setting off.
                    LocationPreferences.getLocationPreferences(context).setEnableGPSLocation(convertToBoolean(props[1]));
                } else if (LOCATION_IN_BACKGROUND.equals(props[0])) {
                    LocationPreferences.getLocationPreferences(context).setBackgroundEnabled(convertToBoolean(props[1]));
                } else if (LOCATION_UPDATE_TIME.equals(props[0])) {
                    // Values that are not integers become 100 through convertToInt, so "abc" and
                    // an all-blank value both give 100.
                    LocationPreferences.getLocationPreferences(context).setUpdateLocationTimeout(convertToInt(props[1]));
                } else if (LOCATION_UPDATE_DISTANCE.equals(props[0])) {
                    LocationPreferences.getLocationPreferences(context).setUpdateLocationDistance(convertToInt(props[1]));
                } else if (ENABLE_PUSH.equals(props[0])) {
                    // Values other than true or false leave the push state unchanged.
                    if (props[1].equalsIgnoreCase("true")) {
                        R1PushPreferences.getInstance(context).pushEnable();
                        R1PushPreferences.getInstance(context).setPushEnabledNotDefaultValue(false);
                    } else if (props[1].equalsIgnoreCase("false")) {
                        R1PushPreferences.getInstance(context).pushDisable();
                        R1PushPreferences.getInstance(context).setPushEnabledNotDefaultValue(false);
                    }
                } else if (ENABLE_GEOFENCING.equals(props[0])) {
                    // appId holds only what has been read so far, so it is null here if app_id
                    // comes later in the file or is absent.
                    if (props[1].equalsIgnoreCase("true"))
                        R1GeofenceSDKManager.getInstance().initGeofenceSDK(context, appId);
                    else if (props[1].equalsIgnoreCase("false"))
                        R1GeofenceSDKManager.getInstance().disableGeofencing();
                } else if (ENABLE_ENGAGE.equals(props[0])) {
                    // Unlike push and geofencing, any value other than "true" turns engage off,
                    // for example "yes" gives false.
                    if (props[1].equalsIgnoreCase("true"))
                        R1Emitter.getInstance().setEngageEnabled(true);
                    else
                        R1Emitter.getInstance().setEngageEnabled(false);
                } else if (ENABLE_ANALYTICS.equals(props[0])) {
                    // As with engage, any value other than "true" turns analytics off.
                    if (props[1].equalsIgnoreCase("true"))
                        R1Emitter.getInstance().setAnalyticsEnabled(true);
                    else
                        R1Emitter.getInstance().setAnalyticsEnabled(false);
                } else if (ENABLE_APPS_LIST.equals(props[0])) {
                    // As with engage, any value other than "true" turns the apps list off.
                    if (props[1].equalsIgnoreCase("true"))
                        R1Emitter.getInstance().setAppsListEnabled(true);
                    else
                        R1Emitter.getInstance().setAppsListEnabled(false);
                }
            }
            // Credentials are set once, even when only one of the two was found, and the missing
            // one is passed as null.
            if (appId!=null || clientKey!=null)
                R1PushConfig.getInstance(context).setCredentials(context, appId, clientKey, true);
        } catch (Exception e) {
            // Any exception ends the loop early, and settings already applied from earlier lines
            // stay in place.
            e.printStackTrace();
        } finally {
            R1PushDBParameter.enableListeners();
            if ( reader != null ) {
                try {
                    // Closing the reader also closes the asset stream it wraps.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null value gives 0 and any value that cannot be parsed gives 100, so "250" gives 250 and
     * "12.5" gives 100.
     */
    private static int convertToInt(String value) {
        if ( value == null )
            return 0;
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            result = 100;
        }
        return result;
    }

    /**
     * A null value gives false, and otherwise only "true" in any case gives true.
     */
    private static boolean convertToBoolean(String value) {
        if ( value == null )
            return false;
        return Boolean.parseBoolean(value);
    }

    private static long convertToLong(String value) {
        if ( value == null )
            return 0;
        long result = 0;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            result = 600;
        }
        return result;
    }
}
