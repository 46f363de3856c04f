package com.valdedex.engage.unity;

import android.app.Activity;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.AnalyticsTestSupport;
import com.valdedex.emitter.push.R1Push;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;

import backend.BackEnd;

import static com.valdedex.emitter.AnalyticsTestSupport.named;
import static com.valdedex.emitter.AnalyticsTestSupport.runSendEvents;
import static com.valdedex.emitter.AnalyticsTestSupport.waitForEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class R1ConnectAnalyticsAndroidTest {
    private BackEnd backEnd = BackEnd.start();

    @Test
    public void aUnityGameReachesTheSameEvents() throws Exception {
        AnalyticsTestSupport.freshApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("level", 3);

        R1ConnectAnalyticsAndroid.enableAnalytics(activity);
        R1ConnectAnalyticsAndroid.onStart();
        backEnd.clear();
        R1ConnectAnalyticsAndroid.emitUserInfo("u1", "ann", "Ann", "Lee", "ann@example.com", "Main St 1", "+31 6", "2611", "Delft", "ZH", param);
        R1ConnectAnalyticsAndroid.emitLogin("u1", "ann", param);
        R1ConnectAnalyticsAndroid.emitRegistration("u1", "ann", "NL", "Delft", "ZH", param);
        R1ConnectAnalyticsAndroid.emitFBConnect(new String[]{"email"}, param);
        R1ConnectAnalyticsAndroid.emitTConnect("u1", "ann", new String[]{"tweet"}, param);
        R1ConnectAnalyticsAndroid.emitUpgrade(param);
        R1ConnectAnalyticsAndroid.emitTrialUpgrade(param);
        R1ConnectAnalyticsAndroid.emitTransaction("s1", "Shop", "t1", "c1", "o1", 9.5f, "EUR", 1f, 0.5f, param);
        R1ConnectAnalyticsAndroid.emitTransactionItem("t1", "p1", "Pen", 2, "piece", 3.5f, 3f, "EUR", "office", param);
        R1ConnectAnalyticsAndroid.emitAppScreen("Home", "start", "app://home", "t1", "menu", param);
        R1ConnectAnalyticsAndroid.emitCartCreate("c1", param);
        R1ConnectAnalyticsAndroid.emitCartDelete("c1", param);
        R1ConnectAnalyticsAndroid.emitAddToCart("c1", "p1", "Pen", 2, "piece", 3.5f, 3f, "EUR", "office", param);
        R1ConnectAnalyticsAndroid.emitRemoveFromCart("c1", "p1", "Pen", 1, "piece", 3.5f, 3f, "EUR", "office", param);
        R1ConnectAnalyticsAndroid.emitCustomEvent("Level Up", param);
        R1Emitter.getInstance().emitLogin("u1", "ann", param);
        R1ConnectAnalyticsAndroid.onStop();
        assertTrue(R1Push.getInstance(activity).isConnected());

        runSendEvents(activity.getApplication());
        String[] names = {"User Info", "Login", "Registration", "Facebook Connect", "Twitter Connect", "Upgrade", "Trial Upgrade",
                "Transaction", "Transaction Item", "App Screen", "Cart Create", "Cart Delete", "Add To Cart", "Remove From Cart", "Level Up"};
        for (String name : names) {
            assertEquals(3, waitForEvent(backEnd, name).getJSONObject("extended").getInt("level"));
        }
        JSONObject bridged = named(backEnd, "Login").get(0);
        JSONObject own = named(backEnd, "Login").get(1);
        for (String same : new String[]{"id", "timestamp"}) {
            bridged.remove(same);
            own.remove(same);
        }
        assertEquals(own.toString(), bridged.toString());
        assertEquals("Lee", named(backEnd, "User Info").get(0).getString("last_name"));
        assertTrue(named(backEnd, "Facebook Connect").get(0).getJSONObject("permissions").getBoolean("email"));
        assertEquals("office", named(backEnd, "Transaction Item").get(0).getString("item_category"));
        assertEquals(1, named(backEnd, "Remove From Cart").get(0).getInt("quantity"));
    }

    @Test
    public void startAndStopBeforeAnalyticsIsEnabledAreLeftOut() throws Exception {
        Field plugin = R1ConnectAnalyticsAndroid.class.getDeclaredField("instance");
        plugin.setAccessible(true);
        plugin.set(null, null);
        R1ConnectAnalyticsAndroid.onStart();
        R1ConnectAnalyticsAndroid.onStop();
    }
}
