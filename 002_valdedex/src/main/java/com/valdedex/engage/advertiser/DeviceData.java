/*
 * Caches the device's Settings.Secure ANDROID_ID in a process-wide singleton, read once by the
 * first getInstance call that finds it uninitialised.
 */
package com.valdedex.engage.advertiser;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceData {
    private String androidId;
    private static DeviceData instance = new DeviceData();

    private DeviceData() {
    }

    /**
     * Later calls return the cached value without reading settings again.
     */
    public static DeviceData getInstance(Context context) {
        if (instance != null && !instance.isInited()) {
            instance.init(context);
        }
        return instance;
    }

    private boolean inited;

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void init(Context context) {
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        inited = true;
    }

    public String getAndroidId() {
        return androidId;
    }

    public boolean isInited(){
        return inited;
    }
}
