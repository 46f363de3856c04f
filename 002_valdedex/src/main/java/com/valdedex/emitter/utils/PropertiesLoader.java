/*
 * Reads the optional asset file r1connect.properties at startup and pushes each recognised
 * key=value setting into the SDK's singletons: push config, emitter, location preferences, push
 * preferences and geofencing. Lines are handled in file order, and each setting is applied as soon
 * as its line is read. The exception is app_id and push.client_key: they are also kept and passed
 * to setCredentials together after the last line. R1PushDBParameter listeners are switched off for
 * the whole pass and switched back on at the end.
 */
package com.valdedex.emitter.utils;

import android.content.Context;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.R1Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class PropertiesLoader {
    /**
     * Property keys, compared with equals against the trimmed text left of '='. Matching is
     * case-sensitive, so App_Id would not match app_id.
     */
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
    private static final String ENABLE_MEDIATION = "mediation.enable";
    private static final String ENABLE_ANALYTICS = "analytics.enable";
    private static final String ENABLE_APPS_LIST = "analytics.enable_apps_list";
    private static final String ENABLE_COOKIE_MAPPING = "cookieMapping";

    /**
     * Does nothing when context is null or the asset is absent. Unknown keys, blank lines and
     * lines starting with # are skipped.
     */
    public static void loadDefaultProperties(Context context) {
        if (context != null) {
            BufferedReader bufferedReader = null;
            InputStream is = null;
            try {
                // Lists the asset root first so that a missing file leaves is null and nothing is
                // read, rather than open throwing and a stack trace being printed.
                List<String> files = Arrays.asList(context.getResources().getAssets().list(""));
                if (files.contains("r1connect.properties")) {
                    is = context.getAssets().open("r1connect.properties");
                }

                if (is != null) {
                    bufferedReader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    String[] prop;
                    String propName;
                    String propValue;
                    String appId = null;
                    String appKey = null;
                    // Listeners stay off while settings are written, and on again in finally.
                    R1PushDBParameter.disableListeners();
                    while ((line = bufferedReader.readLine()) != null) {
                        // skip comment lines
                        if (line.trim().startsWith("#")) {
                            continue;
                        }
                        // Splitting on the first '=' only means lines with a separator and text
                        // after it are used, and the value keeps any further '=': "url=a=b" gives
                        // "a=b". "push.enable = true" gives two parts, and "key=" is ignored.
                        prop = line.split("=", 2);
                        if (prop.length == 2 && !prop[1].isEmpty()) {
                            propName = prop[0];
                            if (propName != null) {
                                propName = propName.trim();
                            }
                            if (prop[1] != null) {
                                propValue = prop[1].trim();
                            } else {
                                continue;
                            }
                            if (SENDER_ID_PROPERY.equals(propName)) {
                                R1PushConfig.getInstance(context).setSenderId(propValue, true);
                            } else if (APP_ID_PROPERY.equals(propName)) {
                                // The value is kept for the geofencing and credential calls, so
                                // app_id must appear before geofencing.enable in the file or
                                // initGeofenceSDK receives null.
                                appId = propValue;
                                R1Emitter.getInstance().startWithEmitterId(context, appId, true);
                            } else if (APP_KEY_PROPERY.equals(propName)) {
                                // Only stored here; it takes effect through setCredentials after
                                // the loop.
                                appKey = propValue;
                            } else if (DISABLE_ALL_ADVERTISING_IDS.equals(propName)) {
                                // Only a true value acts; any other value leaves the
                                // advertising-ID setting as it was.
                                if (propValue.equalsIgnoreCase("true")) {
                                    R1Emitter.getInstance().disableAllAdvertisingIds(true);
                                }
                            } else if (LOCATION_DISABLE.equals(propName)) {
                                // Only true acts; false or any other text leaves location
                                // collection as it was.
                                if (propValue.equalsIgnoreCase("true")) {
                                    LocationPreferences.getLocationPreferences(context).stopAll(context);
                                }
                            } else if (LOCATION_ENABLE_GPS.equals(propName)) {
                                // convertToBoolean yields true only for "true" in any letter case,
                                // so "yes" or "1" become false.
                                LocationPreferences.getLocationPreferences(context).setEnableGPSLocation(convertToBoolean(propValue));
                            } else if (LOCATION_IN_BACKGROUND.equals(propName)) {
                                LocationPreferences.getLocationPreferences(context).setBackgroundEnabled(convertToBoolean(propValue));
                            } else if (LOCATION_UPDATE_TIME.equals(propName)) {
                                // convertToInt gives the parsed number, or 100 when the text is
                                // not an integer. For example, "60" sets 60 and "60s" sets 100;
                                // the distance key below follows the same rule.
                                LocationPreferences.getLocationPreferences(context).setUpdateLocationTimeout(convertToInt(propValue));
                            } else if (LOCATION_UPDATE_DISTANCE.equals(propName)) {
                                LocationPreferences.getLocationPreferences(context).setUpdateLocationDistance(convertToInt(propValue));
                            } else if (ENABLE_PUSH.equals(propName)) {
                                // Only "true" or "false" change push state. Unlike the engage,
                                // analytics, mediation and apps-list keys, an unrecognised value
                                // here leaves the setting untouched.
                                if (propValue.equalsIgnoreCase("true")) {
                                    R1PushPreferences.getInstance(context).pushEnable();
                                    R1PushPreferences.getInstance(context).setPushEnabledNotDefaultValue(false);
                                } else if (propValue.equalsIgnoreCase("false")) {
                                    R1PushPreferences.getInstance(context).pushDisable();
                                    R1PushPreferences.getInstance(context).setPushEnabledNotDefaultValue(false);
                                }
                            } else if (ENABLE_COOKIE_MAPPING.equals(propName)) {
                                if (propValue.equalsIgnoreCase("true")) {
                                    R1PushPreferences.getInstance(context).cookieMappingEnable();
                                } else if (propValue.equalsIgnoreCase("false")) {
                                    R1PushPreferences.getInstance(context).cookieMappingDisable();
                                }
                            } else if (ENABLE_GEOFENCING.equals(propName)) {
                                // Enabling needs location permission at load time, and without it
                                // a true value does nothing. Disabling does not check permission.
                                if (propValue.equalsIgnoreCase("true") && R1Utils.isLocationPermissionAvailable(context)) {
                                    R1GeofenceSDKManager.getInstance().initGeofenceSDK(context, appId);
                                } else if (propValue.equalsIgnoreCase("false")) {
                                    R1GeofenceSDKManager.getInstance().disableGeofencing();
                                }
                            } else if (ENABLE_ENGAGE.equals(propName)) {
                                // Any value other than true, including a typo, turns the feature
                                // off. The same rule holds for analytics, mediation and the apps
                                // list below.
                                if (propValue.equalsIgnoreCase("true")) {
                                    R1Emitter.getInstance().setEngageEnabled(true);
                                } else {
                                    R1Emitter.getInstance().setEngageEnabled(false);
                                }
                            } else if (ENABLE_ANALYTICS.equals(propName)) {
                                if (propValue.equalsIgnoreCase("true")) {
                                    R1Emitter.getInstance().setAnalyticsEnabled(true);
                                } else {
                                    R1Emitter.getInstance().setAnalyticsEnabled(false);
                                }
                            } else if (ENABLE_MEDIATION.equals(propName)) {
                                if (propValue.equalsIgnoreCase("true")) {
                                    R1Emitter.getInstance().setMediationEnabled(true);
                                } else {
                                    R1Emitter.getInstance().setMediationEnabled(false);
                                }
                            } else if (ENABLE_APPS_LIST.equals(propName)) {
                                if (propValue.equalsIgnoreCase("true")) {
                                    R1Emitter.getInstance().setAppsListEnabled(true);
                                } else {
                                    R1Emitter.getInstance().setAppsListEnabled(false);
                                }
                            }
                        }
                    }
                    // Called once even if only one of the two keys was found, passing null for the
                    // other.
                    if (appId != null || appKey != null) {
                        R1PushConfig.getInstance(context).setCredentials(context, appId, appKey, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                R1PushDBParameter.enableListeners();
                // Closing the reader also closes the asset stream it wraps.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Null gives 0 and unparsable text gives 100. The caller has already trimmed the value, so
     * surrounding spaces do not cause the fallback.
     */
    private static int convertToInt(String value) {
        int iValue = 0;
        if (value == null) {
            return iValue;
        }

        try {
            iValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            iValue = 100;
        }
        return iValue;
    }

    /**
     * Null maps to false, the same result Boolean.parseBoolean gives for null.
     */
    private static boolean convertToBoolean(String value) {
        boolean boolValue = false;
        if (value == null) {
            return boolValue;
        }
        boolValue = Boolean.parseBoolean(value);
        return boolValue;
    }

    /**
     * Null gives 0 and text that is not a long gives 600. For example, "1200" gives 1200 and "abc"
     * gives 600.
     */
    private static long convertToLong(String value) {
        long iValue = 0;
        if (value == null) {
            return iValue;
        }

        try {
            iValue = Long.parseLong(value);
        } catch (NumberFormatException e) {
            iValue = 600;
        }
        return iValue;
    }
}
