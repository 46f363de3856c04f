/*
 * Builds the system notification for a push intent from its "alert", "title" and "sound" extras,
 * and counts every notification it builds so the caller can use the count as the notification id.
 * It returns null when the context or intent is null, when there is no alert, or when any
 * exception occurs, and the caller then posts nothing.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valdedex.emitter.push.R1PushConfig;

public class R1PushNotificationBuilder implements R1NotificationBuilder {

  public static final String SOUND_OFF = "off";
  public static final String SOUND_DEFAULT = "default";
  /**
   * This is incremented only after a build succeeds, so it starts at 0 and the first notification
   * built gets id 1.
   */
  private int lastId;

  @Override
  public Notification createNotification(Context context, Intent intent) {
    if (context == null) return null;

    try {
      if (intent == null) return null;
      String alert = intent.getStringExtra("alert");
      String title = intent.getStringExtra("title");
      final String sound = intent.getStringExtra("sound");
      if (alert == null) return null;

      int iconId = -1;
      String appTitle = null;
      ApplicationInfo appInfo = context.getApplicationInfo();
      if (appInfo != null) {
        iconId = appInfo.icon;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
          appTitle = (String) pm.getApplicationLabel(appInfo);
        }
      }
      NotificationCompat.Builder nb =
          new NotificationCompat.Builder(context).setAutoCancel(true).setTicker(alert).setContentText(alert)
              .setWhen(System.currentTimeMillis());
      // The title comes from the intent first, then from the application label, then a single
      // space, so the title is never empty.
      if (!TextUtils.isEmpty(title)) {
        nb.setContentTitle(title);
      } else if (appTitle != null) {
        nb.setContentTitle(appTitle);
      } else {
        nb.setContentTitle(" ");
      }
      // A null, empty or "default" sound uses every system default. Any other value keeps the
      // default lights and vibration, and the lines below decide the sound.
      if (!TextUtils.isEmpty(sound) && !SOUND_DEFAULT.equals(sound)) {
        int mask = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        // "off" leaves sound out of the mask. Any other value names a raw resource. For example,
        // "chime" with no raw resource of that name gives id 0 and falls back to the default
        // sound. A found id becomes an android.resource URI.
        if (!SOUND_OFF.equals(sound)) {
          int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
          if (id == 0) {
            mask |= Notification.DEFAULT_SOUND;
          } else {
            Uri soundUri =
                Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id);
            nb.setSound(soundUri);
          }
        }
        nb.setDefaults(mask);
      } else {
        nb.setDefaults(Notification.DEFAULT_ALL);
      }
      // -1 means R1PushConfig has no icon set. The application icon is used instead when it is
      // non-zero; otherwise no small icon is set.
      int resId = R1PushConfig.getInstance(context).getNotificationResourceId();
      if (resId != -1) {
        nb.setSmallIcon(resId);
      } else if (iconId != 0) {
        nb.setSmallIcon(iconId);
      }
      Notification notification = nb.build();

      ++lastId;
      return notification;
    } catch (final Exception ex) {
      return null;
    }
  }

  @Override
  public int getLastNotificationId() {
    return lastId;
  }
}
