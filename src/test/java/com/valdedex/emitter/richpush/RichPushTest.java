package com.valdedex.emitter.richpush;

import static com.valdedex.emitter.push.PushTestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.push.PushTestSupport;
import com.valdedex.emitter.push.R1CommandListener;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.richpush.activity.R1RichPushActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class RichPushTest {

    private Application app;
    private BackEnd backEnd;
    private final List<String> heard = new ArrayList<String>();
    private final List<R1RichPushMessage> messages = new ArrayList<R1RichPushMessage>();
    private final R1RichPushManager.OnMessageReceivedListener listener = new R1RichPushManager.OnMessageReceivedListener() {
        public void onResult(R1RichPushMessage message) {
            heard.add("result " + message.getId() + " " + message.getStatus() + " " + message.getUrl());
            messages.add(message);
        }

        public void onError(R1RichPushMessage message) {
            heard.add("error " + message.getId() + " " + message.getStatus());
            messages.add(message);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = PushTestSupport.freshApp();
        backEnd = BackEnd.start();
        backEnd.clear();
        R1PushConfig.getInstance(app);
    }

    // Job 7: the service fetches the page and the listener hears it (also not found, error and no network); the
    // activity shows it, and the page's r1connect commands open, close or reach the command listener.
    @Test
    public void richPagesAreFetchedAndShown() throws Exception {
        R1RichPushManager manager = R1RichPushManager.getR1RichPushManager();
        String appId = R1Emitter.getInstance().getApplicationId();
        backEnd.givePage(appId, "page-1", "https://pages.example/offer");
        backEnd.givePage(appId, "page-2", "no page here");

        assertNull(manager.getR1RichPushMessage(app, "page-1", listener));
        assertNull(manager.getR1RichPushMessage(app, "page-2", listener));
        assertNull(manager.getR1RichPushMessage(app, "page-3", listener));
        runStartedServices(app);
        assertEquals("GET", backEnd.received("/richpush/" + appId + "/page-1").get(0).method);
        assertEquals(3, backEnd.received("/richpush/" + appId + "/page-3").size());
        setNetwork(false);
        manager.getR1RichPushMessage(app, "page-4", listener);
        runStartedServices(app);
        setNetwork(true);
        assertEquals("[result page-1 0 https://pages.example/offer, result page-2 1 about:blank, error page-3 2, "
                + "error page-4 3]", heard.toString());
        assertSame(messages.get(0), manager.getR1RichPushMessage(app, "page-1", listener));

        ActivityController<R1RichPushActivity> controller = Robolectric.buildActivity(R1RichPushActivity.class,
                new Intent(app, R1RichPushActivity.class).putExtra("rich_push_id", "page-1")).setup();
        ShadowLooper.idleMainLooper();
        R1RichPushActivity activity = controller.get();
        R1RichPushWebView webView = (R1RichPushWebView) shadowOf(activity).getContentView();
        assertEquals("https://pages.example/offer", shadowOf((WebView) webView).getLastLoadedUrl());

        final List<R1Command> commands = new ArrayList<R1Command>();
        R1CommandListener commandListener = new R1CommandListener() {
            public void onCommand(WebView view, R1Command command) {
                commands.add(command);
            }
        };
        manager.addCommandListener(commandListener);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("https");
        ComponentName browserActivity = new ComponentName("example.browser", "example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browserActivity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browserActivity, browser);

        assertTrue(click(webView, "r1connect://share?network=mail&text=Hi%20there"));
        assertEquals("share", commands.get(0).getCommandName());
        assertEquals("Hi there", commands.get(0).getParameters().get("text"));
        assertEquals("mail", commands.get(0).getParameters().get("network"));
        assertTrue(click(webView, "r1connect:nothing"));
        assertNull(commands.get(1));
        assertTrue(click(webView, "r1connect://open?url=https%3A%2F%2Fpages.example%2Fmore"));
        assertEquals("https://pages.example/more", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(click(webView, "https://pages.example/next"));
        assertFalse(activity.isFinishing());
        assertTrue(click(webView, "r1connect://close"));
        assertTrue(activity.isFinishing());
        assertEquals(2, commands.size());
    }

    // Job 8: the inbox request fetches the device's messages into inbox messages, kept by the manager and stored;
    // a failure reaches the listener of the task.
    @Test
    public void theInboxIsFetched() throws Exception {
        String identifier = R1PushConfig.getInstance(app).getIdentifier();
        backEnd.giveInboxMessage(identifier, new JSONObject().put("task_id", "t-1")
                .put("created_at", "2024-05-01 10:00:00 UTC").put("title", "Sale").put("alert", "Fifty percent off")
                .put("inbox", false).put("url", "https://pages.example/sale"));
        backEnd.giveInboxMessage(identifier, new JSONObject().put("task_id", "t-2").put("created_at", "yesterday")
                .put("title", "Hello").put("url", "no page"));
        backEnd.giveInboxMessage(identifier, new JSONObject().put("title", "No task id"));
        R1RichPushManager manager = R1RichPushManager.getR1RichPushManager();
        manager.addListener("t-1", listener);

        long before = System.currentTimeMillis();
        assertTrue(R1RichPushService.inboxRequest(app, "t-1"));
        runStartedServices(app);
        BackEnd.Received request = backEnd.received("/inbox/").get(0);
        assertEquals("/inbox/" + identifier, request.path);
        assertEquals("[result t-1 0 https://pages.example/sale]", heard.toString());
        R1InboxMessage first = (R1InboxMessage) messages.get(0);
        assertEquals(1714557600000L, first.getDateTime());
        assertEquals("Sale", first.getTitle());
        assertEquals("Fifty percent off", first.getAlert());
        assertFalse(first.isShowInInbox());
        R1InboxMessage second = (R1InboxMessage) manager.getR1RichPushMessage("t-2");
        assertEquals(1, second.getStatus());
        assertEquals("about:blank", second.getUrl());
        assertTrue(second.isShowInInbox());
        assertTrue(second.getDateTime() >= before);
        assertEquals("Sale", R1InboxDBHelper.getR1InboxDBMessage(R1InboxDBHelper.getDBHelper(app), "t-1").getTitle());

        manager.addListener("t-3", listener);
        setNetwork(false);
        R1RichPushService.inboxRequest(app, "t-3");
        runStartedServices(app);
        setNetwork(true);
        assertEquals("error t-3 2", heard.get(1));
        assertEquals(1, backEnd.received("/inbox/").size());
    }

    private static boolean click(R1RichPushWebView webView, String url) {
        return shadowOf((WebView) webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(network).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
