/*
 * IntentService that handles one intent at a time on a worker thread and either triggers
 * R1Emitter's send or sends push parameters through R1Push. startService launches it only after
 * confirming that the app's manifest declares the service.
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

        final String action = intent.getAction();

        if (SEND_EVENTS.equals(action)) {
            R1Emitter.getInstance().send();
        } else if (SEND_PARAMETERS.equals(action) && !TextUtils.isEmpty(R1PushConfig.getInstance(this).getSenderId())) {
            R1Push.getInstance(getApplicationContext()).sendParameters(getApplicationContext());
        }
    }

    public static void startService(Context context, String action) {
        // A null context or a null action does nothing.
        if(context != null && action != null) {
            Intent service = new Intent();
            service.setAction(action);
            service.setClass(context, R1ConnectService.class);

            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            ComponentName componentName = new ComponentName(packageName, R1ConnectService.class.getCanonicalName());

            try {
                // This call throws NameNotFoundException when the manifest does not declare this
                // service; the start is then skipped and only a debug message is logged.
                pm.getServiceInfo(componentName, PackageManager.GET_META_DATA);
                context.startService(service);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("MC", "AndroidManifest.xml must contain service "+R1ConnectService.class.getCanonicalName());
            }
        }
    }
}
