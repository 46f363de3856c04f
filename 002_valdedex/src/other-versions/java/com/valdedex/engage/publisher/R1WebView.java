/*
 * Hosts Engage web content in an Android WebView and builds a nested FrameLayout hierarchy around
 * it, so a full-screen custom view such as video can temporarily replace it. The interface-binding
 * method installs both clients. On newer platforms it exposes a Java object directly. On older
 * ones a JavaScript shim forwards calls through prompt() with a signature prefix, which the chrome
 * client parses as JSON and dispatches by reflection. Page start, finish and error events drive a
 * progress indicator and a no-connection dialog on the host context when it is an R1Publisher, and
 * firstPageLoaded decides whether an error gets that dialog. Native-to-page messages
 * (initialization complete, back key, connectivity changes) go through evaluateJavascript on
 * KitKat and later or javascript: URLs before, and the connectivity receiver is re-registered
 * across onPause and onResume.
 */
package com.valdedex.engage.publisher;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Description</h1>
 * <p>This class overrides interaction between the Engage and the Android API</p>
 *
 */
@SuppressWarnings("JavaDoc")
public final class R1WebView extends WebView {
    /**
     * Marker substring: any navigated URL containing it is handed to an external app through
     * ACTION_VIEW instead of loading in this view.
     */
    private static final String EXTERNAL_BROWSER_WORD = "#openextwin";
    /**
     * Root of the hierarchy built in init and returned by getLayout; the WebView already sits
     * inside contentView, so callers place this root on screen.
     */
    private FrameLayout mainLayout;
    private FrameLayout browserFrameLayout;
    private FrameLayout contentView;
    /**
     * Sibling of contentView inside browserFrameLayout, GONE until onShowCustomView fills it;
     * being added second, it draws above contentView.
     */
    private FrameLayout customViewLayout;
    /**
     * The view currently shown by onShowCustomView, or null; while non-null, further show requests
     * are declined.
     */
    private View customView;
    /**
     * When true, the prompt-based shim is injected and onJsPrompt dispatches calls; when false,
     * onJsPrompt declines every prompt.
     */
    private boolean javascriptInterfaceBroken;
    private boolean backCallback;
    /**
     * Callback from the last accepted onShowCustomView, notified when onHideCustomView removes
     * that view.
     */
    private WebChromeClient.CustomViewCallback webChromeClientCallback;
    /**
     * Set by the first onPageFinished and never cleared; until then a load error blanks the page
     * and requests the no-connection dialog.
     */
    private boolean firstPageLoaded;

    /**
     * Records whether the connectivity receiver should be registered; onPause leaves it true so
     * that onResume registers again.
     */
    private boolean receiverInited;

    /**
     * Sent to the page for Wi-Fi and also compared with the lowercased network type name in
     * getType.
     */
    public final static String WIFI = "wifi";

    public final static String MOBILE = "mobile";

    /**
     * Initialize WebView s layout
     *
     * @param context Uses the context to build the WebView layout
     */
    @TargetApi(android.os.Build.VERSION_CODES.FROYO)
    @SuppressLint("SetJavaScriptEnabled")
    private void init(final Context context) {
        // Builds mainLayout > browserFrameLayout > {contentView > this WebView, customViewLayout},
        // with every level filling its parent.
        mainLayout = new FrameLayout(context);

        browserFrameLayout = new FrameLayout(context);
        this.contentView = new FrameLayout(context);
        FrameLayout.LayoutParams contentParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        browserFrameLayout.addView(this.contentView, contentParams);

        customViewLayout = new FrameLayout(context);
        customViewLayout.setVisibility(View.GONE);
        FrameLayout.LayoutParams customParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        browserFrameLayout.addView(customViewLayout, customParams);

        FrameLayout.LayoutParams mainParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.addView(browserFrameLayout, mainParams);

        // JavaScript has to be enabled for the bridge shim and for every native-to-page call made
        // below.
        WebSettings settings = this.getSettings();
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        // A view can have only one parent, which is why this nesting happens once, from the
        // constructor.
        this.contentView.addView(this);

        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    /**
     * Constructor
     *
     * @param context Constructor for the class,the context requested here will be passed to the init method
     */
    public R1WebView(final Context context) {
        // init must finish here, because the layout fields stay null until it runs and getLayout
        // would return null.
        super(context);
        init(context);
    }

    /**
     * Returns the root container holding this WebView; add it, not the WebView, to a screen.
     */
    public FrameLayout getLayout() {
        return mainLayout;
    }

    /**
     * Binding the JSInterface class & create the methods on JsPromptResult
     *
     * @param jsInterface   JSInterface callback
     * @param jsInterfaceName   JSInterface callback Name
     * @param jsSignature   JSInterface Signature
     */
    public void fixWebViewJSInterface(
            final Object jsInterface,
            final String jsInterfaceName,
            final String jsSignature) {
        if (android.os.Build.VERSION.RELEASE.startsWith("2.3") || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On 2.3 the interface is not injected properly, and below 4.2 it opens every public method to the page,
            // so it is injected later via JavaScript
            javascriptInterfaceBroken = true;
        } else {
            // Bind jsInterfaceName into the WebView object
            addJavascriptInterface(jsInterface, jsInterfaceName);
        }

        // Both clients get the same interface object and signature: the shim built by the
        // WebViewClient prefixes prompts with jsSignature, and the chrome client strips that same
        // prefix. None of the handlers below are installed until this runs.
        setWebViewClient(new R1WebViewClient(jsInterface, jsInterfaceName, jsSignature));

        // The interface bridge simulation will be accessible only via WebChromeClient.
        setWebChromeClient(new R1WebChromeClient(jsInterface, jsSignature));
    }

    /**
     * Internal WebViewClient
     *
     */
    private class R1WebViewClient extends WebViewClient {
        private Object jsInterface;
        private String jsInterfaceName;
        private String jsSignature;

        /**
         * Constructor
         *
         * @param jsInterface   JSInterface callback
         * @param jsInterfaceName   JSInterface callback Name
         * @param jsSignature   JSInterface Signature
         */
        public R1WebViewClient(Object jsInterface, String jsInterfaceName, String jsSignature) {
            this.jsInterface = jsInterface;
            this.jsInterfaceName = jsInterfaceName;
            this.jsSignature = jsSignature;
        }

        /**
         * Marks the first completed load, syncs cookies and hides the progress indicator when the
         * host context is an R1Publisher.
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);

            if (!firstPageLoaded) {
                firstPageLoaded = true;
            }

            // createInstance has to precede getInstance, which throws without it; repeated calls
            // reuse the existing instance.
            CookieSyncManager.createInstance(getContext());
            CookieManager.getInstance().setAcceptCookie(true);
            if (CookieSyncManager.getInstance() != null) {
                CookieSyncManager.getInstance().sync();
            }
            Context context = getContext();
            if (context instanceof R1Publisher) {
                ((R1Publisher) context).hideProgress();
            }
        }

        /**
         * Returns an empty string when the direct interface is in use. Otherwise it defines a
         * global object named jsInterfaceName whose helper converts each argument with toString
         * and packs {name, len, args} as JSON. The helper passes jsSignature plus that JSON to
         * prompt() and returns the result field of the parsed answer.
         */
        public String generateJS() {
            StringBuilder gbjs = new StringBuilder();
            if (javascriptInterfaceBroken) {
                gbjs.append("var ")
                        .append(jsInterfaceName)
                        .append(" = {")
                        .append("   _gbFix: function(fxname, xargs) {")
                        .append("    var args = new Array();")
                        .append("    for (var i = 0; i < xargs.length; i++) {")
                        .append("      args.push(xargs[i].toString());")
                        .append("    };")
                        .append("    var data = { name: fxname, len: args.length, args: args };")
                        .append("    var json = JSON.stringify(data);")
                        .append("    var res = prompt('")
                        .append(jsSignature)
                        .append("' + json);")
                        .append("    return JSON.parse(res)['result'];")
                        .append("  }")
                        .append("};");

                // Adds one stub per public method that reflection reports, including those
                // inherited from Object. For example, method foo on interface name Bridge yields
                // Bridge.foo = function() { return this._gbFix('foo', arguments); };. Overloads
                // just repeat the same assignment.
                for (Method m : jsInterface.getClass().getMethods()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(jsInterfaceName).append(".").append(m.getName())
                            .append(" = function() { return this._gbFix('").append(m.getName())
                            .append("', arguments); };");
                    gbjs.append(sb);
                }
            }
            return gbjs.toString();
        }

        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Every r1nativecall: URL is consumed, but only the initialize form triggers any work.
            // Because true is returned at the end, the WebView never loads a URL by default
            // handling here.
            if (url.startsWith("r1nativecall:")) {
                if (url.startsWith("r1nativecall://initialize")) {
                    // Posted, so the script runs on the view's thread after this callback has
                    // returned.
                    view.post(new Runnable() {
                        @Override
                        public void run() {

                            // The shim is loaded before initializationComplete is sent, so page
                            // code reacting to that event can already call the interface.
                            if (javascriptInterfaceBroken) {
                                StringBuilder gbjs = new StringBuilder();
                                gbjs.append("javascript: ");
                                gbjs.append(generateJS());

                                view.loadUrl(gbjs.toString());
                            }

                            final String initComplete = "R1InternalSocialBridge.initializationComplete('android');";
                            // evaluateJavascript exists only above JELLY_BEAN_MR2, that is from
                            // KitKat; older versions run the same script as a javascript: URL.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                view.evaluateJavascript(initComplete, null);
                            } else {
                                view.loadUrl("javascript: " + initComplete);
                            }
                        }
                    });
                }

            } else if (url != null && url.contains(EXTERNAL_BROWSER_WORD)) {
                // Opens the full URL, marker included, through whichever app handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(browserIntent);
            } else {
                // Any other URL is loaded explicitly in this view; returning true then keeps the
                // default handling from loading it a second time.
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * Always hides progress. Before any page has finished, it also replaces the content with
         * about:blank and asks the publisher for its NO_CONNECTION dialog; after the first
         * success, errors only hide progress.
         */
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Context context = getContext();
            if (context instanceof R1Publisher) {
                ((R1Publisher) context).hideProgress();
                if (!firstPageLoaded) {
                    loadUrl("about:blank");
                    try {
                        ((R1Publisher) context).showDialog(R1Publisher.NO_CONNECTION);
                    } catch (Throwable ex) {
                        // failures showing the dialog are ignored
                    }
                }
            }
        }

        /**
         * Shows progress at each navigation start; onPageFinished and onReceivedError hide it
         * again.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Context context = getContext();
            if (context instanceof R1Publisher) {
                ((R1Publisher) context).showProgress();
            }
        }
    }

    /**
     * JsPromptResult on Chrome Client
     *
     */
    private class R1WebChromeClient extends WebChromeClient {
        private Object jsInterface;
        private String jsSignature;

        /**
         * Constructor
         *
         * @param jsInterface   JSInterface callback
         * @param jsSignature   JSInterface Signature
         */
        public R1WebChromeClient (Object jsInterface, String jsSignature) {
            this.jsInterface = jsInterface;
            this.jsSignature = jsSignature;
        }

        @Override
        public boolean onJsPrompt(
                final WebView view,
                final String url,
                final String message,
                final String defaultValue,
                final JsPromptResult result) {
            // A prompt is claimed only when the shim is active and the message starts with
            // jsSignature; returning false leaves the prompt to WebView's default behaviour.
            if (!javascriptInterfaceBroken || TextUtils.isEmpty(message) || !message.startsWith(jsSignature)) {
                return false;
            }

            try {
                // Example: with signature SIG and message SIG{"name":"foo","len":1,"args":["x"]},
                // the JSON after the prefix is parsed and the first public method named foo from
                // getMethods is invoked with the String "x". The prompt is then answered with
                // {"result": its return value}.
                String encodedData = message.substring(jsSignature.length());
                JSONObject jsonData = new JSONObject(encodedData);
                encodedData = null;

                String functionName = jsonData.getString("name");
                for (Method m : jsInterface.getClass().getMethods()) {
                    if (m.getName().equals(functionName)) {

                        // The array length alone decides how many arguments are passed, and the
                        // len field is never read.
                        JSONArray jsonArgs = jsonData.getJSONArray("args");
                        Object[] args = new Object[jsonArgs.length()];
                        for (int i = 0;i < jsonArgs.length(); i++) {
                            args[i] = jsonArgs.get(i);
                        }
                        Object ret = m.invoke(jsInterface,args);

                        // JSONObject.put with a null value removes the key, so a method returning
                        // null or void leaves result undefined on the page.
                        JSONObject res = new JSONObject();
                        res.put("result", ret);
                        result.confirm(res.toString());
                        return true;
                    }
                }
                // Reached when no public method has the requested name; like every failure below,
                // it is rethrown unchecked instead of answering the prompt.
                throw new RuntimeException("shouldOverrideUrlLoading: Could not find method '" + functionName + "()'.");
            } catch (IllegalArgumentException e) {
                // invoke raises IllegalArgumentException when the argument count or types do not
                // match the method, since each argument arrives as a String.
                Log.e("R1WebViewClient", "shouldOverrideUrlLoading: Please ensure your JSInterface methods only have String as parameters.");
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        /**
         * Hides the WebView and shows the supplied view in customViewLayout; while one is already
         * shown, the new request is declined at once through its own callback.
         */
        @TargetApi(android.os.Build.VERSION_CODES.ECLAIR_MR1)
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            R1WebView.this.setVisibility(View.GONE);

            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            R1WebView.this.customViewLayout.addView(view);
            customView = view;
            webChromeClientCallback = callback;
            R1WebView.this.customViewLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Reverses onShowCustomView: it removes the view, hides the container, notifies the stored
         * callback and shows the WebView again. Nothing happens when no custom view is up.
         */
        @TargetApi(android.os.Build.VERSION_CODES.ECLAIR_MR1)
        @Override
        public void onHideCustomView() {
            if (customView == null) return;

            customView.setVisibility(View.GONE);

            R1WebView.this.customViewLayout.removeView(customView);
            customView = null;

            R1WebView.this.customViewLayout.setVisibility(View.GONE);
            webChromeClientCallback.onCustomViewHidden();
            R1WebView.this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Return the WebView request width (in dp units)
     *
     * @return The width (in dp) of the WebView
     */
    public int getRequestWidth() {
        // Converts the laid-out width from pixels to dp, e.g. 720 px at density 2.0 gives 360; the
        // cast truncates, so 721 px also gives 360. Before layout (width 0) it uses an
        // R1EngageBannerView parent's width, and otherwise returns 0.
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int width = 0;
        float density = displayMetrics.density;
        if (this.getWidth() > 0) {
            return (int) (this.getWidth() / density);
        }

        ViewParent parentView = getParent();
        if (parentView instanceof R1EngageBannerView) {
            return (int) (((R1EngageBannerView) parentView).getWidth() / density);
        }
        return width;
    }

    /**
     * Return the WebView request height (in dp units)
     *
     * @return The height (in dp) of the WebView
     */
    public int getRequestHeight() {
        // Mirrors getRequestWidth for height: own height in dp, else an R1EngageBannerView
        // parent's height in dp, else 0.
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int height = 0;
        float density = displayMetrics.density;

        if (this.getHeight() > 0) {
            return (int) (this.getHeight() / density);
        }

        ViewParent parentView = getParent();
        if (parentView instanceof R1EngageBannerView) {
            return (int) (((R1EngageBannerView) parentView).getHeight() / density);
        }
        return height;
    }

    /**
     * @return Returns true if a back callback is registered otherwise false
     */
    public boolean isBackCallback() {
        // Only reports the flag; pressedBackKey runs whether or not it is set.
        return backCallback;
    }

    /**
     * Registering the callback
     */
    public void registerBackCallback() {
        this.backCallback = true;
    }

    /**
     * Unregistering the callback
     */
    public void unregisterBackCallback() {
        this.backCallback = false;
    }

    /**
     * Calls the JavaScript back callback
     */
    public void pressedBackKey() {
        // Invokes the page's R1Native._backCallback with the same version split as the other
        // native-to-page calls.
        String backCallbackString = "R1Native._backCallback();";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            evaluateJavascript(backCallbackString, null);
        } else {
            loadUrl("javascript: " + backCallbackString);
        }
    }

    /**
     * @return true if site has been completely loaded on the first time
     */
    public boolean isFirstPageLoaded() {
        return firstPageLoaded;
    }

    /**
     * Registers the receiver once; forceRegister registers again even while the flag is set, which
     * onResume relies on after onPause removed the receiver without clearing the flag. Without a
     * context, nothing happens.
     */
    public void registerConnectionCallback(boolean forceRegister) {
        if (getContext() == null) {
            return;
        }
        if (forceRegister || !receiverInited) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            getContext().registerReceiver(connectionChangeReceiver, intentFilter);
            receiverInited = true;
        }
    }

    /**
     * Clears the flag after unregistering; exceptions are swallowed, such as the
     * IllegalArgumentException unregisterReceiver raises when onPause has already removed the
     * receiver.
     */
    public void unregisterConnectionCallback() {
        if (receiverInited) {
            try {
                getContext().unregisterReceiver(connectionChangeReceiver);
            } catch (Exception ignored) {
            }
            receiverInited = false;
        }
    }

    @Override
    public void onPause() {
        // WebView's own pause and resume run only above GINGERBREAD_MR1, while the receiver
        // handling runs on every version.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            super.onPause();
        }
        // Removes the receiver but keeps receiverInited true, so the next onResume registers it
        // again.
        if (receiverInited) {
            getContext().unregisterReceiver(connectionChangeReceiver);
        }
    }

    @Override
    public void onResume() {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            super.onResume();
        }
        if (receiverInited) {
            registerConnectionCallback(true);
        }
    }

    /**
     * On each connectivity broadcast, reports the active network to the page as
     * R1Native._connectionCallback('wifi'), ('celular') or ('none').
     */
    private BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context
                    .CONNECTIVITY_SERVICE);
            // Null when no network is active, which getType maps to "none".
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            final String type = getType(networkInfo);

            StringBuilder builder = new StringBuilder();
            builder.append("R1Native._connectionCallback('").append(type).append("');");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                R1WebView.this.evaluateJavascript(builder.toString(), null);
            } else {
                R1WebView.this.loadUrl("javascript: " + builder.toString());
            }
        }
    };

    /**
     * Matches the type name case-insensitively: WIFI gives "wifi", MOBILE gives "celular" rather
     * than the MOBILE constant, and any other name or a null info gives "none".
     */
    private String getType(final NetworkInfo info) {
        if (info != null) {
            String type = info.getTypeName();
            if (type.toLowerCase().equals(WIFI)) {
                return WIFI;
            } else if (type.toLowerCase().equals(MOBILE)) {
                return "celular";
            } else {
                return "none";
            }
        }
        return "none";
    }
}
