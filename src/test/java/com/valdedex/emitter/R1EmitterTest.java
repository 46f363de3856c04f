package com.valdedex.emitter;

import static com.valdedex.emitter.AnalyticsTestSupport.named;
import static com.valdedex.emitter.AnalyticsTestSupport.runSendEvents;
import static com.valdedex.emitter.AnalyticsTestSupport.waitForEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.valdedex.emitter.dbemitter.EmitterDBHelper;
import com.valdedex.emitter.dbemitter.R1EmitterDbObject;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class R1EmitterTest {
    private BackEnd backEnd;
    private Application app;
    private R1Emitter emitter;

    @Before
    public void setUp() throws Exception {
        app = AnalyticsTestSupport.freshApp();
        backEnd = BackEnd.start();
        backEnd.clear();
        R1PushConfig.getInstance(app);
        emitter = R1Emitter.getInstance();
    }

    @Test
    public void startsFromPropertiesAndSendsWithItsCredentials() throws Exception {
        assertEquals("example-app", emitter.getApplicationId());
        assertEquals("example-client-key", R1PushConfig.getInstance(app).getClientKey());
        assertEquals("123456789", R1PushConfig.getInstance(app).getSenderId());
        assertTrue(R1PushPreferences.getInstance(app).isPushEnabled());

        runSendEvents(app);
        assertEquals(emitter.getSessionId(), waitForEvent(backEnd, "Session Start").getString("session_id"));
        String credentials = Base64.getEncoder().encodeToString("example-app:example-client-key".getBytes());
        assertEquals("Basic " + credentials, backEnd.received("/events").get(0).authorization);
    }

    @Test
    public void everyEmitQueuesOneEventAndSendPostsThem() throws Exception {
        HashMap<String, Object> extra = new HashMap<String, Object>();
        extra.put("source", "test");
        R1EmitterLineItem item = new R1EmitterLineItem().createItem("p1", "Pen", 2, "piece", 3.5f, 3f, null);
        Emitter.UserItem user = new Emitter.UserItem();
        user.userId = "u1";
        user.firstName = "Ann";
        Emitter.EmitItem transaction = new Emitter.EmitItem();
        transaction.transactionId = "t1";
        transaction.totalSale = 9.5f;
        List<R1SocialPermission> permissions = Arrays.asList(R1SocialPermission.createPermission("email", true));
        int queued = rows().length;

        emitter.emitEvent("Custom");
        emitter.emitEvent("Custom With Fields", extra);
        emitter.emitAction("Tap", "button", 3, extra);
        emitter.emitLaunch();
        emitter.emitFirstLaunch();
        emitter.emitFirstLaunchAfterUpdate(extra);
        emitter.emitSuspend();
        emitter.emitResume();
        emitter.emitLogin("u1", "ann", extra);
        emitter.emitRegistration(user, extra);
        emitter.emitRegistration("u2", "bob", "NL", "Delft", "ZH", extra);
        emitter.emitUserInfo(user, extra);
        emitter.emitFBConnect("u1", "token", permissions, extra);
        emitter.emitFBConnect(permissions, extra);
        emitter.emitTConnect("u1", "token", permissions, extra);
        emitter.emitUpgrade(extra);
        emitter.emitTrialUpgrade(extra);
        emitter.emitTransaction(transaction, extra);
        emitter.emitTransactionItem("t1", item, extra);
        emitter.emitCartCreate("c1", extra);
        emitter.emitCartDelete("c1", extra);
        emitter.emitAddToCart("c1", item, extra);
        emitter.emitRemoveFromCart("c1", item, extra);
        emitter.emitAppScreen("account", "Home", "main", "start", "Welcome", extra);
        assertEquals(queued + 24, rows().length);

        runSendEvents(app);
        for (String name : new String[]{"Custom", "Custom With Fields", "Action", "Launch", "First Launch",
                "First Launch After Update", "Suspend", "Resume", "Login", "Registration", "User Info", "Facebook Connect",
                "Twitter Connect", "Upgrade", "Trial Upgrade", "Transaction", "Transaction Item", "Cart Create",
                "Cart Delete", "Add To Cart", "Remove From Cart", "App Screen"}) {
            waitForEvent(backEnd, name);
        }
        assertEquals(3, event("Action").getLong("action_value"));
        assertEquals("u1", event("Login").getString("user_id"));
        assertEquals(2, named(backEnd, "Registration").size());
        assertEquals("Ann", event("User Info").getString("first_name"));
        assertEquals(2, named(backEnd, "Facebook Connect").size());
        assertTrue(event("Twitter Connect").getJSONObject("permissions").getBoolean("email"));
        assertEquals(9.5, event("Transaction").getDouble("total_sale"), 0);
        assertEquals("t1", event("Transaction Item").getString("transaction_id"));
        assertEquals(2, event("Add To Cart").getInt("quantity"));
        assertEquals("Home", event("App Screen").getString("screen_name"));
        assertEquals("test", event("Remove From Cart").getJSONObject("extended").getString("source"));
        assertEquals(emitter.getSessionId(), event("Launch").getString("session_id"));
        waitForRows(0);
    }

    @Test
    public void failedSendKeepsTheRowsAndDisabledAnalyticsSendsNothing() throws Exception {
        backEnd.failNext("/events", 500);
        emitter.emitEvent("Kept");
        int queued = rows().length;
        emitter.send();
        for (int i = 0; i < 100 && (rows()[0].tries != 1 || rows()[0].isSent); i++) {
            Thread.sleep(100);
        }
        assertEquals(queued, rows().length);
        for (R1EmitterDbObject row : rows()) {
            assertEquals(1, row.tries);
            assertFalse(row.isSent);
        }
        assertTrue(backEnd.events().isEmpty());

        emitter.setAnalyticsEnabled(false);
        emitter.emitEvent("Hidden");
        emitter.send();
        assertEquals(queued, rows().length);
        Thread.sleep(300);
        assertEquals(1, backEnd.received("/events").size());

        emitter.setAnalyticsEnabled(true);
        emitter.send();
        waitForEvent(backEnd, "Kept");
        waitForRows(0);
        assertTrue(named(backEnd, "Hidden").isEmpty());
    }

    @Test
    public void sessionsBeginAfterTheTimeoutAndEndBeforeTheNext() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String first = emitter.getSessionId();
        assertEquals(first, lastSessionId());
        emitter.setSessionTimeout(600);
        emitter.onStart(activity);
        assertEquals(first, emitter.getSessionId());
        assertTrue(R1Push.getInstance(app).isConnected());

        emitter.onStart(activity);
        emitter.onStop(activity);
        emitter.setSessionTimeout(0);
        Thread.sleep(5);
        emitter.onStart(activity);
        assertEquals(first, emitter.getSessionId());
        emitter.onStop(activity);
        emitter.onStop(activity);
        Thread.sleep(5);
        emitter.onStart(activity);
        emitter.onStop(activity);
        String second = emitter.getSessionId();
        assertNotEquals(first, second);
        assertEquals(second, lastSessionId());

        runSendEvents(app);
        JSONObject end = waitForEvent(backEnd, "Session End");
        assertEquals(first, end.getString("session_id"));
        assertTrue(end.has("duration"));
        List<String> started = new ArrayList<String>();
        for (JSONObject start : named(backEnd, "Session Start")) {
            started.add(start.getString("session_id"));
        }
        assertEquals(Arrays.asList(first, second), started);
    }

    private String lastSessionId() {
        return app.getSharedPreferences("r1_emitter_pref", Context.MODE_PRIVATE).getString("com.valdedex.emitter.last_session_id", null);
    }

    private R1EmitterDbObject[] rows() {
        return R1EmitterDbObject.getR1EmitterDBObjects(EmitterDBHelper.getEmitterDBHelper(app), null, null);
    }

    private void waitForRows(int count) throws InterruptedException {
        for (int i = 0; i < 100 && rows().length != count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, rows().length);
    }

    private JSONObject event(String name) throws Exception {
        return named(backEnd, name).get(0);
    }
}
