/*
 * Reads the bundled "r1connect.properties" asset line by line and passes each recognised key=value
 * setting to the push config, emitter, location preferences and push preferences singletons.
 * Parameter listeners are turned off before the first setting is applied and back on only after
 * the credentials are set, so every change from the file happens while they are off. The app id
 * and client key are collected across lines and applied together after the loop, so their order in
 * the file does not matter. Any exception stops reading and is only printed, and the stream is
 * closed in all cases.
 */
package com.valdedex.emitter.utils;

import android.content.Context;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PropertiesLoader {

	/**
	 * Keys must match the text left of '=' exactly, because the key is compared without trimming.
	 */
	private static final String SENDER_ID_PROPERY = "sender_id";
	private static final String APP_ID_PROPERY = "app_id";
	private static final String APP_KEY_PROPERY = "client_key";
	private static final String LOCATION_DISABLE = "disable_sdk_location";
	private static final String LOCATION_IN_BACKGROUND = "location_in_background";
	private static final String LOCATION_ENABLE_GPS = "enable_gps";
	private static final String LOCATION_UPDATE_TIME = "location_update_time";
	private static final String LOCATION_UPDATE_DISTANCE = "location_update_distance";
	private static final String ENABLE_PUSH = "enable_push";

	public static void loadDefaultProperties (Context context) {
		
		if (context == null) {
			return;
		}
		
		// These survive across loop iterations so setCredentials can receive both values even when
		// they are on separate lines; either stays null if its line is missing.
		String appId = null;
		String clientKey = null;
		boolean enable_gps = false;
		boolean location_in_background = false;
		
		InputStream is = null;
		
		try { 
			is = context.getAssets().open("r1connect.properties");
			
			if (is != null) {
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				String line = null;
				
				// disable parameters save
				R1PushDBParameter.disableListeners();
				
				while ((line = r.readLine()) != null) {
					// A line counts as a comment when its first non-blank character is '#'.
					if (line.trim().startsWith("#")) {
						continue;
					}
					
					// Only lines with an '=' and text after it are used. The value is all after the
					// first '=', so a value may itself hold '=', as in "a=b=c"; "key=" is skipped.
					String [] pairs = line.split("=", 2);
					if (pairs.length != 2 || pairs[1].isEmpty()) {
						continue;
					}
					
					// The key is not trimmed, so "app_id = X" gives the key "app_id " and matches
					// no branch.
					String key = pairs[0];
					if (pairs[1] == null) {
						continue;
					}
					String value = pairs[1].trim();
					
					if (SENDER_ID_PROPERY.equals(key)) {
						R1PushConfig.getInstance(context).setSenderId(value, true);
						
					} else if (APP_ID_PROPERY.equals(key)) {
						appId = value;
						// The emitter starts as soon as app_id is read, whether or not client_key
						// has been seen yet.
						R1Emitter.getInstance().startWithEmitterId(context, appId, true);
						
					} else if (APP_KEY_PROPERY.equals(key)) {
						clientKey = value;
						
					} else if (LOCATION_DISABLE.equals(key)) {
						// Only the exact lowercase "true" stops location; unlike enable_push, case
						// matters here.
						if ("true".equals(value)) {
							LocationPreferences.getLocationPreferences(context).stopAll(context);
						}
						
					} else if (LOCATION_ENABLE_GPS.equals(key)) {
						enable_gps = convertToBoolean(value);
						LocationPreferences.getLocationPreferences(context).setEnableGPSLocation(enable_gps);
						
					} else if (LOCATION_IN_BACKGROUND.equals(key)) {
						location_in_background = convertToBoolean(value);
						LocationPreferences.getLocationPreferences(context).setBackgroundEnabled(location_in_background);
						
					} else if (LOCATION_UPDATE_TIME.equals(key)) {
						// A non-numeric value such as "abc" reaches the setter as 100, via
						// convertToInt.
						LocationPreferences.getLocationPreferences(context).setUpdateLocationTimeout(convertToInt(value));

					} else if (LOCATION_UPDATE_DISTANCE.equals(key)) {
						LocationPreferences.getLocationPreferences(context).setUpdateLocationDistance(convertToInt(value));
						
					} else if (ENABLE_PUSH.equals(key)) {
						// Any value other than true or false in any case leaves the push state as
						// it was.
						if ("true".equalsIgnoreCase(value)) {
							R1PushPreferences.getInstance(context).pushEnable();
						} else if ("false".equalsIgnoreCase(value)) {
							R1PushPreferences.getInstance(context).pushDisable();					
						}
					}
				} // end while
				
				// Credentials are set when at least one of them was found; the missing one is
				// passed as null.
				if (appId != null || clientKey != null) {
					R1PushConfig.getInstance(context).setCredentials(context, appId, clientKey, true);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// enable and save parameters, also after a failure
			R1PushDBParameter.enableListeners();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns 0 for null and 100 for any text Integer.parseInt rejects, for example "5.0" or
	 * "12s".
	 */
	private static int convertToInt(String value) {
		if (value == null) {
			return 0;
		}
		int result = 0;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			result = 100;
		}
		return result;
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any case, so "yes" or "1" give false.
	 */
	private static boolean convertToBoolean(String value) {
		if (value == null) {
			return false;
		}

		return Boolean.parseBoolean(value);
	}

	@SuppressWarnings("unused")
	private static long convertToLong(String value) {
		if (value == null) {
			return 0L;
		}
		long result = 0L;
		try {
			result = Long.parseLong(value);
		} catch (NumberFormatException e) {
			result = 600L;
		}
		return result;

	}
}
