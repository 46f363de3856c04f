package com.valdedex.engage.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.valdedex.engage.EngageTestCase;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.storage.R1EngageDbHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

public class R1AndroidNativeInterfaceTest extends EngageTestCase {

    private R1NativeWebView page;

    /** What the SDK last told the page. */
    private String answer() {
        ShadowLooper.idleMainLooper();
        return shadowOf((WebView) page).getLastEvaluatedJavascript();
    }

    @Test
    public void pageCallsAreAnsweredThroughThePageCallback() throws Exception {
        backEnd.giveOffers("interstitial", null, 2);
        R1AdServer.getInstance(activity).showInterstitial(keys("track-i"), interstitial());
        await(() -> calls.contains("interstitialLoaded"));
        R1Publisher screen = startAdScreen(R1Publisher.class);
        page = page(screen);
        R1AndroidNativeInterface bridge = bridge(page);
        bridge.available();

        bridge.execute("1", "getProfile", "1", null);
        assertTrue(answer().matches("R1InternalSocialBridge\\.nativeCallComplete\\(1, \\{.*\"appId\":\"app-1\".*\\}\\);"));
        bridge.execute("1", "getSegmentationData", "2", null);
        assertTrue(answer().startsWith("R1InternalSocialBridge.nativeCallComplete(2, {\"tags\":"));
        bridge.execute("1", "checkCachedInterstitial", "3", null);
        assertTrue(answer().matches(".*\\(3, \\{.*\"offerCount\":2.*\"timestamp\".*"));
        bridge.execute("1", "checkCachedVideo", "4", null);
        assertEquals("R1InternalSocialBridge.nativeCallComplete(4, {});", answer());

        bridge.execute("1", "registerConnectionCallback", "5", null);
        assertEquals("R1InternalSocialBridge.nativeCallComplete(5, {});", answer());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("R1Native._connectionCallback('none');", answer());
        bridge.execute("1", "registerBackCallback", "6", null);
        assertEquals("R1InternalSocialBridge.nativeCallComplete(6, {});", answer());
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("R1Native._backCallback();", answer());

        bridge.execute("1", "alert", "7", "{\"message\":\"Claim?\",\"buttons\":[\"No\",\"Yes\"]}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Claim?", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("R1InternalSocialBridge.nativeCallComplete(7, 'Yes');", answer());

        bridge.execute("1", "click", "8", "{\"sid\":\"sid-5\"}");
        assertEquals("R1InternalSocialBridge.nativeCallComplete(8, {});", answer());
        assertTrue(R1EngageDbHelper.getR1EngageDbHelper(activity).selectSidsMap().containsKey("sid-5"));
        bridge.execute("1", "complete", "9", "{\"sid\":\"sid-5\"}");
        assertEquals("R1InternalSocialBridge.nativeCallComplete(9, {});", answer());
        bridge.execute("1", "close", "10", null);
        assertEquals("R1InternalSocialBridge.nativeCallComplete(10, {});", answer());
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("interstitialLoaded", "interstitialClicked", "interstitialClosed"), calls);
    }

    @Test
    public void anAlertAskedOnThePageThreadShowsOnTheMainThread() throws Exception {
        backEnd.giveOffers("interstitial", null, 1);
        R1AdServer.getInstance(activity).showInterstitial(keys("track-i"), interstitial());
        await(() -> calls.contains("interstitialLoaded"));
        final R1AndroidNativeInterface bridge = bridge(page(startAdScreen(R1Publisher.class)));
        final Throwable[] failed = new Throwable[1];
        // the web view calls the page's bridge on a thread of its own
        Thread pageThread = new Thread(() -> {
            try {
                bridge.execute("1", "alert", "1", "{\"message\":\"Claim?\",\"buttons\":[\"Yes\"]}");
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        pageThread.start();
        pageThread.join();
        assertNull(String.valueOf(failed[0]), failed[0]);
        ShadowLooper.idleMainLooper();
        assertEquals("Claim?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
