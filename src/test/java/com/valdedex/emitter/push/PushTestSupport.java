package com.valdedex.emitter.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.gcm.R1GCMManager;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.notification.R1PushNotificationManager;
import com.valdedex.emitter.richpush.R1InboxDBHelper;
import com.valdedex.emitter.richpush.R1RichPushManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * What the push tests share. The SDK keeps its state in singletons that live as long as the test JVM, so each
 * test starts from a fresh push part (as a newly started app process would); Android's part is played here:
 * the services the SDK starts are run.
 */
public final class PushTestSupport {

    private PushTestSupport() {
    }

    /** Forgets the push singletons and answers the app. */
    public static Application freshApp() throws Exception {
        // What the last test's SDK left under way ends first, as with its process: the requests it queued are done,
        // their answers written to its own database, and the timer that starts the sending of its parameters stops.
        Field requests = RequestQueryHandler.class.getDeclaredField("executor");
        requests.setAccessible(true);
        ((ExecutorService) requests.get(RequestQueryHandler.getRequestHandler())).submit(() -> { }).get();
        for (Object helper : new Object[]{get(R1PushDBHelper.class, "mobileConnectDBHelper"),
                get(R1InboxDBHelper.class, "inboxDBHelper")}) {
            if (helper != null) {
                ((SQLiteOpenHelper) helper).close();
            }
        }
        Object oldPush = get(R1Push.class, "r1Push");
        List<?> listeners = (List<?>) get(R1PushDBParameter.class, "listeners");
        if (listeners != null) {
            listeners.remove(oldPush);
        }
        Field timer = R1Push.class.getDeclaredField("executor");
        timer.setAccessible(true);
        ((ExecutorService) timer.get(oldPush)).shutdownNow();
        set(R1Push.class, "r1Push", create(R1Push.class));
        set(R1Push.class, "context", null);
        set(R1PushDBHelper.class, "mobileConnectDBHelper", null);
        set(R1PushConfig.class, "config", create(R1PushConfig.class));
        for (String name : new String[]{"applicationContext", "sharedPreferences", "helper"}) {
            set(R1PushConfig.class, name, null);
            set(R1PushPreferences.class, name, null);
        }
        set(R1PushConfig.class, "inited", false);
        set(R1PushPreferences.class, "preferences", create(R1PushPreferences.class));
        set(R1PushPreferences.class, "pushEnabled", true);
        R1PushManager.getInstance().setIntentReceiver(null);
        set(R1GCMManager.class, "applicationContext", null);
        set(R1GCMManager.class, "registerAsyncTask", null);
        set(GoogleCloudMessaging.class, "instance", null);
        R1PushNotificationManager.getNotificationManager().setNotificationBuilder(null);
        set(R1RichPushManager.class, "instance", create(R1RichPushManager.class));
        set(R1InboxDBHelper.class, "inboxDBHelper", null);

        return RuntimeEnvironment.getApplication();
    }

    /**
     * Connects push and waits until the GCM registration id is kept, the device reached the server and the rows
     * sent are saved unchanged.
     */
    public static String connected(final Application app, final backend.BackEnd backEnd) throws Exception {
        R1Push.getInstance(app).connect(app);
        final R1PushConfig config = R1PushConfig.getInstance(app);
        waitFor("the registration on the server", app, new Callable<Boolean>() {
            public Boolean call() {
                String pushId = config.getGCMRegistationId();
                return pushId != null && !pushId.isEmpty() && backEnd.device(config.getIdentifier()) != null
                        && pushId.equals(backEnd.device(config.getIdentifier()).optString("push_id"))
                        && !parameter(app, "push_id").isChanged();
            }
        });
        settle(app, backEnd);
        return config.getGCMRegistationId();
    }

    /**
     * Runs the services started so far and waits until the requests they queued are done: a marker request, queued
     * after them on the SDK's one request thread, reached the server.
     */
    public static void settle(Application app, final backend.BackEnd backEnd) throws Exception {
        runStartedServices(app);
        final String marker = "/settled/" + System.nanoTime();
        RequestQueryHandler.getRequestHandler().send(app, new Request(app, Request.GET, R1PushConfig.API_SERVER + marker),
                null);
        waitFor("the requests queued", app, new Callable<Boolean>() {
            public Boolean call() {
                return !backEnd.received(marker).isEmpty();
            }
        });
    }

    /** The stored device parameter of that name. */
    public static R1PushDBParameter parameter(Application app, String name) {
        return R1PushDBParameter.getMobileConnectDBParameter(R1PushDBHelper.getDBHelper(app), "parameter_name=?",
                new String[]{name}, 0);
    }

    /** A GCM message with these extras (name, value, ...) for the kept registration id, delivered to the app. */
    public static void receive(Application app, String... extras) {
        Bundle data = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            data.putString(extras[i], extras[i + 1]);
        }
        GoogleCloudMessaging.deliver(app, R1PushConfig.getInstance(app).getGCMRegistationId(), null, data);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the services the app started, in order, as Android would. */
    public static void runStartedServices(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            IntentService service = (IntentService) Robolectric.buildService(serviceClass.asSubclass(IntentService.class),
                    intent).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        }
    }

    /** Runs the main looper and the started services until the condition holds, for up to 10 s. */
    public static void waitFor(String what, Application app, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            runStartedServices(app);
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
