package com.valdedex.geofence_sdk.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valdedex.emitter.utils.R1ConnectIdHelper;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

import java.util.Locale;

/**
 * The device fields of a batch.
 */
public class R1DeviceInfo {

    public static String getNetworkOperator(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
    }

    public static String getNetworkCountryIso(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
    }

    public static String getSDKVersionNumber() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getScreenDensity(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
    }

    public static String getUsersName() {
        return Settings.Global.getString(R1GeofenceSDKManager.getInstance().getApplicationContext().getContentResolver(), Settings.Global.DEVICE_NAME);
    }

    public static String getDeviceId(Context context) {
        return R1ConnectIdHelper.getAid(context);
    }

    public static boolean isAdIdImplemented(Context context) {
        return getAdvertisementInfo(context) != null;
    }

    // Null when Google Play services cannot give the advertising id
    public static AdvertisingIdClient.Info getAdvertisementInfo(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getVersionName(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
    }
}
