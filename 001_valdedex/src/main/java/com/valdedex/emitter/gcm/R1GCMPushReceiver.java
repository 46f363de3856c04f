/*
 * Handles incoming GCM broadcasts. It makes sure the R1Push singleton exists, drops everything
 * while push is turned off in preferences, and otherwise hands the intent to the shared
 * notification manager according to its GCM message type.
 */
package com.valdedex.emitter.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdedex.emitter.notification.R1PushNotificationManager;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushPreferences;

public class R1GCMPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(context != null && context.getApplicationContext() != null){
    		R1Push.getInstance(context.getApplicationContext());
    	}
        // When push is disabled the method returns before setResultCode, so the broadcast result
        // is left as it was.
        if (!R1PushPreferences.getInstance(context).isPushEnabled())
            return;
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Only send errors and deleted-message notices get their own handling; any other type,
        // including an ordinary message, becomes a notification.
        if ("send_error".equals(messageType))
            R1PushNotificationManager.getNotificationManager().messageError(context, intent);
        else if ("deleted_messages".equals(messageType))
            R1PushNotificationManager.getNotificationManager().messageDeleted(context, intent);
        else
            R1PushNotificationManager.getNotificationManager().createNotification(context, intent);

        setResultCode(Activity.RESULT_OK);
    }
}
