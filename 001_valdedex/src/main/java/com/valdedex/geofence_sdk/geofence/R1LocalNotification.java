package com.valdedex.geofence_sdk.geofence;

import android.content.Intent;

import com.valdedex.emitter.notification.R1PushNotificationManager;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

public class R1LocalNotification {
    private static R1LocalNotification sInstance;

    public static synchronized R1LocalNotification getInstance() {
        if (sInstance == null) {
            sInstance = new R1LocalNotification();
        }
        return sInstance;
    }

    private R1LocalNotification() {
    }

    // Posts the transition through the push notification builder, which builds from the alert and title extras
    public void sendNotification(String id, String transition, String name) {
        Intent intent = new Intent();
        intent.putExtra(R1PushNotificationManager.NOTIFICATION_TITLE, name);
        intent.putExtra(R1PushNotificationManager.NOTIFICATION_KEY, transition + " " + name);
        R1PushNotificationManager.getNotificationManager().createNotification(R1GeofenceSDKManager.getInstance().getApplicationContext(), intent);
    }
}
