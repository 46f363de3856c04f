/*
 * Keeps one process-wide set of device ids read from the optional asset "r1DebugDevices", and
 * isAllowed answers membership checks against it. Each trimmed, non-blank line is one id, and
 * duplicates collapse in the HashSet. init sets the flag before loading, so isInited returns true
 * even when the context is null or the asset is missing or unreadable, and the set then stays
 * empty.
 */
package com.valdedex.emitter.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;

public class DebugDevicesManager {

    /**
     * Blank lines count toward the cap. Because number runs from 0 to 200, at most 201 lines are
     * read.
     */
    private final int LIMIT = 200;

    private static DebugDevicesManager instance = new DebugDevicesManager();

    private HashSet<String> allowedDevices = new HashSet<>();

    private boolean inited;

    private DebugDevicesManager() {
    }

    public static DebugDevicesManager getInstance() {
        return instance;
    }

    private void loadAllowedDevices(final Context context) {
        if ( context == null )
            return;

        InputStream is = null;
        BufferedReader reader = null;
        try {
            // Listing the asset root first leaves is null when the file is absent, instead of open
            // throwing.
            if ( Arrays.asList(context.getResources().getAssets().list("")).contains("r1DebugDevices") ) {
                is = context.getAssets().open("r1DebugDevices");
            }
            if ( is != null ) {
                reader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                int number = 0;
                // readLine runs before the cap test, so one line past the cap is consumed but
                // never added.
                while ( (line = reader.readLine()) != null && number <= LIMIT ) {
                    line = line.trim();
                    if (!TextUtils.isEmpty(line))
                        allowedDevices.add(line);
                    number++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if ( reader != null ) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public boolean isAllowed(String deviceId) {
        // Null or empty ids never match.
        if (TextUtils.isEmpty(deviceId))
            return false;

        return allowedDevices.contains(deviceId);
    }

    public boolean isInited() {
        return inited;
    }

    public void init(Context context) {
        // Calling init again re-reads the file into the existing set without clearing it.
        inited = true;
        loadAllowedDevices(context);
    }
}
