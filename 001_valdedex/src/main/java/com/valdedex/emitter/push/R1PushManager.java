/*
 * Holds the one push manager instance. It stores the receiver class that the broadcast receiver
 * sends opened-notification broadcasts to, and starts GCM registration when no registration id is
 * stored.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.text.TextUtils;

import com.valdedex.emitter.gcm.R1GCMManager;

/**
 * this class control GCM Push processes
 */
public class R1PushManager {

    private static R1PushManager pushManager = new R1PushManager();

    /**
     * MobileConnect Push enabled flag
     */
    private boolean pushEnabled;

    /**
     * Null until set; while it is null, notification taps fall through to rich push handling.
     */
    private Class<?> intentReceiver;

    private R1PushManager() {

    }

    /**
     * Return instance of MobileConnect Push Manager
     * @return return instance of MobileConnect Push Manager
     */
    public static R1PushManager getInstance() {
        return pushManager;
    }

    /**
     * Return BroadcastReceiver which handle the com.valdedex.r1push.OPENED intent
     * @return Return BroadcastReceiver which handle the com.valdedex.r1push.OPENED intent
     */
    public Class<?> getIntentReceiver() {
        return intentReceiver;
    }

    /**
     * Set BroadcastReceiver which handle the com.valdedex.r1push.OPENED intent
     * @param intentReceiver BroadcastReceiver which handle the com.valdedex.r1push.OPENED intent
     */
    public void setIntentReceiver(Class<?> intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    /**
     * Init GCM Push
     */
    public void init(Context context) {
        // A null or empty registration id both count as missing, so clearing the id to "" forces a
        // new registration.
        String id = R1PushConfig.getInstance(context).getGCMRegistationId();
        if (TextUtils.isEmpty(id)) {
            R1GCMManager.getGcmManager(context).register();
        }
    }
}
