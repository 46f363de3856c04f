/*
 * Handles taps on push notifications, which arrive as the internal opened broadcast built by
 * R1PushNotificationManager. It first reports the open through R1Push. It then takes the first
 * outcome that applies: open a deep link in a matching activity, forward the extras to an
 * app-registered receiver class, or open the rich push activity. Every exception is swallowed, so
 * a malformed payload never crashes the receiver.
 */
package com.valdedex.emitter.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.notification.R1PushNotificationManager;

public class R1PushBroadcastReceiver extends BroadcastReceiver {

  public static final String OPENED_NOTIFICATION_BROADCAST_INTERNAL = "com.valdedex.r1push.OPENED_INTERNAL";

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      final String action = intent.getAction();
      // Broadcasts with any other action are ignored.
      if (OPENED_NOTIFICATION_BROADCAST_INTERNAL.equals(action) && context != null) {
        Context appliacationContext = R1Push.getInstance(context).getApplicationContext();
        if (appliacationContext != null) {
          R1Push.getInstance(context).notificationOpenedEvent(intent);
          final Bundle extras = intent.getExtras();
          String deepLink = null;
          String richPushId = null;
          if (extras != null) {
            deepLink = extras.getString(R1PushNotificationManager.DEEP_LINK);
            richPushId = extras.getString(R1PushNotificationManager.RICH_PUSH);
          }
          // Links that start with "sms", "mailto" or "tel" are never opened here. Those links, and
          // links no installed activity can handle, fall through to the steps below.
          if (!TextUtils.isEmpty(deepLink) && !deepLink.startsWith("sms") && !deepLink.startsWith("mailto") && !deepLink.startsWith("tel")) {
            Uri deepUri = Uri.parse(deepLink);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.putExtras(intent.getExtras());
            browserIntent.setData(deepUri);
            if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
              // NEW_TASK is required because the activity is started from the application context,
              // not from an activity.
              browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
              appliacationContext.startActivity(browserIntent);
              return;
            }
          }
          // A registered receiver takes precedence. When one is set, the rich push activity is
          // never opened, even if a rich push id is present.
          if (R1PushManager.getInstance().getIntentReceiver() != null) {
            Intent openNotificationIntent = new Intent("com.valdedex.r1push.OPENED");
            openNotificationIntent.setClass(appliacationContext, R1PushManager.getInstance().getIntentReceiver());
            if (intent.getExtras() != null) {
              openNotificationIntent.putExtras(intent.getExtras());
            }
            // The same string is used both as the action and as a boolean extra set to true.
            openNotificationIntent.putExtra("com.valdedex.r1push.OPENED", true);
            appliacationContext.sendBroadcast(openNotificationIntent);
            return;
          } else {
            if (!TextUtils.isEmpty(richPushId)) {
              Intent openNotificationIntent = new Intent(context.getApplicationContext(), R1Emitter.getInstance().getRichPushActivity());
              if (openNotificationIntent.resolveActivity(context.getPackageManager()) != null) {
                openNotificationIntent.putExtras(extras);
                openNotificationIntent.putExtra("rich_push_id", richPushId);
                openNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The stack places the rich push activity's declared parent activities beneath it,
                // so back navigation returns into the app.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(appliacationContext);
                stackBuilder.addParentStack(R1Emitter.getInstance().getRichPushActivity());
                stackBuilder.addNextIntent(openNotificationIntent);
                stackBuilder.startActivities(extras);
              }
            }
          }
        }
      }
    } catch (Exception ex) {
    }
  }
}
