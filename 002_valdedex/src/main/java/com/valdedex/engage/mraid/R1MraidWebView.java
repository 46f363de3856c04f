/*
 * Hosts MRAID ad markup in a WebView and carries messages both ways between the page and native
 * code. The page asks for native work by navigating to mraid: or mraidext: URLs.
 * shouldOverrideUrlLoading splits each one into a command (the URL host) and a map of query
 * arguments, and runEvent hands the command to the MraidBridge listener. For mraid: commands the
 * outcome goes back to the page as an error and/or completion call. Native code pushes state into
 * the page (ready, viewability, sizes, placement, view state, supported features) by injecting
 * javascript: snippets. loadMraidWebViewJS installs the clients that do the interception, and
 * setMraidBridgeListener sets who receives the commands.
 */
package com.valdedex.engage.mraid;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdedex.engage.mraid.R1MraidCloseButton.ClosePosition;
import com.valdedex.engage.publisher.R1NativeWebView;
import com.valdedex.engage.utils.R1EngageLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/*
 * EngageSDK actual implementation of the WebView using MRAID JavaScript
 * objects.  The class is tightly coupled with the corresponding {@link
 * MraidBridge} mechanism that enables communication from the MRAID JavaScript to
 * the Android Java Bridge
 */
public final class R1MraidWebView extends R1NativeWebView {
    /**
     * Receives the parsed commands; each use is null-checked, so commands that arrive while no
     * listener is set are parsed and then dropped.
     */
    private MraidBridge mraidBridgeListener;
    private boolean isExecuted;
    /**
     * Written by onVisibilityChanged and read by getWebViewVisibility; it stays false until the
     * first visibility callback.
     */
    private boolean isVisible;

    private static String TAG = R1MraidWebView.class.getSimpleName();
    /**
     * Created lazily in loadMraidWebViewJS, so repeated calls reinstall the same client instances
     * instead of new ones.
     */
    private R1MraidWebViewClient r1WebViewClient;
    private R1MraidWebChromeClient r1WebChromeClient;

    /**
     * Interface that provides all events that will be needed to pass
     * from a native view to Native Android
     */
    public interface MraidBridge {
        public void onPageLoaded();

        public void onResize(int width, int height, int offsetX, int offsetY,
                ClosePosition closePosition, boolean allowOffscreenDisplay)
                throws R1MraidException;

        public void onExpand(URI uri, boolean shouldUseCustomClose)
                throws R1MraidException;


        public void onClose() throws R1MraidException;

        public void onUseCustomClose(boolean isCustomClose);

        public void onSetOrientationProperties(boolean allowOrientationChange, R1MraidOrientation forceOrientation);


        public void onOpen(URI uri);

        public void onOpenExternalUrl(URI url);

        public void onPlayVideo(URI videoUrl);

        public void onVideoEnded(String videoId);

        public void onVisibilityChange(boolean isViewable);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public R1MraidWebView(final Context context) {
        super(context.getApplicationContext());

        this.setScrollContainer(false);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        initializeOnTouchListener(false);
        getSettings().setLoadWithOverviewMode(true);

        // setMediaPlaybackRequiresUserGesture is only called on API levels above JELLY_BEAN_MR1;
        // older devices keep the default gesture requirement.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
            getSettings().setMediaPlaybackRequiresUserGesture(false); //  For video autoplay
    }

    /**
     * Returning true consumes the event. With isScrollable false, every ACTION_MOVE is swallowed
     * so the page cannot be dragged, while taps and other actions still reach the WebView. With
     * true, nothing is consumed.
     */
    void initializeOnTouchListener(final boolean isScrollable) {
        this.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return (motionEvent.getAction() == MotionEvent.ACTION_MOVE && !isScrollable);
            }
        });
    }

    /**
     * Until this runs, no mraid: URL is intercepted, so it has to be called before the page starts
     * issuing commands.
     */
    public void loadMraidWebViewJS() {
        if (r1WebViewClient == null) {
            r1WebViewClient = new R1MraidWebViewClient();
        }
        if (r1WebChromeClient == null) {
            r1WebChromeClient = new R1MraidWebChromeClient();
        }
        setWebViewClient(r1WebViewClient);
        setWebChromeClient(r1WebChromeClient);
    }

    private class R1MraidWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // CookieSyncManager.createInstance must run before getInstance, which would otherwise
            // throw. Cookies are synced before the listener hears that the page has loaded.
            CookieSyncManager.createInstance(getContext());
            CookieManager.getInstance().setAcceptCookie(true);
            if (CookieSyncManager.getInstance() != null) {  //sync cookies with Android WebView.
                CookieSyncManager.getInstance().sync();
            }
            if (mraidBridgeListener != null) {
                mraidBridgeListener.onPageLoaded();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            URI uri;

            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                return true;
            }

            String scheme = uri.getScheme();

            if (scheme.equals("mraid")) {
                String command = uri.getHost();
                HashMap<String, String> args = new HashMap<String, String>();

                // A repeated query key keeps only its last value, because HashMap.put overwrites
                // the earlier one.
                for (NameValuePair pair : URLEncodedUtils.parse(uri, "UTF-8"))
                    args.put(pair.getName(), pair.getValue());

                try {
                    // Bad arguments surface here as RuntimeExceptions, for example a
                    // NumberFormatException from a missing resize field. The page gets the
                    // exception message as an error, and runCompleteEvent follows in both cases so
                    // the page always learns that the call ended.
                    runEvent(command, args);
                } catch (R1MraidException | RuntimeException e) {
                    runErrorEvent(command, e.getMessage());
                }

                runCompleteEvent(command);
                return true;
            } else if (scheme.equals("mraidext")) {
                String command = uri.getHost();
                HashMap<String, String> args = new HashMap<String, String>();

                for (NameValuePair pair : URLEncodedUtils.parse(uri, "UTF-8")) {
                    args.put(pair.getName(), pair.getValue());
                }

                runMraidExtEvent(command,args);
            } else if (null != uri && null != mraidBridgeListener)
                mraidBridgeListener.onOpenExternalUrl(uri);
            return true;
        }

        /**
         * Matching is case-sensitive; null or any other text maps to NONE, so "Portrait" gives
         * NONE.
         */
        private R1MraidOrientation parseOrientation(String orientation) {
            return ("portrait".equals(orientation)) ? R1MraidOrientation.PORTRAIT : ("landscape".equals(orientation)) ? R1MraidOrientation.LANDSCAPE : R1MraidOrientation.NONE;
        }

        /**
         * Only "videoEnded" is handled; any other command name is ignored silently, whereas
         * runEvent throws for unknown names.
         */
        public void runMraidExtEvent(String event, HashMap<String, String> hashArgs){
            if (event.equals("videoEnded")) {
                if (mraidBridgeListener != null){
                    String videoId = hashArgs.get("videoId");
                    mraidBridgeListener.onVideoEnded(videoId);
                }
            }
        }

        /**
         * Matches the command name exactly. Any unmatched name throws R1MraidException, which
         * reaches the page as the error message "No Method found".
         */
        public void runEvent(String event, HashMap<String, String> args)
                throws R1MraidException {

            if (event.equals("close"))
            {
                if(null != mraidBridgeListener){
                    mraidBridgeListener.onClose();
                }
            }
            else if (event.equals("resize"))
            {
                // All four integers are parsed before the listener check. A missing or non-numeric
                // value throws NumberFormatException, so onResize is not called at all.
                int height = Integer.parseInt(args.get("height"));
                int width = Integer.parseInt(args.get("width"));
                int offsetX = Integer.parseInt(args.get("offsetX"));
                int offsetY = Integer.parseInt(args.get("offsetY"));
                ClosePosition closePosition = parseClosePosition(args.get("customClosePosition"));
                // Boolean.parseBoolean is true only for "true" in any letter case; a missing value
                // gives false.
                boolean allowOffscreen = Boolean.parseBoolean(args.get("allowOffscreen"));
                if (mraidBridgeListener != null) {
                    mraidBridgeListener.onResize(width, height, offsetX, offsetY, closePosition, allowOffscreen);
                }
            }
            else if(event.equals("expand"))
            {
                // When no url argument is sent, onExpand receives null.
                URI url = null;
                if(args.get("url") != null){
                    url = URI.create(args.get("url"));
                }
                // The width is only logged and is not passed to the listener.
                String width = args.get("width");
                R1EngageLogger.debug(TAG, "Width from expand " + width);
                boolean shouldUseCustomClose = Boolean.parseBoolean(args.get("shouldUseCustomClose"));
                if (mraidBridgeListener != null) {
                    mraidBridgeListener.onExpand(url, shouldUseCustomClose);
                }
            }
            else if(event.equals("usecustomclose"))
            {
                if(mraidBridgeListener != null){
                    mraidBridgeListener.onUseCustomClose(Boolean.parseBoolean(args.get("shouldUseCustomClose")));
                }
            }
            else if(event.equals("open"))
            {
                // URI.create throws on a missing (null) or malformed url. The caller reports that
                // as an error event, and onOpen is skipped.
                URI uri = URI.create(args.get("url"));
                if(mraidBridgeListener != null)
                {
                    mraidBridgeListener.onOpen(uri);
                }
            }
            else if(event.equals("setOrientationProperties"))
            {
                boolean allowOrientationChange = Boolean.parseBoolean(args.get("allowOrientationChange"));
                R1MraidOrientation forceOrientation = parseOrientation(args.get("forceOrientation"));
                if(mraidBridgeListener != null)
                {
                    mraidBridgeListener.onSetOrientationProperties(allowOrientationChange, forceOrientation);
                }
            }
            else if(event.equals("playVideo"))
            {
                URI uri = URI.create(args.get("uri"));
                if(mraidBridgeListener != null)
                {
                    mraidBridgeListener.onPlayVideo(uri);
                }
            }
            else if(event.equals("storePicture"))
            {
                // Handled by R1MraidDeviceNativeController with the application context; this
                // command does not involve mraidBridgeListener.
                URI uri = URI.create(args.get("uri"));
                if(uri != null)
                {
                    R1MraidDeviceNativeController.downloadAndStorePicture(getContext().getApplicationContext(), uri.toString());
                }
            }
            else if(event.equals("createCalendarEvent"))
            {
                // The whole argument map is passed on, so the calendar fields are read by
                // createAndLoadCalendar, not here.
                R1MraidDeviceNativeController.createAndLoadCalendar(getContext(), args);
            }
            else if(event.equals("videoEnded"))
            {
                // Same handling as the mraidext: videoEnded command, but reached through mraid:,
                // so the page also gets a completion call.
                if(mraidBridgeListener != null)
                {
                    String videoId = args.get("videoId");
                    mraidBridgeListener.onVideoEnded(videoId);
                }
            }
            else
            {
                throw new R1MraidException("No Method found");
            }

        }
    }

    /**
     * JavaScript alert and prompt dialogs are only logged and confirmed at once, so no dialog is
     * shown and the page's script continues.
     */
    private class R1MraidWebChromeClient extends WebChromeClient{
        @Override
        public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
            R1EngageLogger.debug("",message);
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
            R1EngageLogger.debug("",message);
            result.confirm();
            return true;
        }

        @TargetApi(Build.VERSION_CODES.ECLAIR)
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, customViewCallback);
        }

        @TargetApi(Build.VERSION_CODES.ECLAIR)
        public void onHideCustomView() {
            super.onHideCustomView();
        }

    }
    @Override
    public void setContentHtml(String data) {
        // Declares UTF-8 so non-ASCII characters in the markup decode correctly; no base URL is
        // given for resolving relative links.
        this.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    /**
     * Loading a javascript: URL runs the snippet in the current page without navigating. A null
     * snippet is ignored, and every snippet is logged at debug level.
     */
    public void injectJavaScript(String js) {
        if (js != null) {
            R1EngageLogger.debug(TAG, js);
            this.loadUrl("javascript:" + js);
        }
    }

    public void setContentUrl(String url) {
        if(url != null) {
            this.loadUrl(url);
        }
    }

    public void setMraidBridgeListener(MraidBridge listener) {
        mraidBridgeListener = listener;
    }

    /**
     * A null, unknown or differently cased value falls back to TOP_LEFT. For example,
     * "bottom-center" gives BOTTOM_CENTER, while "Top-Right" gives TOP_LEFT.
     */
    private ClosePosition parseClosePosition(String position) {
        if (position == null || position.equals("top-left"))
            return ClosePosition.TOP_LEFT;
        else if (position.equals("top-right")) {
            return ClosePosition.TOP_RIGHT;
        } else if (position.equals("center")) {
            return ClosePosition.CENTER;
        } else if (position.equals("bottom-left")) {
            return ClosePosition.BOTTOM_LEFT;
        } else if (position.equals("bottom-right")) {
            return ClosePosition.BOTTOM_RIGHT;
        } else if (position.equals("top-center")) {
            return ClosePosition.TOP_CENTER;
        } else if (position.equals("bottom-center")) {
            return ClosePosition.BOTTOM_CENTER;
        } else
            return ClosePosition.TOP_LEFT;
    }

    void notifyReady() {
        this.injectJavaScript("mraidbridge.notifyReadyEvent();");
    }

    void notifyIsViewable(boolean isViewable) {
        // The boolean is concatenated as the JavaScript literal true or false.
        this.injectJavaScript("mraidbridge.setIsViewable("+isViewable+")");
    }

    /**
     * All values are in dp. Screen size comes from the screen rect, max size from the root view,
     * default position from the ad container, and current position from the web view. A second
     * injection then sends a size-change event with the web view's width and height.
     */
    public void notifyScreenDimensions(R1MraidScreenViewsDimen screenDimen, Context context) {
        this.injectJavaScript("mraidbridge.setScreenSize(" + screenDimen.getScreenRectInDps(context).width() + "," +
                screenDimen.getScreenRectInDps(context).height() + ");" +
                "mraidbridge.setMaxSize(" + screenDimen.getRootViewRectInDps(context).width() + "," +
                screenDimen.getRootViewRectInDps(context).height() + ");" +
                "mraidbridge.setDefaultPosition(" + screenDimen.getAdContainerInDps(context).left + "," +
                screenDimen.getAdContainerInDps(context).top + "," +
                screenDimen.getAdContainerInDps(context).width() + "," +
                screenDimen.getAdContainerInDps(context).height() + ");" +
                "mraidbridge.setCurrentPosition(" + screenDimen.getWebViewRectInDps(context).left + "," +
                screenDimen.getWebViewRectInDps(context).top + "," +
                screenDimen.getWebViewRectInDps(context).width() + "," +
                screenDimen.getWebViewRectInDps(context).height() + ")");
        injectJavaScript("mraidbridge.notifySizeChangeEvent("+screenDimen.getWebViewRectInDps(context).width()+","+screenDimen.getWebViewRectInDps(context).height()+")");
    }

    void notifyPlacementType(R1MraidPlacementType type) {
        // JSONObject.quote wraps the text in double quotes and escapes it, so it arrives as a
        // valid JavaScript string literal.
        this.injectJavaScript("mraidbridge.setPlacementType(" + JSONObject.quote(type.getPlacementType()) + ")");
    }

    void notifyViewState(R1MraidViewState state) {
        this.injectJavaScript("mraidbridge.setState(" + JSONObject.quote(R1MraidViewState.getMraidViewState(state)) + ")");
    }

    void notifySupports(boolean sms, boolean tel, boolean calendar, boolean storePicture, boolean inlineVideo) {
        // The arguments are positional, so their order sms, tel, calendar, storePicture,
        // inlineVideo must match the parameters of the page's setSupports.
        this.injectJavaScript("mraidbridge.setSupports(" + sms + ","+ tel +","+ calendar +"," + storePicture+ "," + inlineVideo + ")");
    }

    void runErrorEvent(String event, String message) {
        // A null exception message is quoted as an empty string literal, so the generated call
        // stays syntactically valid.
        this.injectJavaScript("window.mraidbridge.notifyErrorEvent(" + JSONObject.quote(event) + ", " + JSONObject.quote(message) + ")");
    }

    void runCompleteEvent(String event) {
        this.injectJavaScript("window.mraidbridge.nativeCallComplete(" + JSONObject.quote(event) + ")");
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Both INVISIBLE and GONE count as not visible. The listener is told on every callback,
        // even when visibility has not actually changed.
        isVisible = visibility == View.VISIBLE;
        if(mraidBridgeListener != null){
            mraidBridgeListener.onVisibilityChange(visibility==View.VISIBLE);
        }
    }

    public boolean getWebViewVisibility()
    {
        return isVisible;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only logs the window visibility; it does not update isVisible or notify the listener.
        R1EngageLogger.info(TAG,"onWindowVisibilityChanged"+ " " +visibility);
    }

    /**
     * Calls go straight to WebView's own pause and resume handling, with no extra work here.
     */
    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

}
