/*
 * Key-to-value tags kept in SharedPreferences, such as the last launch time. R1Emitter hands it
 * the application context when it gets one.
 */
package com.valdedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

public class R1PrefStorage {
    private static final String PREFS_NAME = "r1_tags_prefs";
    private static R1PrefStorage prefStorage = new R1PrefStorage();
    private SharedPreferences preferences;

    public static R1PrefStorage getInstance() {
        return prefStorage;
    }

    public void setContext(Context context) {
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    public void storeTag(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public JSONArray getTagKeys() {
        return new JSONArray(preferences.getAll().keySet());
    }

    public HashMap<String, String> getTagKeyMap() {
        HashMap<String, String> tags = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            tags.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return tags;
    }
}
