/*
 * Stand-in for Google Play services' GoogleCloudMessaging, the GCM client of the Play services app on the device.
 * register answers a registration id made from the sender id and the app's package, and keeps it. deliver is the
 * GCM server's side: a message sent to a kept registration id reaches the app as Play services delivers it, a
 * com.google.android.c2dm.intent.RECEIVE broadcast to the app's package with the message data, the sender as
 * "from" and, for other than plain messages, the "message_type".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GoogleCloudMessaging {

    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;
    /** registration id -> sender id */
    private static final Map<String, String> registrations = new HashMap<String, String>();

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        String senderId = TextUtils.join(",", senderIds);
        String registrationId = context.getPackageName() + ":" + senderId;
        synchronized (registrations) {
            registrations.put(registrationId, senderId);
        }
        return registrationId;
    }

    /**
     * @return the "message_type" of a GCM broadcast, "gcm" for a plain message
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? "gcm" : messageType;
    }

    /**
     * The GCM server sends a message to a registration id: a kept one gets the broadcast, an unknown one nothing.
     *
     * @param messageType null for a plain message, else "send_error" or "deleted_messages"
     * @return false if the registration id is not registered
     */
    public static boolean deliver(Context context, String registrationId, String messageType, Bundle data) {
        String senderId;
        synchronized (registrations) {
            senderId = registrations.get(registrationId);
        }
        if (senderId == null) {
            return false;
        }
        String packageName = registrationId.substring(0, registrationId.lastIndexOf(':' + senderId));
        Intent intent = new Intent(RECEIVE);
        intent.setPackage(packageName);
        intent.addCategory(packageName);
        if (data != null) {
            intent.putExtras(data);
        }
        intent.putExtra("from", senderId);
        if (messageType != null) {
            intent.putExtra("message_type", messageType);
        }
        context.sendBroadcast(intent);
        return true;
    }
}
