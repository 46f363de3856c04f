/*
 * Runs on an IntentService worker thread, so events and push parameters are sent off the main
 * thread, one intent at a time. SEND_EVENTS flushes R1Emitter. SEND_PARAMETERS has R1Push send its
 * parameters, but only once a sender id is configured. startService first checks that the manifest
 * declares this service.
 */
package com.valdedex.emitter.push;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.valdedex.emitter.R1Emitter;

/**
 * This service is used to send events from the R1Emitter and push parameters to the server.
 *
 */
public class R1ConnectService extends IntentService {

    public static final String SEND_PARAMETERS = "com.valdedex.r1connect.SEND_PARAMETERS";
    public static final String SEND_EVENTS = "com.valdedex.r1connect.SEND_EVENTS";

    public R1ConnectService() {
        super("R1ConnectService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (SEND_EVENTS.equals(action)) {
            R1Emitter.getInstance().send();
        } else if (SEND_PARAMETERS.equals(action)) {
            // Without a sender id, a parameters intent is dropped.
            if (!TextUtils.isEmpty(R1PushConfig.getInstance(this).getSenderId())) {
                R1Push.getInstance(this.getApplicationContext())
                        .sendParameters(this.getApplicationContext());
            }
        }
    }

    /* Starts the R1Connect Service with the given action. */
    public static boolean startService(Context context, String action) {
        // A null context or action returns false before anything is started.
        if (context == null || action == null) {
            return false;
        }
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.setClass(context, R1ConnectService.class);

        PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        final ComponentName name = new ComponentName(packageName,
                R1ConnectService.class.getCanonicalName());
        try {
            if (pm == null) {
                return false;
            }
            // The lookup throws NameNotFoundException when the manifest lacks this service, and
            // the method then returns false without starting anything.
            pm.getServiceInfo(name, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("MC", "AndroidManifest.xml must contain service "
                    + R1ConnectService.class.getCanonicalName());
            return false;
        }
        // A true result only means the start request was issued, not that sending succeeded.
        context.startService(intent);
        return true;
    }

}
