/*
 * The device's identifiers: Google Play services' advertising id and limit-ad-tracking choice,
 * the ANDROID_ID that stands in when there is no advertising id, and the SDK's own identifier, a
 * UUID made once and kept in r1_push_prefs.
 */
package com.valdedex.emitter.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valdedex.emitter.push.R1PushConfig;

import java.util.UUID;

public class R1ConnectIdHelper {
    private static final String UNIQUE_IDENTIFIER = "com.valdedex.mobileconnect.android_id";

    /**
     * Null when Google Play services gives no advertising information.
     */
    public static String getAdvId(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null && info.getId() != null && info.getId().length() > 0) {
                return info.getId();
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public static String getAid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean getOptOut(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null) {
                return info.isLimitAdTrackingEnabled();
            }
        } catch (Throwable e) {
        }
        return false;
    }

    public static synchronized String getR1Daid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(R1PushConfig.PREFS_NAME, Context.MODE_PRIVATE);
        String identifier = prefs.getString(UNIQUE_IDENTIFIER, null);
        if (identifier == null) {
            identifier = UUID.randomUUID().toString().toUpperCase();
            prefs.edit().putString(UNIQUE_IDENTIFIER, identifier).commit();
        }
        return identifier;
    }
}
