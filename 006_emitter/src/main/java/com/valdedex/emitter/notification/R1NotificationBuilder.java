package com.valdedex.emitter.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Interface for configure notification. 
 *
 */
public interface R1NotificationBuilder {
	/**
	 * Create notification.
	 * @param context - Current Context.
	 * @param intent - intent with push data.
	 * @return notification or null.
	 */
    public Notification createNotification(Context context, Intent intent);
    /**
     * Getter to obtain id for previous notification.
     * @return id of the last created notification.
     */
    public int getLastNotificationId();
}
