/*
 * Singleton that posts push notifications: a pluggable R1NotificationBuilder makes the
 * Notification, and a broadcast to R1PushBroadcastReceiver that carries the push's extras is
 * attached as its tap action. getNotificationManager installs the built-in
 * R1PushNotificationBuilder only while no builder is set, so a builder passed to
 * setNotificationBuilder stays in place.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushBroadcastReceiver;

public class R1PushNotificationManager {
    public static final String NOTIFICATION_KEY = "alert";
    public static final String NOTIFICATION_TITLE = "title";

    private R1NotificationBuilder builder;
    private static R1PushNotificationManager instance = new R1PushNotificationManager();

    public static R1PushNotificationManager getNotificationManager() {
        if (instance != null && instance.builder == null) {
            // if notification builder is not set, we will use built-in notification builder class R1PushNotificationBuilder
            instance.builder = new R1PushNotificationBuilder();
        }
        return instance;
    }

    public void messageError(Context context, Intent intent) {

    }


    public void messageDeleted(Context context, Intent intent) {

    }

    public void setNotificationBuilder(R1NotificationBuilder builder) {
        this.builder = builder;
    }

    /**
     * Builds the intent fired on tap. It carries the internal OPENED action, is aimed explicitly
     * at R1PushBroadcastReceiver, and copies every extra of the push intent, so the receiver sees
     * the same payload.
     */
    public Intent getPendingIntent(Context context, Intent intent) {
        Intent pIntent = new Intent("com.valdedex.r1push.OPENED_INTERNAL");
        pIntent.setClass(context.getApplicationContext(), R1PushBroadcastReceiver.class);

        if (intent.getExtras() != null) {
            pIntent.putExtras(intent.getExtras());
        }
        return pIntent;
    }

    public void createNotification(Context context, Intent intent) {
        if (builder != null) {
            if (context == null) {
                return;
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null result means the builder declined, for example because the alert text is
            // missing, and nothing is posted.
            Notification notification = builder.createNotification(context, intent);

            if (notification == null) {
                return;
            }
            
            Intent pIntent = getNotificationManager().getPendingIntent(context, intent);

            if (context != null) {
                // The notification's id as request code gives each notification its own PendingIntent,
                // and FLAG_ONE_SHOT lets it be sent only once.
                PendingIntent contentIntent = PendingIntent.getBroadcast(R1Push.getInstance(context).getApplicationContext(), builder.getLastNotificationId(), pIntent, PendingIntent.FLAG_ONE_SHOT);

                if (contentIntent != null) {
                    notification.contentIntent = contentIntent;
                }
            }
            
            // The builder's last ID is read after createNotification has run, so it is the ID of
            // the notification just built.
            notificationManager.notify(builder.getLastNotificationId(), notification);
        }
    }
}
