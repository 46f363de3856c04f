/*
 * Collects device and app identifiers once and keeps them in one shared instance. getInstance runs
 * init the first time it finds the instance uninitialised, and later calls return the cached
 * values without using the Context. init reads the secure Android ID, the carrier codes from the
 * network operator string (only when phone-state permission is granted), the package name, and the
 * default display size in pixels. When a source is unavailable, its field keeps its default: -1
 * for the carrier codes, an empty string for the screen size, and null for the IDs.
 */
package com.valdedex.engage.publisher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The DeviceData object holds cached values about the device and the application.
 * The instance is singleton-based and is initialized on first access.
 */
public class DeviceData {

    private String androidId;
    private String screenSize = "";
    /**
     * Stays -1 when the permission is missing, the operator string is null or parsing fails.
     */
    private int mobileNetworkCode = -1;
    private int carrierCountryCode = -1;
    private String applicationId;

    private static DeviceData instance = new DeviceData();
    private boolean inited;

    private DeviceData() {
    }

    /**
     * The Context is used only on the call that triggers init; after that it is ignored.
     */
    public static DeviceData getInstance(final Context context) {
        if ( instance != null && !instance.isInited() )
            instance.init(context);
        return instance;
    }

    private void init(Context context) {
        androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (R1Utils.checkPermission(context, "android.permission.READ_PHONE_STATE")) {
            try {
                TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String networkOperator = tel.getNetworkOperator();

                if ( networkOperator != null ) {
                    // The operator string is the three-digit country code followed by the network
                    // code, so "310260" gives 310 and 260. Any exception is swallowed, and a
                    // failure on the second parse leaves the first value already set.
                    carrierCountryCode  = Integer.parseInt(networkOperator.substring(0, 3));
                    mobileNetworkCode = Integer.parseInt(networkOperator.substring(3));
                }
            } catch (Throwable ignore) {
            }
        }

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            applicationId = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if ( wm != null ) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            if ( dm != null ) {
                // Stored as width by height in pixels, for example "1080x1920".
                screenSize = dm.widthPixels + "x" + dm.heightPixels;
            }
        }

        // Set even when some sources failed, so init never runs a second time.
        inited = true;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    public int getCarrierCountryCode() {
        return carrierCountryCode;
    }

    public boolean isInited() {
        return inited;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
