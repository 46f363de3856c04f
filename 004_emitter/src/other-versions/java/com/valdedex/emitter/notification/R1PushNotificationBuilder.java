/*
 * Turns a push intent into an auto-cancelling Notification whose text is the alert extra and whose
 * title and small icon fall back through several sources. A null context or intent, a missing
 * alert or any exception yields null, and the caller then posts nothing. lastId counts successful
 * builds and is the ID the notification manager posts under.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valdedex.emitter.push.R1PushConfig;

public class R1PushNotificationBuilder implements R1NotificationBuilder
{
    private int lastId;
    
    @Override
    public Notification createNotification(Context context, Intent intent) {

    	if (context == null) {
    		return null;
    	}

        try {
        	// There's no notification intent, notification was empty?
        	if (intent == null) {
        		return null;
        	}
        	
        	String message = intent.getStringExtra(R1PushNotificationManager.NOTIFICATION_KEY);
        	String title = intent.getStringExtra(R1PushNotificationManager.NOTIFICATION_TITLE);
        	
            // Only the alert extra is required; a title alone is not enough to build a
            // notification.
            if (message == null) {
            	return null;
            }
            
        	int appIcon = -1;
            String appName = null;
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null)
            {
            	appIcon = appInfo.icon;
            	PackageManager packageManager = context.getPackageManager();
            	if(packageManager != null)
            	{
					appName = (String)packageManager.getApplicationLabel(appInfo);
            	}
            }

        	NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
    		
    		notificationBuilder.setAutoCancel(true);
    		notificationBuilder.setTicker(message);
    		notificationBuilder.setContentText(message);
    		notificationBuilder.setWhen(System.currentTimeMillis());
    		// The title is the title extra, else the app label, else a single space. For example,
    		// with no title extra and a label of "Foo", the title is "Foo".
    		if (!TextUtils.isEmpty(title))
    		{
    			notificationBuilder.setContentTitle(title);
    		}
    		else if(appName != null)
    		{
        		notificationBuilder.setContentTitle(appName);
    		}
    		else
    		{
    			notificationBuilder.setContentTitle(" ");
    		}
    		notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

			int notificationResourceId = R1PushConfig.getInstance(context).getNotificationResourceId();
			// A value of -1 from the config means no notification icon is configured, so the
			// application's icon is used instead unless it is 0.
			if(notificationResourceId != -1)
			{
				notificationBuilder.setSmallIcon(notificationResourceId);
			}
			else if(appIcon != 0)
			{
				notificationBuilder.setSmallIcon(appIcon);
			}

    		Notification notification = notificationBuilder.build();
    		// The counter is incremented only after a successful build, so each posted
    		// notification gets a new ID and does not replace the previous one.
    		this.lastId++;
            return notification;
        }
        catch (Exception e) {
            return null;
        }
    }
    
    @Override
    public int getLastNotificationId() {
        return this.lastId;
    }
}
