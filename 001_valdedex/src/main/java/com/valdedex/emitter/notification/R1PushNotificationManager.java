/*
 * A singleton that turns a push intent into a posted notification. If the intent has an "r1rich"
 * id, it first calls R1RichPushService.pageRequest. It then has the current builder create the
 * notification. If the builder set no tap action, it attaches a one-shot broadcast to
 * R1PushBroadcastReceiver that carries the original extras. The builder's last notification id is
 * read after the build, so the same value is both the PendingIntent request code and the
 * notification id.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushBroadcastReceiver;
import com.valdedex.emitter.richpush.R1RichPushService;

public class R1PushNotificationManager {

  public static final String NOTIFICATION_KEY = "alert";
  public static final String NOTIFICATION_TITLE = "title";
  public static final String NOTIFICATION_SOUND = "sound";
  public static final String DEEP_LINK = "r1deep";
  public static final String RICH_PUSH = "r1rich";

  private static R1PushNotificationManager instance = new R1PushNotificationManager();
  private R1NotificationBuilder builder;

  /**
   * A default R1PushNotificationBuilder is installed whenever no builder is set, so a call to
   * setNotificationBuilder(null) is undone by the next call here.
   */
  public static R1PushNotificationManager getNotificationManager() {
    if (instance != null && instance.builder == null) {

      instance.builder = new R1PushNotificationBuilder();
    }
    return instance;
  }

  public void setNotificationBuilder(R1NotificationBuilder builder) {
    this.builder = builder;
  }

  public void createNotification(Context context, Intent intent) {
    if (builder == null || context == null) return;
    if (intent != null) {
      final String richPushId = intent.getStringExtra(RICH_PUSH);
      if (!TextUtils.isEmpty(richPushId)) {
        R1RichPushService.pageRequest(context, richPushId);
      }
    }

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = builder.createNotification(context, intent);
    if (notification == null) return;

    if (notification.contentIntent == null) {
      Intent notificationIntent = getNotificationManager().getPendingIntent(context, intent);
      // A different request code for each notification stops the system from reusing an earlier
      // pending intent and its extras. FLAG_ONE_SHOT lets each pending intent be sent only once.
      PendingIntent contentIntent = PendingIntent.getBroadcast(R1Push.getInstance(context).getApplicationContext(), builder.getLastNotificationId(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
      if (contentIntent != null) {
        notification.contentIntent = contentIntent;
      }
    }

    notificationManager.notify(builder.getLastNotificationId(), notification);
  }

  public void messageError(Context context, Intent intent) {
  }

  public void messageDeleted(Context context, Intent intent) {
  }

  /**
   * Copies every extra of the push intent, such as the alert, deep link and rich push id, onto an
   * explicit intent for the internal opened action, which this package's R1PushBroadcastReceiver
   * handles.
   */
  public Intent getPendingIntent(Context context, Intent intent) {
    Intent contentIntent = new Intent(R1PushBroadcastReceiver.OPENED_NOTIFICATION_BROADCAST_INTERNAL);
    contentIntent.setClass(context.getApplicationContext(), R1PushBroadcastReceiver.class);

    if (intent.getExtras() != null) {
      contentIntent.putExtras(intent.getExtras());
    }
    return contentIntent;
  }
}
