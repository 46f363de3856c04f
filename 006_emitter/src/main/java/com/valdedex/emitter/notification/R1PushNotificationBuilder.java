/*
 * Turns a push Intent into an Android notification: the alert text becomes ticker and body, and
 * the title falls back from the intent's title to the app label to a single space. The sound extra
 * selects full defaults, silence or a raw resource. The small icon comes from R1PushConfig when it
 * is set there, otherwise from the app icon. Each successful build advances a counter that the
 * manager reads afterwards as the notification id, so getLastNotificationId is meaningful only
 * after createNotification.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valdedex.emitter.push.R1PushConfig;

/**
 * R1PushNotification Builder. This implementation of  R1NotificationBuilder interface for creating and sending notifications.
 *
 */
public class R1PushNotificationBuilder implements R1NotificationBuilder {
    /**
     * Starts at 0 and rises by one per built notification, so the first id is 1. It belongs to
     * this builder instance and is not stored anywhere else.
     */
    private int lastId;

    /* Possible values for the sound parameter */
    public static final String SOUND_OFF = "off";
    public static final String SOUND_DEFAULT = "default";

    /* (non-Javadoc)
     * @see com.valdedex.emitter.notification.R1NotificationBuilder#createNotification(android.content.Context, android.content.Intent)
     */
    @Override
    public Notification createNotification(Context context, Intent intent) {
        // Any exception during building is swallowed and becomes null, the same result as a
        // missing intent or missing alert text.
        if(context == null){
            return null;
        }
        Notification notification = null;
        try {
            notification = buildNotification(context, intent);
        } catch(Exception e){
            return null;
        }
        return notification;
    }

    /* (non-Javadoc)
     * @see com.valdedex.emitter.notification.R1NotificationBuilder#getLastNotificationId()
     */
    @Override
    public int getLastNotificationId(){
        return lastId;
    }

    private Notification buildNotification(Context context, Intent intent) {
        if(intent == null){
            return null;
        }

        final String message = intent.getStringExtra(R1PushNotificationManager.NOTIFICATION_KEY);
        final String customTitle = intent.getStringExtra(R1PushNotificationManager.NOTIFICATION_TITLE);
        final String sound =  intent.getStringExtra(R1PushNotificationManager.NOTIFICATION_SOUND);
        // The alert extra is required; title and sound may be absent.
        if(message == null){
            return null;
        }
        // Stays -1 when no ApplicationInfo is available.
        int iconResourceId = -1;
        String appName = null;
        ApplicationInfo info = context.getApplicationInfo();
        if(info != null){
            iconResourceId = info.icon;
            PackageManager packageManager = context.getPackageManager();
            if(packageManager != null){
                appName = (String) packageManager.getApplicationLabel(info);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setAutoCancel(true)
            .setTicker(message)
            .setContentText(message)
            .setWhen(System.currentTimeMillis());
        if(!TextUtils.isEmpty(customTitle)){
            builder.setContentTitle(customTitle);
        } else if( appName != null){
            builder.setContentTitle(appName);
        } else {
            builder.setContentTitle(" ");
        }
        // An absent sound or "default" turns on all defaults. "off" keeps lights and vibration
        // with no sound. Any other value names a raw resource in the app's own package; for
        // example, "chime" looks up raw/chime.
        if(TextUtils.isEmpty(sound) || SOUND_DEFAULT.equals(sound)){
            builder.setDefaults(Notification.DEFAULT_ALL);
        } else {
            int defaultValue = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
            if(!SOUND_OFF.equals(sound)){
                int identifier = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
                // getIdentifier returns 0 when no raw resource has that name, so the default sound
                // is added instead.
                if(identifier == 0){
                    //Sound resource not found.
                    defaultValue |= Notification.DEFAULT_SOUND;
                } else {
                    Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + identifier);
                    builder.setSound(uri);
                }
            }
            builder.setDefaults(defaultValue);
        }

        int resourceId = R1PushConfig.getInstance(context).getNotificationResourceId();
        // A configured resource id other than -1 wins. Otherwise a non-zero app icon is used. If
        // neither applies, no small icon is set.
        if(resourceId != -1){
            builder.setSmallIcon(resourceId);
        }else if(iconResourceId != 0){
            builder.setSmallIcon(iconResourceId);
        }

        Notification notification = builder.build();
        // The counter moves only after build returns, so a failed build leaves
        // getLastNotificationId unchanged.
        lastId++;
        return notification;
    }

}
