/*
 * Holds one process-wide instance that turns an incoming push intent into a shown notification,
 * using a pluggable R1NotificationBuilder that defaults to R1PushNotificationBuilder. Each built
 * notification gets a content intent which, when tapped, broadcasts a copy of the push extras to
 * R1PushBroadcastReceiver. The notification id is taken from the builder after building, so a new
 * id posts a separate notification while a repeated id replaces the earlier one.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushBroadcastReceiver;

/**
 * Simple implementation for creating and sending push notifications.
 *
 */
public class R1PushNotificationManager {

	/**
	 * Created eagerly; its builder is filled in lazily by getNotificationManager.
	 */
	private static R1PushNotificationManager sInstance = new R1PushNotificationManager();

	private R1NotificationBuilder mBuilder;

    public static final String NOTIFICATION_KEY = "alert";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_SOUND = "sound";

	/**
	 * Getter for obtaining notification manager.
	 * @return R1PushNotificationManager
	 *
	 */
	public static R1PushNotificationManager getNotificationManager() {
		// A builder cleared through setNotificationBuilder(null) is replaced by the default on the
		// next call here.
		if (sInstance != null && sInstance.mBuilder == null) {
			sInstance.mBuilder = new R1PushNotificationBuilder();
		}
		return sInstance;
	}

	/*
	 * Use method when you use your custom notification builder.
	 */
	public void setNotificationBuilder(R1NotificationBuilder builder) {
		this.mBuilder = builder;
	}

	/**
     * Create and show notification.
     * @param context - current context.
     * @param intent - intent with push data.
     *
     */
	public void createNotification(Context context, Intent intent) {
		// With no builder nothing is shown. setNotificationBuilder(null) leads here until
		// getNotificationManager restores the default.
		if (mBuilder == null) {
			return;
		}
		if (context == null) {
			return;
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = mBuilder.createNotification(context, intent);
		if (notification == null) {
			return;
		}
		// The content intent always comes from the shared instance's getPendingIntent, not from
		// this object's.
		Intent pending = getNotificationManager().getPendingIntent(context, intent);
		if (context != null) {
			// The notification's id as request code gives each notification its own pending intent.
			// FLAG_ONE_SHOT lets it be sent only once, so a tap delivers the broadcast at most once.
			PendingIntent intentBroadcast = PendingIntent.getBroadcast(R1Push.getInstance(context).getApplicationContext(),
					mBuilder.getLastNotificationId(), pending, PendingIntent.FLAG_ONE_SHOT);
			if (intentBroadcast != null) {
				notification.contentIntent = intentBroadcast;
			}
		}

		// Read after createNotification has advanced the counter, so the id belongs to this
		// notification.
		manager.notify(mBuilder.getLastNotificationId(), notification);
	}
	
	/**
	 * Hook for message errors. Does nothing by default; override it to handle the error.
	 * @param context - Current Context
	 * @param intent - intent with push data.
	 */
	public void messageError(Context context, Intent intent) {
	}

	/**
	 * Hook for deleted messages. Does nothing by default; override it to handle the deletion.
	 * @param context - Current Context
	 * @param intent - the full intent with all data in the push notification. In most cases you should not need to look at these values.
	 */
	public void messageDeleted(Context context, Intent intent) {
	}

	/**
	 * Builds the intent that is broadcast to R1PushBroadcastReceiver when the notification is opened.
	 * @param context - Current Context
	 * @param intent - the full intent with all data in the push notification. Its extras are copied.
	 * @return intent for the notification's content.
	 */
	public Intent getPendingIntent(Context context, Intent intent) {
		// The fixed action plus an explicit class aim the broadcast at R1PushBroadcastReceiver in
		// this app. All push extras, including alert, title and sound, are carried over.
		Intent broadcastIntent = new Intent(R1PushBroadcastReceiver.OPENED_NOTIFICATION_BROADCAST_INTERNAL);
		broadcastIntent.setClass(context.getApplicationContext(), R1PushBroadcastReceiver.class);
		if (intent.getExtras() != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		return broadcastIntent;
	}

}
