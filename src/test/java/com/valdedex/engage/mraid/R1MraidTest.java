package com.valdedex.engage.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.valdedex.engage.EngageTestCase;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.R1EngageBanner;
import com.valdedex.engage.publisher.R1InternalEventBroadcastReceiver;
import com.valdedex.engage.publisher.R1NativeWebView;
import com.valdedex.engage.publisher.R1TransactionManager;
import com.valdedex.engage.utils.R1Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class R1MraidTest extends EngageTestCase {

    private static final String AD = "http://static.adnetwork.example/ads/";
    private static final String CLICK = API + "v4/click";

    @Test
    public void interstitialIsToldItsPlaceAndClosesByCommandOrButton() throws Exception {
        R1MraidActivity ad = showInterstitial("i1");
        R1MraidWebView page = find(ad.getWindow().getDecorView(), R1MraidWebView.class);
        assertEquals(AD + "i1.html", shadowOf((WebView) page).getLastLoadedUrl());
        assertSame(R1MraidCloseButton.class, page.getParent().getParent().getClass());
        load(page);
        List<String> told = told();
        assertEquals("mraidbridge.setPlacementType(\"interstitial\")", told.get(0));
        assertEquals("mraidbridge.setSupports(false,false,false,false,true)", told.get(1));
        assertTrue(told.get(2).startsWith("mraidbridge.setScreenSize("));
        assertTrue(told.get(3).startsWith("mraidbridge.notifySizeChangeEvent("));
        assertEquals(Arrays.asList("mraidbridge.setState(\"default\")", "mraidbridge.setIsViewable(true)",
                "mraidbridge.notifyReadyEvent();"), told.subList(4, 7));
        assertEquals(Arrays.asList("interstitialLoaded"), calls);

        send(page, "mraid://resize?width=100&height=50&offsetX=0&offsetY=0&customClosePosition=top-left");
        send(page, "mraid://expand");
        assertTrue(told().contains("window.mraidbridge.notifyErrorEvent(\"resize\", \"Not allowed to resize from default interstitial ad\")"));
        assertTrue(told().contains("window.mraidbridge.notifyErrorEvent(\"expand\", \"Not allowed to expand from default interstitial ad\")"));
        send(page, "mraid://close");
        assertTrue(ad.isFinishing());
        await(() -> calls.contains("interstitialClosed"));
        assertEquals(Arrays.asList("default", "hidden"), states());

        // the close button closes it too, also while the page draws its own close
        ad = showInterstitial("i1");
        page = find(ad.getWindow().getDecorView(), R1MraidWebView.class);
        load(page);
        send(page, "mraid://usecustomclose?shouldUseCustomClose=true");
        R1MraidCloseButton closeButton = find(ad.getWindow().getDecorView(), R1MraidCloseButton.class);
        assertFalse(closeButton.isCloseButtonVisible());
        closeButton.close();
        assertTrue(ad.isFinishing());
        await(() -> calls.size() == 4);
        assertEquals(Arrays.asList("interstitialLoaded", "interstitialClosed", "interstitialLoaded", "interstitialClosed"), calls);
    }

    @Test
    public void bannerExpandsResizesAndCollapses() throws Exception {
        FrameLayout parent = new FrameLayout(activity);
        R1MraidWebView page = showBanner(parent);
        ViewGroup container = (ViewGroup) page.getParent();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("mraidbridge.setPlacementType(\"inline\")", told().get(0));

        send(page, "mraid://expand?shouldUseCustomClose=false");
        R1MraidCloseButton closable = (R1MraidCloseButton) page.getParent();
        assertSame(content, closable.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, closable.getLayoutParams().height);
        assertTrue(closable.isCloseButtonVisible());
        assertEquals(1, R1TransactionManager.getInstance().getEnteredValued());
        send(page, "mraid://setOrientationProperties?allowOrientationChange=true&forceOrientation=landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        send(page, "mraid://close");
        assertSame(container, page.getParent());
        assertNull(closable.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        send(page, "mraid://resize?width=100&height=50&offsetX=10&offsetY=20&customClosePosition=bottom-left&allowOffscreen=true");
        assertSame(closable, page.getParent());
        int[] at = new int[2];
        container.getLocationOnScreen(at);
        int[] root = new int[2];
        content.getLocationOnScreen(root);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closable.getLayoutParams();
        assertEquals(Arrays.asList(px(100), px(50), at[0] - root[0] + px(10), at[1] - root[1] + px(20)),
                Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));
        assertFalse(closable.isCloseButtonVisible());
        ShadowLooper.idleMainLooper();
        List<String> told = told();
        assertEquals(Arrays.asList("mraidbridge.setState(\"resized\")", "window.mraidbridge.nativeCallComplete(\"resize\")"),
                told.subList(told.size() - 4, told.size() - 2));
        assertTrue(told.get(told.size() - 2).contains("setCurrentPosition(" + (at[0] + px(10)) + "," + (at[1] + px(20)) + ","));
        closable.draw(new Canvas(Bitmap.createBitmap(px(100), px(50), Bitmap.Config.ARGB_8888)));
        assertTrue(closable.pointInCloseBounds(0, px(50) - 1, 0));
        assertFalse(closable.pointInCloseBounds(px(100) - 1, 0, 0));
        send(page, "mraid://close");
        assertSame(container, page.getParent());

        send(page, "mraid://expand?url=http%3A%2F%2Fstatic.adnetwork.example%2Fads%2Fb1-more.html&shouldUseCustomClose=true");
        R1MraidWebView more = find(closable, R1MraidWebView.class);
        assertNotSame(page, more);
        assertSame(container, page.getParent());
        assertEquals(AD + "b1-more.html", shadowOf((WebView) more).getLastLoadedUrl());
        assertFalse(closable.isCloseButtonVisible());
        load(more);
        send(more, "mraid://close");
        assertNull(closable.getParent());
        send(page, "mraid://close");
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(Arrays.asList("default", "expanded", "default", "resized", "default", "expanded", "expanded", "default",
                "hidden"), states());
        assertEquals(Arrays.asList("bannerLoaded", "bannerClosed"), calls);
    }

    @Test
    public void resizeWithoutAClosePositionResizes() throws Exception {
        R1MraidWebView page = showBanner(new FrameLayout(activity));
        send(page, "mraid://resize?width=100&height=50&offsetX=0&offsetY=0");
        assertEquals(Arrays.asList("default", "resized"), states());
    }

    @Test
    public void bannerWithoutAListenerTakesClicksAndCloses() throws Exception {
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        backEnd.giveOffers("banner", offers("b1"), 1);
        R1AdServer.getInstance(activity).showBanner(parent, R1EngageBanner.BANNER_320_50, keys("track-b"), null);
        await(() -> find(parent, R1MraidWebView.class) != null);
        R1MraidWebView page = find(parent, R1MraidWebView.class);
        load(page);
        send(page, "mraid://open?url=http%3A%2F%2Fshop.example%2F");
        send(page, "mraid://close");
        assertEquals("mraidbridge.setState(\"hidden\")", told().get(told().size() - 2));
        for (String js : told()) {
            assertFalse(js, js.startsWith("window.mraidbridge.notifyErrorEvent"));
        }
    }

    @Test
    public void openTracksTheClickAndTheBrowserShowsWebPagesAndHandsOnTheOthers() throws Exception {
        backEnd.giveClick(CLICK, "sid-1", "http://shop.example/landing", null);
        R1MraidActivity ad = showInterstitial("i1");
        R1MraidWebView page = find(ad.getWindow().getDecorView(), R1MraidWebView.class);
        load(page);
        send(page, "mraid://open?url=http%3A%2F%2Fshop.example%2F");
        await(() -> shadowOf(ad).peekNextStartedActivity() != null);
        assertEquals("adId=i1&trackId=track-i", backEnd.received(CLICK).get(0).query);
        assertEquals(Arrays.asList("interstitialLoaded", "interstitialClicked"), calls);
        Intent open = shadowOf(ad).getNextStartedActivity();
        assertEquals(R1MraidBrowser.class.getName(), open.getComponent().getClassName());
        assertEquals("http://shop.example/landing", open.getStringExtra("open_url"));

        R1MraidBrowser browser = Robolectric.buildActivity(R1MraidBrowser.class, open).setup().get();
        WebView web = find(browser.getWindow().getDecorView(), R1NativeWebView.class);
        assertEquals("http://shop.example/landing", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("http://shop.example/landing");
        shadowOf(web).pushEntryToHistory("http://shop.example/next");
        List<ImageButton> buttons = new ArrayList<ImageButton>();
        for (int i = 0; i < 4; i++) {
            buttons.add((ImageButton) ((ViewGroup) find(browser.getWindow().getDecorView(), ImageButton.class).getParent()).getChildAt(i));
            buttons.get(i).performClick();
        }
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(shadowOf(web).getGoBackInvocations(),
                shadowOf(web).getGoForwardInvocations(), shadowOf(web).getReloadInvocations()));
        assertTrue(browser.isFinishing());

        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.shop"));
        shadowOf(browser.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        browser = Robolectric.buildActivity(R1MraidBrowser.class, open).setup().get();
        web = find(browser.getWindow().getDecorView(), R1NativeWebView.class);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.example/next"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.shop"));
        assertEquals("market://details?id=com.shop", shadowOf(browser).getNextStartedActivity().getDataString());
        assertTrue(browser.isFinishing());

        browser = Robolectric.buildActivity(R1MraidBrowser.class, new Intent().putExtra("open_url", "tel:123")).setup().get();
        assertEquals("tel:123", shadowOf(browser).getNextStartedActivityForResult().intent.getDataString());
    }

    @Test
    public void playVideoShowsTheVideoWhoseTapCloseAndEndAreReported() throws Exception {
        backEnd.giveClick(CLICK, "sid-v", null, null);
        backEnd.giveOffers("video", offers("v1"), 1);
        R1AdServer.getInstance(activity).showVideo(keys("track-v"), video());
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        R1MraidActivity ad = (R1MraidActivity) Robolectric.buildActivity(R1MraidActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        R1MraidWebView page = find(ad.getWindow().getDecorView(), R1MraidWebView.class);
        load(page);
        send(page, "mraid://playVideo?uri=http%3A%2F%2Fstatic.adnetwork.example%2Fads%2Fv1.mp4");
        Intent play = shadowOf(ad).getNextStartedActivity();
        assertEquals(R1MraidVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Arrays.asList(AD + "v1.mp4", "track-v", PANEL + CLICK + "?adId=v1"), Arrays.asList(
                play.getStringExtra("play_video"), play.getStringExtra("placementId"), play.getStringExtra("adClickUrl")));

        R1MraidVideoActivity video = Robolectric.buildActivity(R1MraidVideoActivity.class, play).setup().get();
        R1MraidVideoView view = find(video.getWindow().getDecorView(), R1MraidVideoView.class);
        assertEquals(AD + "v1.mp4", shadowOf(view).getVideoPath());
        view.performClick();
        find(video.getWindow().getDecorView(), R1MraidCloseButton.class).close();
        assertTrue(video.isFinishing());
        await(() -> calls.contains("videoClosed"));
        assertEquals(Arrays.asList("videoLoaded", "videoClicked", "videoClosed"), calls);

        final List<String> completed = new ArrayList<String>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent.getAction());
            }
        }, new IntentFilter(R1InternalEventBroadcastReceiver.ACTION_AD_COMPLETED));
        video = Robolectric.buildActivity(R1MraidVideoActivity.class, play).setup().get();
        shadowOf(find(video.getWindow().getDecorView(), R1MraidVideoView.class)).getOnCompletionListener().onCompletion(null);
        await(() -> !completed.isEmpty());
        assertEquals("adId=v1&trackId=track-v", backEnd.received(CLICK).get(0).query);
        assertTrue(video.isFinishing());
    }

    @Test
    public void aVideoPlaysOnWhenItsScreenResumes() throws Exception {
        ActivityController<R1MraidVideoActivity> screen = Robolectric.buildActivity(R1MraidVideoActivity.class, video("v1")).setup();
        R1MraidVideoView view = find(screen.get().getWindow().getDecorView(), R1MraidVideoView.class);
        screen.pause().resume();
        assertTrue(view.isPlaying());
    }

    @Test
    public void aVideoThatFailsIsNotReportedCompleted() throws Exception {
        R1MraidVideoActivity video = Robolectric.buildActivity(R1MraidVideoActivity.class, video("v1")).setup().get();
        R1MraidVideoView view = find(video.getWindow().getDecorView(), R1MraidVideoView.class);
        // an error left unhandled makes the platform show its dialog and then report the video completed
        assertTrue(shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
    }

    @Test
    public void storePictureSavesItAndCreateCalendarEventOpensTheCalendar() throws Exception {
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        backEnd.giveStaticPage("/network-node/sdk/pictures/sale.png", "image/png", picture);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event"), new ResolveInfo());
        R1MraidWebView page = showBanner(new FrameLayout(activity));
        assertTrue(told().contains("mraidbridge.setSupports(false,false,true,true,true)"));

        send(page, "mraid://storePicture?uri=http%3A%2F%2Fstatic.adnetwork.example%2Fnetwork-node%2Fsdk%2Fpictures%2Fsale.png");
        File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sale.png");
        await(() -> stored.exists() && stored.length() == picture.length);
        assertTrue(Arrays.equals(picture, Files.readAllBytes(stored.toPath())));

        send(page, "mraid://createCalendarEvent?id=e1&description=Launch&location=Hall%201&summary=Party&status=confirmed"
                + "&start=2030-05-01T10%3A00%2B02%3A00&end=2030-05-01T12%3A30%3A00Z&frequency=weekly&interval=2"
                + "&daysInWeek=1%2C3&transparency=transparent");
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(Arrays.asList("Launch", "Hall 1", "Party", "confirmed", "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE"),
                Arrays.asList(insert.getStringExtra(CalendarContract.Events.TITLE),
                        insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION),
                        insert.getStringExtra(CalendarContract.Events.DESCRIPTION),
                        insert.getStringExtra(CalendarContract.Events.STATUS),
                        insert.getStringExtra(CalendarContract.Events.RRULE)));
        assertEquals(Arrays.asList(1903852800000L, 1903869000000L, (long) CalendarContract.Events.AVAILABILITY_FREE),
                Arrays.asList(insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0),
                        insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0),
                        (long) insert.getIntExtra(CalendarContract.Events.AVAILABILITY, -1)));
    }

    @Test
    public void unknownAndUnsupportedCommandsAnswerThePageWithAnError() throws Exception {
        R1MraidWebView page = showBanner(new FrameLayout(activity));
        send(page, "mraid://vibrate");
        send(page, "mraid://storePicture?uri=http%3A%2F%2Fstatic.adnetwork.example%2Fsale.png");
        send(page, "mraid://createCalendarEvent?description=Launch&start=2030-05-01T10%3A00Z");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event"), new ResolveInfo());
        send(page, "mraid://createCalendarEvent?description=Launch&end=2030-05-01T10%3A00Z");
        List<String> told = told();
        assertEquals(Arrays.asList(
                "window.mraidbridge.notifyErrorEvent(\"vibrate\", \"No Method found\")",
                "window.mraidbridge.nativeCallComplete(\"vibrate\")",
                "window.mraidbridge.notifyErrorEvent(\"storePicture\", \"Device does not this feature\")",
                "window.mraidbridge.nativeCallComplete(\"storePicture\")",
                "window.mraidbridge.notifyErrorEvent(\"createCalendarEvent\", \"Action is not supported on this device\")",
                "window.mraidbridge.nativeCallComplete(\"createCalendarEvent\")",
                "window.mraidbridge.notifyErrorEvent(\"createCalendarEvent\", \"Unable to create Calendar event\")",
                "window.mraidbridge.nativeCallComplete(\"createCalendarEvent\")"), told.subList(told.size() - 8, told.size()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        for (String command : new String[]{"resize", "open", "playVideo"}) {
            send(page, "mraid://" + command);
            told = told();
            assertTrue(told.get(told.size() - 2).startsWith("window.mraidbridge.notifyErrorEvent(\"" + command + "\""));
        }
    }

    private R1MraidActivity showInterstitial(String adId) throws Exception {
        backEnd.giveOffers("interstitial", offers(adId), 1);
        R1AdServer.getInstance(activity).showInterstitial(keys("track-i"), interstitial());
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(R1MraidActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** A loaded banner creative in a parent that fills the app's screen. */
    private R1MraidWebView showBanner(FrameLayout parent) throws Exception {
        activity.setContentView(parent);
        backEnd.giveOffers("banner", offers("b1"), 1);
        R1AdServer.getInstance(activity).showBanner(parent, R1EngageBanner.BANNER_320_50, keys("track-b"), banner());
        await(() -> calls.contains("bannerLoaded"));
        R1MraidWebView page = find(parent, R1MraidWebView.class);
        load(page);
        return page;
    }

    /** The video screen that a page's playVideo starts. */
    private Intent video(String adId) {
        return new Intent(activity, R1MraidVideoActivity.class).putExtra("play_video", AD + adId + ".mp4")
                .putExtra("placementId", "track-v").putExtra("adClickUrl", PANEL + CLICK + "?adId=" + adId);
    }

    private int px(int dp) {
        return R1Utils.asIntPixels(dp, activity);
    }

    /** The page's part: its load, and its navigation to an mraid command. */
    private static void load(WebView page) {
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
    }

    private static void send(WebView page, String command) {
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, command));
    }

    /** The JavaScript the SDK ran in the pages, in order (R1MraidWebView logs each). */
    private static List<String> told() {
        List<String> told = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("R1MraidWebView")) {
            if (item.msg.startsWith("mraidbridge.") || item.msg.startsWith("window.mraidbridge.")) {
                told.add(item.msg);
            }
        }
        return told;
    }

    private static List<String> states() {
        List<String> states = new ArrayList<String>();
        for (String js : told()) {
            if (js.startsWith("mraidbridge.setState(\"")) {
                states.add(js.substring(22, js.length() - 2));
            }
        }
        return states;
    }
}
