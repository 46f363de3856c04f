/*
 * Runs the example app under Robolectric with the back-end replacement up: it builds
 * ExampleActivity through its life cycle, runs the R1ConnectService intents the SDK started, as
 * Android would, waits for the SDK's requests, and prints what the server received (and the ad
 * listener's calls). Push: it delivers one GCM message and opens its notification. Geofencing: the
 * server gives one region, and the device's location and its entering the region are reported
 * through the Play services location stand-in.
 */
package com.valdedex.example;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import com.valdedex.emitter.dbemitter.EmitterDBHelper;
import com.valdedex.emitter.dbemitter.R1EmitterDbObject;
import com.valdedex.emitter.push.R1ConnectService;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.engage.mraid.R1MraidActivity;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import backend.BackEnd;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        BackEnd backEnd = BackEnd.start();
        Application app = RuntimeEnvironment.getApplication();
        // the ad network's offers for the example's banner and interstitial
        for (String type : new String[]{"banner", "interstitial"}) {
            backEnd.giveOffers(type, new JSONArray().put(new JSONObject().put("adId", type + "-1")
                    .put("adUrl", "http://static.adnetwork.example/ads/" + type + "-1.html")
                    .put("adClickUrl", "http://panel.adnetwork.example/network-node/api/v4/click?adId=" + type + "-1")), 1);
        }

        // geofencing: the region the server gives the example app, and the user's location permission
        backEnd.giveGeofenceAnswer("example-app", new JSONObject()
                .put("regions", new JSONArray().put(new JSONObject().put("id", "louvre").put("type", "Geofence")
                        .put("lat", 48.8606).put("lng", 2.3376).put("radius", 150)
                        .put("meta_data", new JSONObject().put("name", "Louvre"))))
                .put("policies", new JSONObject().put("polling_frequency", 900).put("queue_flush_frequency", 0)
                        .put("max_queue_size", 100).put("batch_size", 50)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop();
        runServices(app);

        // push: the GCM registration reaches the server with the device's parameters; then one message through the
        // GCM stand-in, its notification shown and opened
        R1PushConfig config = R1PushConfig.getInstance(app);
        for (int i = 0; i < 100 && (backEnd.device(config.getIdentifier()) == null
                || !backEnd.device(config.getIdentifier()).has("push_id")); i++) {
            runServices(app);
            Thread.sleep(100);
        }
        System.out.println("Device parameters the server received: " + backEnd.device(config.getIdentifier()));
        Bundle message = new Bundle();
        message.putString("alert", "Your order has shipped");
        message.putString("title", "Example shop");
        GoogleCloudMessaging.deliver(app, config.getGCMRegistationId(), null, message);
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        System.out.println("Notification shown: " + notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();
        System.out.println("Push listener calls: " + ExampleActivity.pushCalls);
        runServices(app);

        for (int i = 0; i < 100 && R1EmitterDbObject.getR1EmitterDBObjects(EmitterDBHelper.getEmitterDBHelper(app), null, null).length > 0; i++) {
            Thread.sleep(100);
        }

        System.out.println("Events the server received:");
        for (JSONObject event : backEnd.events()) {
            System.out.println("  " + event);
        }

        // the ads answer on the main looper
        for (int i = 0; i < 100 && (ExampleActivity.adCalls.size() < 2 || backEnd.received("/network-node/api/v4/notify/").size() < 2); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // the interstitial is a rich-media (mraid) ad: its screen, started by the SDK, as Android would. Robolectric's
        // web view runs no JavaScript, so the run plays the page's part: its load, then its mraid:// commands
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started.getComponent() == null || !R1MraidActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) ((ViewGroup) Robolectric.buildActivity(R1MraidActivity.class, started)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(0);
        backEnd.giveClick("/network-node/api/v4/click", "sid-1", "http://shop.example/sale?ref=ad", null);
        shadowOf(page).getWebViewClient().onPageFinished(page, started.getStringExtra("r1EngageLoadUrl"));
        for (String command : new String[]{"mraid://usecustomclose?shouldUseCustomClose=false",
                "mraid://setOrientationProperties?allowOrientationChange=true&forceOrientation=portrait",
                "mraid://open?url=http%3A%2F%2Fshop.example%2Fsale", "mraid://close"}) {
            System.out.println("Rich-media page command: " + command);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, command);
        }
        List<String> states = new ArrayList<String>();
        for (ShadowLog.LogItem told : ShadowLog.getLogsForTag("R1MraidWebView")) {
            if (told.msg.startsWith("mraidbridge.setState(")) {
                states.add(told.msg.substring(22, told.msg.length() - 2));
            }
        }
        System.out.println("States the SDK reported to the page: " + states);
        for (int i = 0; i < 100 && (backEnd.received("/network-node/api/v4/click").isEmpty() || !ExampleActivity.adCalls.contains("interstitial closed")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        System.out.println("Ad requests the ad network received:");
        for (BackEnd.Received request : backEnd.received("/network-node/")) {
            System.out.println("  " + request);
        }
        System.out.println("Ad listener calls: " + ExampleActivity.adCalls);

        // geofencing: the device's location, then its entering the region, through the location stand-in
        for (int i = 0; i < 100 && LocationClient.getUpdateRequestCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        Location location = new Location("fused");
        location.setLatitude(48.8584);
        location.setLongitude(2.2945);
        location.setTime(System.currentTimeMillis());
        LocationClient.report(location);
        for (int i = 0; i < 100 && (LocationClient.getGeofences().isEmpty()
                || R1NetworkManager.getInstance().isNetworkRequestBusy()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        System.out.println("Geofences registered: " + LocationClient.getGeofences());
        LocationClient.reportTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "louvre");
        for (int i = 0; i < 100 && backEnd.batches().size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        System.out.println("Geofencing listener calls: " + ExampleActivity.geofenceCalls);
        System.out.println("Geofence batches the server received:");
        for (JSONObject batch : backEnd.batches()) {
            System.out.println("  application " + batch.getString("application_id") + ", events " + batch.getJSONArray("events"));
        }
    }

    private void runServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (R1ConnectService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(R1ConnectService.class, intent).create().handleIntent();
            }
        }
    }
}
