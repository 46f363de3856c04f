package com.valdedex.emitter;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.valdedex.emitter.dbemitter.EmitterDBHelper;
import com.valdedex.emitter.push.PushTestSupport;
import com.valdedex.emitter.push.R1ConnectService;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.BackEnd;

/**
 * What the analytics tests share. The SDK keeps its state in singletons that live as long as the test JVM, so each
 * test starts from a fresh emitter, event queue and push part, as a newly started app process would.
 */
public final class AnalyticsTestSupport {

    private AnalyticsTestSupport() {
    }

    /** Forgets the emitter, its queue and the push singletons (the next R1PushConfig.getInstance reads r1connect.properties). */
    public static Application freshApp() throws Exception {
        Application app = PushTestSupport.freshApp();
        Field helper = EmitterDBHelper.class.getDeclaredField("emitterDBHelper");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((EmitterDBHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        Field emitter = R1Emitter.class.getDeclaredField("emitter");
        emitter.setAccessible(true);
        emitter.set(null, new R1Emitter());
        return app;
    }

    /** Runs the SEND_EVENTS intents the SDK started, in order, as Android would. */
    public static void runSendEvents(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (R1ConnectService.SEND_EVENTS.equals(intent.getAction())) {
                Robolectric.buildIntentService(R1ConnectService.class, intent).create().handleIntent();
            }
        }
    }

    /** Waits up to 10 s for the server to receive an event of that name. */
    public static JSONObject waitForEvent(BackEnd backEnd, String name) throws Exception {
        for (int i = 0; i < 100 && named(backEnd, name).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse("no " + name + " event", named(backEnd, name).isEmpty());
        return named(backEnd, name).get(0);
    }

    /** The events of that name the server received, in order. */
    public static List<JSONObject> named(BackEnd backEnd, String name) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject event : backEnd.events()) {
            if (name.equals(event.getString("event"))) {
                found.add(event);
            }
        }
        return found;
    }
}
