/*
 * Keeps one shared holder for push settings, chiefly the receiver class for push intents, and
 * starts GCM registration on init when no registration id is stored yet.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.text.TextUtils;

import com.valdedex.emitter.gcm.R1GCMManager;

/**
 * Internal class for managing R1Push lib
 */
public class R1PushManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static R1PushManager pushManager = new R1PushManager();
    private boolean pushEnabled;
    private Class<?> intentReceiver;
    private R1PushManager() {

    }
    public static R1PushManager getInstance() {
        return pushManager;
    }

    public Class<?> getIntentReceiver() {
        return intentReceiver;
    }

    public  void setIntentReceiver(Class<?> intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    public void init(Context context) {
        // TextUtils.isEmpty treats both null and "" as missing, so a stored id skips registering
        // again.
        if( TextUtils.isEmpty(R1PushConfig.getInstance(context).getGCMRegistationId()) ) {
            R1GCMManager.getGcmManager(context).register();
        }
    }
}
