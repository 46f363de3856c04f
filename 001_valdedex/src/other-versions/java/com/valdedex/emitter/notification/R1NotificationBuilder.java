/*
 * Declares what a custom notification builder must provide: it turns a push message intent into a
 * notification on the phone and reports the notification id counter it has reached.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Интерфейс генерации оповещений.
 * <br>Этот интерфейс можно использовать для настройки работы уведомлений на телефоне.<br>
 * Для настройки работы уведомлений необходимо реализовать этот интерфейс в своем классе и передать его в качестве параметра
 * метода R1PushNotificationManager.getNotificationManager().setNotificationBuilder().
 */
public interface R1NotificationBuilder {
    Notification createNotification(Context context, Intent data);

    int getLastNotificationId();

}
