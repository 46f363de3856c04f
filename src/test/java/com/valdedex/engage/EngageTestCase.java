package com.valdedex.engage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.BackEnd;

import com.unity3d.player.UnityPlayer;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.engage.advertiser.R1AdvertiserClient;
import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.R1AndroidNativeInterface;
import com.valdedex.engage.publisher.R1EngageBanner;
import com.valdedex.engage.publisher.R1EngageInterstitial;
import com.valdedex.engage.publisher.R1EngageOfferwall;
import com.valdedex.engage.publisher.R1EngageVideo;
import com.valdedex.engage.publisher.R1NativeWebView;
import com.valdedex.engage.publisher.R1ProfileInfo;
import com.valdedex.engage.publisher.R1TransactionManager;
import com.valdedex.engage.publisher.storage.R1AdListStorage;
import com.valdedex.engage.publisher.storage.R1EngageCache;
import com.valdedex.engage.publisher.storage.R1EngageDbHelper;
import com.valdedex.engage.unity.R1ConnectEngageAndroid;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** What the ad tests share: the ad network stand-in, an app activity, fresh SDK singletons, a recording listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngageTestCase {

    protected static final String API = "/network-node/api/";
    protected static final String PANEL = "http://panel.adnetwork.example";

    protected BackEnd backEnd;
    protected Activity activity;
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUpEngage() throws Exception {
        if (sdk(R1AdServer.class, "sInstance") != null) {
            ((R1AdServer) sdk(R1AdServer.class, "sInstance")).getQueue().stop();
        }
        if (sdk(R1EngageDbHelper.class, "r1EngageDbHelper") != null) {
            ((R1EngageDbHelper) sdk(R1EngageDbHelper.class, "r1EngageDbHelper")).close();
        }
        // receivers of earlier tests' ads stay registered with the process-wide LocalBroadcastManager
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        for (Class<?> c : new Class<?>[]{R1AdServer.class, R1AdProxy.class, R1ProfileInfo.class, R1EngageCache.class,
                R1EngageDbHelper.class, R1AdListStorage.class, R1AdvertiserClient.class, R1ConnectEngageAndroid.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        for (String name : new String[]{"rulesFetchCalled", "bannerView"}) {
            Field f = R1ConnectEngageAndroid.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        Field manager = R1TransactionManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, R1TransactionManager.class.getDeclaredConstructor().newInstance());
        UnityPlayer.clear();
        backEnd = BackEnd.start();
        backEnd.clear();
        for (String type : new String[]{"banner", "interstitial", "offerwall", "video"}) {
            backEnd.giveOffers(type, offers(), 0);
        }
        R1Emitter.getInstance().setApplicationId("app-1");
        R1Emitter.getInstance().setEngageEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Object sdk(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Runs the main looper until the condition holds (at most 10 s): Volley answers and broadcasts arrive there. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    protected static JSONArray offers(String... adIds) throws Exception {
        JSONArray offers = new JSONArray();
        for (String adId : adIds) {
            offers.put(new JSONObject().put("adId", adId).put("adUrl", "http://static.adnetwork.example/ads/" + adId + ".html")
                    .put("adClickUrl", PANEL + API + "v4/click?adId=" + adId));
        }
        return offers;
    }

    protected static Bundle keys(String engageTrackId) {
        Bundle keys = new Bundle();
        keys.putString("engage", engageTrackId);
        return keys;
    }

    /** The JSON bodies the ad network received under a path (after /network-node/api/). */
    protected List<JSONObject> bodies(String path) throws Exception {
        List<JSONObject> bodies = new ArrayList<JSONObject>();
        for (BackEnd.Received r : backEnd.received(API + path)) {
            bodies.add(new JSONObject(r.body));
        }
        return bodies;
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the (next) screen of that class the SDK asked for, as Android would. */
    protected <T extends Activity> T startAdScreen(Class<T> screen) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        while (!screen.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The ad screen's web view. */
    protected static R1NativeWebView page(Activity screen) {
        return find(screen.getWindow().getDecorView(), R1NativeWebView.class);
    }

    /** The native page's JavaScript bridge. */
    protected static R1AndroidNativeInterface bridge(R1NativeWebView page) {
        return (R1AndroidNativeInterface) shadowOf((WebView) page).getJavascriptInterface("R1AndroidNativeInterface");
    }

    /** Ad listeners of each type recording their calls by name in {@link #calls}. */
    protected R1EngageBanner.R1EngageBannerListener banner() {
        return new R1EngageBanner.R1EngageBannerListener() {
            public void onR1EngageBannerClosed() { calls.add("bannerClosed"); }
            public void onR1EngageBannerLoaded() { calls.add("bannerLoaded"); }
            public void onR1EngageBannerClicked() { calls.add("bannerClicked"); }
            public void onR1EngageBannerFailedToLoad() { calls.add("bannerFailed"); }
        };
    }

    protected R1EngageInterstitial.R1EngageInterstitialListener interstitial() {
        return new R1EngageInterstitial.R1EngageInterstitialListener() {
            public void onR1EngageInterstitialClosed() { calls.add("interstitialClosed"); }
            public void onR1EngageInterstitialLoaded() { calls.add("interstitialLoaded"); }
            public void onR1EngageInterstitialClicked() { calls.add("interstitialClicked"); }
            public void onR1EngageInterstitialFailedToLoad() { calls.add("interstitialFailed"); }
        };
    }

    protected R1EngageOfferwall.R1EngageOfferwallListener offerwall() {
        return new R1EngageOfferwall.R1EngageOfferwallListener() {
            public void onR1EngageOfferwallClosed() { calls.add("offerwallClosed"); }
            public void onR1EngageOfferwallLoaded() { calls.add("offerwallLoaded"); }
            public void onR1EngageOfferwallClicked() { calls.add("offerwallClicked"); }
            public void onR1EngageOfferwallFailedToLoad() { calls.add("offerwallFailed"); }
        };
    }

    protected R1EngageVideo.R1EngageVideoListener video() {
        return new R1EngageVideo.R1EngageVideoListener() {
            public void onR1EngageVideoClosed() { calls.add("videoClosed"); }
            public void onR1EngageVideoLoaded() { calls.add("videoLoaded"); }
            public void onR1EngageVideoClicked() { calls.add("videoClicked"); }
            public void onR1EngageVideoFailedToLoad() { calls.add("videoFailed"); }
        };
    }

    protected R1EngageVideo.R1EngagePreLoadVideoListener preload() {
        return new R1EngageVideo.R1EngagePreLoadVideoListener() {
            public void onR1EngageVideoPreloaded() { calls.add("videoPreloaded"); }
            public void onR1EngageVideoFailedToPreLoad() { calls.add("videoPreloadFailed"); }
        };
    }
}
