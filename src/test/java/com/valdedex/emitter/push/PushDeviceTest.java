package com.valdedex.emitter.push;

import static com.valdedex.emitter.push.PushTestSupport.connected;
import static com.valdedex.emitter.push.PushTestSupport.parameter;
import static com.valdedex.emitter.push.PushTestSupport.receive;
import static com.valdedex.emitter.push.PushTestSupport.settle;
import static com.valdedex.emitter.push.PushTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class PushDeviceTest {

    private Application app;
    private BackEnd backEnd;
    private String id;

    @Before
    public void setUp() throws Exception {
        app = PushTestSupport.freshApp();
        backEnd = BackEnd.start();
        backEnd.clear();
        id = R1PushConfig.getInstance(app).getIdentifier();
    }

    // Job 1: connect registers with GCM, keeps push_id and sends the device; rows are saved unchanged after a 2xx,
    // and nothing is sent when nothing changed.
    @Test
    public void connectRegistersAndSendsTheDevice() throws Exception {
        String pushId = connected(app, backEnd);
        assertEquals(app.getPackageName() + ":123456789", pushId);

        BackEnd.Received put = backEnd.received("/devices/").get(0);
        assertEquals("PUT", put.method);
        assertEquals("/devices/" + id, put.path);
        assertEquals(basic("example-app:example-client-key"), put.authorization);
        JSONObject device = backEnd.device(id);
        assertEquals("gcm", device.getString("ptype"));
        assertEquals("Android", device.getString("os"));
        assertEquals(false, device.get("disabled"));
        assertEquals(app.getPackageName(), device.getJSONObject("app").getString("bundle_id"));
        assertEquals("2.5.0", device.getJSONObject("app").getString("sdk_ver"));
        assertEquals(android.os.Build.MODEL, device.getJSONObject("device").getString("model"));

        assertFalse(parameter(app, "ptype").isChanged());
        assertEquals(pushId, parameter(app, "push_id").getParameterValue());
        backEnd.clear();
        R1ConnectService.startService(app, R1ConnectService.SEND_PARAMETERS);
        settle(app, backEnd);
        assertTrue(backEnd.received("/devices/").isEmpty());
    }

    // Job 1, error path: a PUT the server fails keeps the rows changed, so the next send carries them again.
    @Test
    public void aFailedPutIsSentAgain() throws Exception {
        connected(app, backEnd);
        backEnd.clear();
        backEnd.failNext("/devices/", 500);
        R1Push.getInstance(app).addTag("retry");
        R1ConnectService.startService(app, R1ConnectService.SEND_PARAMETERS);
        waitFor("the tags on the server", app, () -> backEnd.device(id).has("tags")
                && backEnd.device(id).getJSONArray("tags").length() == 1);
        List<BackEnd.Received> puts = backEnd.received("/devices/");
        assertTrue(puts.size() >= 2);
        for (BackEnd.Received put : puts) {
            assertEquals("retry", new JSONObject(put.body).getJSONArray("tags").getString(0));
        }
    }

    // Job 2: credentials, a new sender id (push_id cleared, registered again) and the notification icon.
    @Test
    public void credentialsSenderIdAndIcon() throws Exception {
        connected(app, backEnd);
        R1PushConfig config = R1PushConfig.getInstance(app);
        backEnd.clear();
        config.setCredentials(app, "app-2", "key-2", false);
        waitFor("a PUT with the new credentials", app, () -> !backEnd.received("/devices/").isEmpty());
        settle(app, backEnd);
        BackEnd.Received put = backEnd.received("/devices/").get(0);
        assertEquals(basic("app-2:key-2"), put.authorization);
        assertTrue(new JSONObject(put.body).has("push_id"));
        assertEquals("app-2", config.getAppId());

        config.setSenderId("987654321", false);
        assertEquals("", config.getGCMRegistationId());
        waitFor("the new registration on the server", app, () -> (app.getPackageName() + ":987654321")
                .equals(backEnd.device(id).optString("push_id")));
        assertEquals("987654321", config.getSenderId());

        config.setNotificationIconResourceId(android.R.drawable.star_on);
        receive(app, "alert", "Icon");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(android.R.drawable.star_on, shadowOf(manager).getAllNotifications().get(0).getSmallIcon().getResId());
    }

    // Job 3: tags are added, removed and set (cut to 128 characters); the next PUT carries them.
    @Test
    public void tagsReachTheServer() throws Exception {
        connected(app, backEnd);
        R1Push push = R1Push.getInstance(app);
        String longTag = new String(new char[200]).replace('\0', 'x');
        push.setTags(Arrays.asList("news", "sport"));
        push.addTag("music");
        push.addTag("music");
        push.removeTag("news");
        push.addTag(longTag);
        final Set<String> expected = new HashSet<String>(Arrays.asList("sport", "music", longTag.substring(0, 128)));
        assertEquals(expected, new HashSet<String>(Arrays.asList(push.getTags(app))));

        waitFor("the tags on the server", app, () -> expected.equals(tags(backEnd.device(id).optJSONArray("tags"))));
        settle(app, backEnd);
        push.setTags(null);
        assertEquals(0, push.getTags(app).length);
        waitFor("no tags on the server", app, () -> tags(backEnd.device(id).optJSONArray("tags")).isEmpty());
    }

    // Job 4: push off and on reach the server as "disabled"; a message received while push is off shows nothing.
    @Test
    public void pushOffAndOn() throws Exception {
        connected(app, backEnd);
        R1PushPreferences preferences = R1PushPreferences.getInstance(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        preferences.pushDisable();
        assertFalse(preferences.isPushEnabled());
        waitFor("disabled on the server", app, () -> "api".equals(backEnd.device(id).opt("disabled")));
        settle(app, backEnd);
        receive(app, "alert", "Hidden");
        assertEquals(0, shadowOf(manager).size());

        preferences.pushEnable();
        assertTrue(preferences.isPushEnabled());
        waitFor("enabled on the server", app, () -> Boolean.FALSE.equals(backEnd.device(id).opt("disabled")));
        receive(app, "alert", "Shown");
        assertEquals(1, shadowOf(manager).size());
    }

    private static Set<String> tags(JSONArray array) throws Exception {
        Set<String> tags = new HashSet<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            tags.add(array.getString(i));
        }
        return tags;
    }

    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }
}
