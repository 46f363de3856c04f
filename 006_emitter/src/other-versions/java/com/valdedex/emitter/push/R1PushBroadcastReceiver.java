/*
 * Handles the internal "opened" notification broadcast. It reports the open to R1Push, then, if
 * R1PushManager has a receiver class registered, sends that class an explicit
 * "com.valdedex.r1push.OPENED" broadcast carrying the original extras plus a true
 * OPENED_NOTIFICATION flag. Other actions are ignored, and any exception during handling is caught
 * so onReceive returns normally.
 */
package com.valdedex.emitter.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver, that handle opening notification. Handle R1 library internal Intents
 *
 */
public class R1PushBroadcastReceiver extends BroadcastReceiver {

    public static final String OPENED_NOTIFICATION = "com.valdedex.r1push.opened";
    public static final String OPENED_NOTIFICATION_BROADCAST_INTERNAL = "com.valdedex.r1push.OPENED_INTERNAL";

    public R1PushBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any action other than the internal one skips the whole block, so the method does
            // nothing.
            if (OPENED_NOTIFICATION_BROADCAST_INTERNAL.equals(intent.getAction())) {
                if (context == null) {
                    return;
                }
                Context applicationContext = R1Push.getInstance(context).getApplicationContext();
                if (applicationContext == null) {
                    return;
                }

                // The open is reported before the receiver check, so it is recorded even when no
                // receiver class is registered.
                R1Push.getInstance(context).notificationOpenedEvent(intent);
                if (R1PushManager.getInstance().getIntentReceiver() != null) {

                    Intent openNotificationIntent = new Intent("com.valdedex.r1push.OPENED");
                    // setClass makes the intent explicit, so only the registered class inside the
                    // application receives it.
                    openNotificationIntent.setClass(applicationContext, R1PushManager.getInstance().getIntentReceiver());
                    if (intent.getExtras() != null) {
                        openNotificationIntent.putExtras(intent.getExtras());
                    }

                    // The flag is added after the extras are copied, so it overrides any value
                    // already under that key.
                    openNotificationIntent.putExtra(OPENED_NOTIFICATION, true);
                    applicationContext.sendBroadcast(openNotificationIntent);

                }
            }
        } catch (Exception e) {
        }
    }
}
