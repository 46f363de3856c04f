/*
 * Tells whether the device has a connected network; the check itself stands in engage.publisher.R1Utils.
 */
package com.valdedex.emitter.utils;

import android.content.Context;

import com.valdedex.engage.publisher.R1Utils;

public class NetworkUtils {

    public static boolean checkInternetConnection(Context context) {
        return R1Utils.checkInternetConnection(context);
    }
}
