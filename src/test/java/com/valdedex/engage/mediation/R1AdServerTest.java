package com.valdedex.engage.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valdedex.engage.EngageTestCase;
import com.valdedex.engage.mraid.R1MraidActivity;
import com.valdedex.engage.mraid.R1MraidWebView;
import com.valdedex.engage.publisher.R1EngageBanner;
import com.valdedex.engage.publisher.R1NativeWebView;
import com.valdedex.engage.publisher.R1Publisher;
import com.valdedex.engage.publisher.storage.R1EngageDbHelper;
import com.valdedex.engage.unity.R1ConnectEngageAndroid;
import com.valdedex.engage.utils.R1Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

public class R1AdServerTest extends EngageTestCase {

    @Test
    public void bannerListsReportsTheImpressionAndShowsTheBannerAtItsSize() throws Exception {
        backEnd.giveOffers("banner", offers("b1"), 1);
        FrameLayout parent = new FrameLayout(activity);
        R1AdServer.getInstance(activity).showBanner(parent, R1EngageBanner.BANNER_320_50, keys("track-b"), banner());
        await(() -> calls.contains("bannerLoaded") && !backEnd.received(API + "v4/notify/impression/banner").isEmpty());

        JSONObject list = bodies("v4/list/banner").get(0);
        assertEquals(320, list.getInt("width"));
        assertEquals(50, list.getInt("height"));
        assertEquals("track-b", list.getString("trackId"));
        assertEquals("app-1", list.getString("appId"));
        JSONObject impression = bodies("v4/notify/impression/banner").get(0);
        assertEquals("engage", impression.getString("ad_network_id"));
        assertTrue(impression.getBoolean("impression"));
        assertEquals("b1", impression.getString("adId"));
        assertEquals(1, parent.getChildCount());
        assertEquals(R1Utils.asIntPixels(320, activity), parent.getChildAt(0).getLayoutParams().width);
        assertEquals(R1Utils.asIntPixels(50, activity), parent.getChildAt(0).getLayoutParams().height);

        // the creative's page: loaded, a click (open) and close reach the listener
        R1MraidWebView page = find(parent, R1MraidWebView.class);
        assertEquals("http://static.adnetwork.example/ads/b1.html", shadowOf((WebView) page).getLastLoadedUrl());
        shadowOf((WebView) page).getWebViewClient().onPageFinished(page, "http://static.adnetwork.example/ads/b1.html");
        shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://open?url=http%3A%2F%2Fshop.example%2F");
        shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://close");
        assertEquals(Arrays.asList("bannerLoaded", "bannerClicked", "bannerClosed"), calls);

        // a list without creatives: the native banner page replaces it, and its clicks reach the listener too
        backEnd.giveOffers("banner", null, 4);
        R1AdServer.getInstance(activity).showBanner(parent, R1EngageBanner.BANNER_320_50, keys("track-b"), banner());
        await(() -> calls.size() == 4);
        R1NativeWebView nativePage = find(parent, R1NativeWebView.class);
        assertEquals("https://static.adnetwork.example/network-node/sdk/v3_3/display-banner.html",
                shadowOf((WebView) nativePage).getLastLoadedUrl());
        bridge(nativePage).execute("1", "click", "1", "{\"sid\":\"sid-b\"}");
        assertEquals(Arrays.asList("bannerLoaded", "bannerClicked", "bannerClosed", "bannerLoaded", "bannerClicked"), calls);
    }

    @Test
    public void bannerShowsInAnyViewGroup() throws Exception {
        backEnd.giveOffers("banner", offers("b1"), 1);
        LinearLayout parent = new LinearLayout(activity);
        R1AdServer.getInstance(activity).showBanner(parent, R1EngageBanner.BANNER_320_50, keys("track-b"), banner());
        await(() -> calls.contains("bannerLoaded"));
        assertEquals(1, parent.getChildCount());
        assertEquals(R1Utils.asIntPixels(320, activity), parent.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void bannerWithoutAListenerFailsQuietlyAndTakesClicks() throws Exception {
        FrameLayout parent = new FrameLayout(activity);
        R1AdServer.getInstance(activity).showBanner(parent, R1EngageBanner.BANNER_320_50, keys("track-b"), null);
        await(() -> backEnd.received(API + "v4/notify/impression/banner").size() == 1);
        backEnd.giveOffers("banner", null, 1);
        R1AdServer.getInstance(activity).showBanner(parent, R1EngageBanner.BANNER_320_50, keys("track-b"), null);
        await(() -> find(parent, R1NativeWebView.class) != null);
        bridge(find(parent, R1NativeWebView.class)).execute("1", "click", "1", "{\"sid\":\"sid-b\"}");
        assertTrue(R1EngageDbHelper.getR1EngageDbHelper(activity).selectSidsMap().containsKey("sid-b"));
    }

    @Test
    public void bannerFailsWhenTheNetworkHasNoOfferOrAnswersAnError() throws Exception {
        backEnd.giveOffers("banner", offers(), 0);
        FrameLayout parent = new FrameLayout(activity);
        R1AdServer.getInstance(activity).showBanner(parent, R1EngageBanner.BANNER_300_250, keys("track-b"), banner());
        await(() -> calls.contains("bannerFailed"));
        backEnd.failNext(API + "v4/list/banner", 500);
        R1AdServer.getInstance(activity).showBanner(parent, R1EngageBanner.BANNER_300_250, keys("track-b"), banner());
        await(() -> calls.size() == 2 && backEnd.received(API + "v4/notify/impression/banner").size() == 2);

        assertEquals(Arrays.asList("bannerFailed", "bannerFailed"), calls);
        assertEquals(0, parent.getChildCount());
        assertFalse(bodies("v4/notify/impression/banner").get(1).getBoolean("impression"));
    }

    @Test
    public void interstitialListsThenStartsItsScreenWhoseEventsReachTheListener() throws Exception {
        backEnd.giveOffers("interstitial", offers("i1"), 1);
        R1AdServer.getInstance(activity).showInterstitial(keys("track-i"), interstitial());
        await(() -> calls.contains("interstitialLoaded"));
        Intent mraid = shadowOf(activity).peekNextStartedActivity();
        assertEquals(R1MraidActivity.class.getName(), mraid.getComponent().getClassName());
        assertEquals(PANEL + API + "v4/click?adId=i1", mraid.getStringExtra("r1EngageClickUrl"));
        assertEquals("track-i", mraid.getStringExtra("r1EngagePlacementId"));
        R1NativeWebView page = page(startAdScreen(R1MraidActivity.class));
        assertEquals("http://static.adnetwork.example/ads/i1.html", shadowOf((WebView) page).getLastLoadedUrl());
        shadowOf((WebView) page).getWebViewClient().onPageFinished(page, "http://static.adnetwork.example/ads/i1.html");
        shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://close");
        await(() -> calls.contains("interstitialClosed"));

        // an offer list without creatives: the native interstitial page
        backEnd.giveOffers("interstitial", null, 3);
        R1AdServer.getInstance(activity).showInterstitial(keys("track-i"), interstitial());
        await(() -> calls.size() == 3);
        page = page(startAdScreen(R1Publisher.class));
        assertEquals("https://static.adnetwork.example/network-node/sdk/v3_3/mobile-interstitial.html",
                shadowOf((WebView) page).getLastLoadedUrl());
        bridge(page).execute("1", "click", "1", "{\"sid\":\"sid-1\"}");
        bridge(page).execute("1", "close", "2", null);
        await(() -> calls.size() == 5);
        assertEquals(Arrays.asList("interstitialLoaded", "interstitialClosed", "interstitialLoaded", "interstitialClicked",
                "interstitialClosed"), calls);
    }

    @Test
    public void anOfferWithoutACreativeUrlShowsTheNativePage() throws Exception {
        backEnd.giveOffers("interstitial", new JSONArray().put(new JSONObject().put("adId", "i2")
                .put("adClickUrl", PANEL + API + "v4/click?adId=i2")), 1);
        R1AdServer.getInstance(activity).showInterstitial(keys("track-i"), interstitial());
        await(() -> calls.contains("interstitialLoaded"));
        assertEquals(R1Publisher.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offerwallListsAndOpensTheOfferwallPage() throws Exception {
        backEnd.giveOffers("offerwall", offers("o1", "o2"), 2);
        R1AdServer.getInstance(activity).showOfferwall(keys("track-o"), offerwall());
        await(() -> calls.contains("offerwallLoaded"));
        assertEquals("track-o", bodies("v3/list/offerwall").get(0).getString("trackId"));
        R1NativeWebView page = page(startAdScreen(R1Publisher.class));
        assertEquals("https://static.adnetwork.example/network-node/sdk/v3_3/offerwall.html",
                shadowOf((WebView) page).getLastLoadedUrl());
        // the page reads the list the SDK fetched
        bridge(page).execute("1", "checkCachedOfferwall", "5", null);
        ShadowLooper.idleMainLooper();
        String answer = shadowOf((WebView) page).getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("R1InternalSocialBridge.nativeCallComplete(5, {") && answer.contains("o2"));
        bridge(page).execute("1", "close", "6", null);
        await(() -> calls.contains("offerwallClosed"));
    }

    @Test
    public void videoListsAndPlaysAndAPreloadReportsWhetherAVideoIsReady() throws Exception {
        backEnd.giveOffers("video", offers("v1"), 1);
        R1AdServer.getInstance(activity).preloadVideo(keys("track-v"), preload());
        await(() -> calls.contains("videoPreloaded"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        R1AdServer.getInstance(activity).showVideo(keys("track-v"), video());
        await(() -> calls.contains("videoLoaded") && !backEnd.received(API + "v4/notify/impression/video").isEmpty());
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(R1MraidActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(3, screen.getIntExtra("r1EngageAdType", 0));
        assertEquals("http://static.adnetwork.example/ads/v1.html", screen.getStringExtra("r1EngageLoadUrl"));

        backEnd.giveOffers("video", offers(), 0);
        R1AdServer.getInstance(activity).preloadVideo(keys("track-v"), preload());
        await(() -> calls.contains("videoPreloadFailed"));
        assertEquals(Arrays.asList("videoPreloaded", "videoLoaded", "videoPreloadFailed"), calls);
        assertEquals(3, backEnd.received(API + "v4/list/video").size());
    }

    @Test
    public void profileGoesInEveryListRequest() throws Exception {
        R1AdServer server = R1AdServer.getInstance(activity);
        String aid = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        server.showInterstitial(keys("track-i"), interstitial());
        await(() -> calls.size() == 1);
        JSONObject plain = bodies("v4/list/interstitial").get(0);
        assertEquals(aid, plain.getString("userId"));
        assertFalse(plain.has("age") || plain.has("gender"));

        server.setAge(31);
        server.setGender(1);
        server.setUserId("user-9");
        server.showOfferwall(keys("track-o"), offerwall());
        server.showVideo(keys("track-v"), video());
        await(() -> calls.size() == 3);
        for (JSONObject list : Arrays.asList(bodies("v3/list/offerwall").get(0), bodies("v4/list/video").get(0))) {
            assertEquals("31", list.getString("age"));
            assertEquals("1", list.getString("gender"));
            assertEquals("user-9", list.getString("userId"));
            assertEquals("app-1", list.getString("appId"));
            assertEquals(activity.getPackageName(), list.getString("applicationId"));
            assertEquals(aid, list.getString("aid"));
            assertTrue(list.getBoolean("adTracking"));
            assertEquals("Android", list.getString("osName"));
            assertEquals(Build.DEVICE, list.getString("deviceName"));
            assertTrue(list.getString("screenSize").matches("\\d+x\\d+"));
        }
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void anExtraLargeScreenIsReportedAsATablet() throws Exception {
        R1AdServer.getInstance(activity).showInterstitial(keys("track-i"), interstitial());
        await(() -> calls.size() == 1);
        assertEquals("TABLET", bodies("v4/list/interstitial").get(0).getString("device_type"));
    }

    @Test
    public void mediationRulesSetTheOrderAndEachNetworkPassesTheRequestOnUntilAllFailed() throws Exception {
        backEnd.giveMediationRules(new JSONObject()
                .put("interstitial", new JSONArray().put("othernet").put("engage").put("engage"))
                .put("video", new JSONArray().put("othernet")));
        R1ConnectEngageAndroid.setApplicationId(activity, "app-1");
        R1ConnectEngageAndroid.enableEngage();
        R1ConnectEngageAndroid.enableMediation();
        await(() -> R1AdProxy.getInstance().getInterstitialAdOrder().size() == 2);
        assertEquals("app-1", bodies("v4/mediation").get(0).getString("appId"));
        // othernet has no adapter: it is left out, and a type without a known network keeps its order
        assertEquals(Arrays.asList("engage", "engage"), R1AdProxy.getInstance().getInterstitialAdOrder());
        assertEquals(Arrays.asList("engage"), R1AdProxy.getInstance().getVideoAdOrder());

        // the first answers an error, the next no offers: the listener hears failed once all have failed
        backEnd.failNext(API + "v4/list/interstitial", 500);
        R1AdServer.getInstance(activity).showInterstitial(keys("track-i"), interstitial());
        await(() -> calls.contains("interstitialFailed"));
        assertEquals(2, backEnd.received(API + "v4/list/interstitial").size());
        assertEquals(Arrays.asList("interstitialFailed"), calls);
    }
}
