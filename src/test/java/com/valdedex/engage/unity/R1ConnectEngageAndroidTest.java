package com.valdedex.engage.unity;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.valdedex.engage.EngageTestCase;
import com.valdedex.engage.publisher.R1Publisher;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class R1ConnectEngageAndroidTest extends EngageTestCase {

    private static List<String> sorted(List<String> messages) {
        List<String> sorted = new ArrayList<String>(messages);
        Collections.sort(sorted);
        return sorted;
    }

    @Test
    public void gameCallsReachTheSdkAndItsCallbacksReachTheGame() throws Exception {
        for (String type : new String[]{"banner", "interstitial", "offerwall", "video"}) {
            backEnd.giveOffers(type, offers(type + "-1"), 1);
        }
        HashMap<String, String> keys = new HashMap<String, String>();
        keys.put("engage", "track-u");
        R1ConnectEngageAndroid.setApplicationId(activity, "app-u");
        R1ConnectEngageAndroid.enableEngage();
        R1ConnectEngageAndroid.setCallbackHandlerName("AdsHandler");
        R1ConnectEngageAndroid.setAge(25);
        R1ConnectEngageAndroid.setGender(0);
        R1ConnectEngageAndroid.setUserId("player-1");

        R1ConnectEngageAndroid.showBanner(keys, 2, 0);
        await(() -> UnityPlayer.messages().size() == 1);
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout banner = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(1, banner.getChildCount());
        R1ConnectEngageAndroid.hideBanner();
        assertEquals(View.GONE, banner.getVisibility());
        R1ConnectEngageAndroid.showSmartBanner(keys, 1);
        R1ConnectEngageAndroid.refreshUI();
        R1ConnectEngageAndroid.showInterstitial(keys);
        R1ConnectEngageAndroid.showOfferwall(keys);
        R1ConnectEngageAndroid.showVideo(keys);
        await(() -> UnityPlayer.messages().size() == 5);
        R1ConnectEngageAndroid.preloadVideo(keys);
        await(() -> UnityPlayer.messages().size() == 6);
        assertEquals(Arrays.asList("AdsHandler.onDidLoaded()", "AdsHandler.onDidLoaded()", "AdsHandler.onDidLoaded()",
                "AdsHandler.onDidLoaded()", "AdsHandler.onDidLoaded()", "AdsHandler.onVideoAdDidPreload(true)"),
                sorted(UnityPlayer.messages()));
        List<JSONObject> banners = bodies("v4/list/banner");
        assertEquals(300, banners.get(0).getInt("width"));
        assertEquals(250, banners.get(0).getInt("height"));
        assertEquals(320, banners.get(1).getInt("width"));
        JSONObject offerwall = bodies("v3/list/offerwall").get(0);
        assertEquals("app-u", offerwall.getString("appId"));
        assertEquals("25", offerwall.getString("age"));
        assertEquals("0", offerwall.getString("gender"));
        assertEquals("player-1", offerwall.getString("userId"));

        // an offer completed from the offerwall reaches the game as completed offers and a reward
        backEnd.giveSidStatus("sid-u", "completed", "track-u", 10);
        bridge(page(startAdScreen(R1Publisher.class))).execute("1", "click", "1", "{\"sid\":\"sid-u\"}");
        UnityPlayer.clear();
        R1ConnectEngageAndroid.checkCompletion();
        await(() -> UnityPlayer.messages().size() == 2);
        assertEquals(Arrays.asList("AdsHandler.onDidReceiveCompletedOffers(track-u)", "AdsHandler.onDidReceiveNewReward(10)"),
                UnityPlayer.messages());
    }
}
