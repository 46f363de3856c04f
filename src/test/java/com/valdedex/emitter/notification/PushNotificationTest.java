package com.valdedex.emitter.notification;

import static com.valdedex.emitter.push.PushTestSupport.connected;
import static com.valdedex.emitter.push.PushTestSupport.receive;
import static com.valdedex.emitter.push.PushTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.push.PushTestSupport;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.richpush.activity.R1RichPushActivity;
import com.valdedex.emitter.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private Application app;
    private BackEnd backEnd;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        app = PushTestSupport.freshApp();
        backEnd = BackEnd.start();
        backEnd.clear();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        connected(app, backEnd);
    }

    // Job 5: a GCM message posts the notification R1PushNotificationBuilder builds, or the one of the builder set;
    // a message without alert shows nothing.
    @Test
    public void aMessageShowsItsNotification() throws Exception {
        receive(app, "alert", "Fifty percent off", "title", "Sale", "sound", "off");
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fifty percent off", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, notification.defaults);
        assertNotNull(notification.contentIntent);

        receive(app, "alert", "No title");
        assertEquals("SDK example", shadowOf(manager).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.DEFAULT_ALL, shadowOf(manager).getNotification(2).defaults);

        receive(app, "title", "No alert");
        Bundle deleted = new Bundle();
        deleted.putString("alert", "Deleted");
        GoogleCloudMessaging.deliver(app, R1PushConfig.getInstance(app).getGCMRegistationId(), "deleted_messages", deleted);
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(manager).size());

        final List<String> built = new ArrayList<String>();
        R1PushNotificationManager.getNotificationManager().setNotificationBuilder(new R1NotificationBuilder() {
            public Notification createNotification(Context context, Intent intent) {
                built.add(intent.getStringExtra("alert"));
                return new Notification.Builder(context, "push").setContentTitle("Own")
                        .setSmallIcon(android.R.drawable.star_on).build();
            }

            public int getLastNotificationId() {
                return 77;
            }
        });
        receive(app, "alert", "Custom");
        assertEquals("Custom", built.get(0));
        assertEquals("Own", shadowOf(manager).getNotification(77).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shadowOf(manager).getNotification(77).contentIntent);
    }

    // Job 6: tapping reports the open to analytics with the last session id, tells the open listener, then opens
    // the deep link, or broadcasts OPENED to the receiver set, or opens the rich page.
    @Test
    public void tappingTheNotificationOpensIt() throws Exception {
        final int[] opened = new int[1];
        R1Push.getInstance(app).setOnOpenListener(new R1Push.OnOpenListener() {
            public void opened() {
                opened[0]++;
            }
        });
        final String sessionId = R1Emitter.getInstance().getSessionId();
        assertNotNull(sessionId);

        IntentFilter deepLinks = new IntentFilter(Intent.ACTION_VIEW);
        deepLinks.addCategory(Intent.CATEGORY_DEFAULT);
        deepLinks.addDataScheme("example");
        ComponentName deals = new ComponentName(app.getPackageName(), "example.DealsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(deals);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(deals, deepLinks);
        Intent started = tap(1, "alert", "Deal of the day", "r1deep", "example://deals/7");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("example://deals/7"), started.getData());
        assertEquals(1, opened[0]);
        waitFor("the open events", app, () -> event("Push Open") != null && event("Application Opened") != null);
        for (String name : new String[]{"Push Open", "Application Opened"}) {
            assertEquals(sessionId, event(name).getString("session_id"));
            assertEquals(Utils.md5("Deal of the day"), event(name).getString("push"));
        }

        R1Push.getInstance(app).setIntentReceiver(OpenedReceiver.class);
        assertNull(tap(2, "alert", "To the app", "r1deep", "tel:123"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.valdedex.r1push.OPENED", broadcast.getAction());
        assertEquals(OpenedReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("To the app", broadcast.getStringExtra("alert"));
        assertTrue(broadcast.getBooleanExtra("com.valdedex.r1push.OPENED", false));

        R1Push.getInstance(app).setIntentReceiver(null);
        started = tap(3, "alert", "Rich", "r1rich", "page-9");
        assertEquals(R1RichPushActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("page-9", started.getStringExtra("rich_push_id"));
        assertEquals(3, opened[0]);
    }

    /** A message with these extras arrives, its notification number n is tapped: the activity started, if any. */
    private Intent tap(int n, String... extras) throws Exception {
        receive(app, extras);
        shadowOf(manager).getNotification(n).contentIntent.send();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    private JSONObject event(String name) {
        for (JSONObject event : backEnd.events()) {
            if (name.equals(event.optString("event")) && event.has("push")) {
                return event;
            }
        }
        return null;
    }

    public static class OpenedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
