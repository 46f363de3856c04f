/*
 * Persists the device identifier and app id in a private SharedPreferences file named after this
 * class, through a lazily created singleton. init must run before storeAppCredentials, which uses
 * the preferences directly. getAppId initialises them on demand, while getGuuid and
 * clearAppCredentials act only after init.
 */
package com.valdedex.geofence_sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class R1LocalCache {
	private SharedPreferences mR1Prefs;
	private static final String KEY_GUUID = "com.valdedex.geofence_sdk.KEY_GUUID";
	private static final String KEY_APP_TOKEN = "com.valdedex.geofence_sdk.KEY_APP_TOKEN";

	private static R1LocalCache sInstance;
	private static final String SHARED_PREFERENCE_NAME = R1LocalCache.class
			.getSimpleName();

	public static synchronized R1LocalCache getInstance() {
		if (sInstance == null) {
			sInstance = new R1LocalCache();
		}
		return sInstance;
	}

	private R1LocalCache() {
	}

	public void clearAppCredentials() {
		if (mR1Prefs != null) {
			SharedPreferences.Editor editor = mR1Prefs.edit();
			editor.remove(KEY_GUUID);
			editor.remove(KEY_APP_TOKEN);
			editor.commit();
		}
	}

	public String getAppId(Context context) {
		if (mR1Prefs == null) {
			init(context);
		}
		return mR1Prefs.getString(KEY_APP_TOKEN, "");
	}

	/**
	 * Before init this returns an empty string. After init, a missing identifier gives null, which
	 * is the case the geofence manager's fallback checks for.
	 */
	public String getGuuid() {
		if (mR1Prefs != null) {
			return mR1Prefs.getString(KEY_GUUID, null);
		}

		return "";
	}

	public SharedPreferences getSharedPrefInstance() {
		return mR1Prefs;
	}

	public void init(Context context) {
		mR1Prefs = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A null argument leaves any stored value in place rather than removing it.
	 */
	public void storeAppCredentials(String guuid, String appid) {
		SharedPreferences.Editor editor = mR1Prefs.edit();
		if (guuid != null) {
			editor.putString(KEY_GUUID, guuid);
		}
		if (appid != null) {
			editor.putString(KEY_APP_TOKEN, appid);
		}
		editor.commit();
	}

}
