/*
 * Holds the Engage offer base URL taken from the app manifest's R1_ENGAGE_OFFER_URL meta-data and
 * can be passed through a Parcel. Only customUrl is parcelled, written and read as a single
 * string.
 */
package com.valdedex.engage.advertiser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Parameters implements Parcelable {

    private static final String TAG = Parameters.class.getSimpleName();

    private String customUrl;

    public Parameters(Context context) {
        init(context);
    }

    /**
     * Reads meta-data only while customUrl is null, so a second call never overwrites a loaded
     * URL. If the key is missing or the lookup throws, customUrl stays null.
     */
    public void init(Context context) {

        if (customUrl == null) {
            PackageManager packageManager = context.getPackageManager();

            try {
                ApplicationInfo info = null;

                if(packageManager != null){
                    info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                }
                if(info != null) {
                    if(info.metaData != null) {
                        final Object metaDataOfferUrl = info.metaData.get("R1_ENGAGE_OFFER_URL");
                        if (metaDataOfferUrl != null) {
                            // metaData.get returns an Object, so concatenation turns any stored
                            // type into text before trimming.
                            customUrl = (metaDataOfferUrl + "").trim();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Init R1_ENGAGE_OFFER_URL error: " + e.getMessage());
                return;
            }
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.customUrl);
    }

    public static final Creator<Parameters> CREATOR = new Creator<Parameters>() {
        public Parameters createFromParcel(Parcel source) {
            return new Parameters(source);
        }

        public Parameters[] newArray(int size) {
            return new Parameters[size];
        }
    };

    /**
     * Used only by CREATOR. It skips the manifest lookup and takes the URL exactly as parcelled,
     * which may be null.
     */
    private Parameters(Parcel in) {
        this.customUrl = in.readString();
    }

    public String getUrl() {
        return customUrl;
    }
}
