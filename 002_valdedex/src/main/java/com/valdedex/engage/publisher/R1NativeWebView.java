package com.valdedex.engage.publisher;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.valdedex.engage.utils.R1EngageLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1NativeWebView extends WebView {
	protected static final String EXTERNAL_BROWSER_WORD = "#openextwin";
	
	private FrameLayout mainLayout;
	private FrameLayout browserFrameLayout;
	private FrameLayout customViewLayout;
	public static final String WIFI = "wifi";
	public static final String MOBILE = "mobile";
	private R1WebChromeClient r1WebChromeClient;
	private boolean javascriptInterfaceBroken;
	private R1WebViewClient r1WebViewClient;
	
	private View customView;
	private WebChromeClient.CustomViewCallback webChromeClientCallback;
	private boolean firstPageLoaded;
	private boolean receiverInited;
	private boolean backCallback;
	private static boolean sDeadlockCleared = false;
	
	public R1NativeWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		setPadding(0, 0, 0, 0);
		
		if (!sDeadlockCleared) {
			clearWebViewDeadlock(getContext());
			sDeadlockCleared = true;
		}
	}

	/**
	 * <p>
	 * Initializes the WebView layout.
	 * </p>
	 * <p>
	 * This method can be called by the requesting method to set up the
	 * layout for 3rd party questionnaire providers.
	 * </p>
	 * 
	 * @param context
	 *            Context to generate the layout with.
	 * @param defaultLayout
	 *            Layout to default to if there is no other.
	 */
	public void initLayout(Context context, FrameLayout defaultLayout) 
	{
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setSaveFormData(true);
		getSettings().setUseWideViewPort(false);
	    this.mainLayout = new FrameLayout(context);
	    this.browserFrameLayout = new FrameLayout(context);
		FrameLayout.LayoutParams browserFrameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		browserFrameLayout.addView(defaultLayout, browserFrameLayoutParams);
		
		// customViewLayout
		customViewLayout = new FrameLayout(context);
		customViewLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
		customViewLayout.setVisibility(View.GONE);
		FrameLayout.LayoutParams customViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		browserFrameLayout.addView(customViewLayout, customViewParams);
		
		FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mainLayout.addView(browserFrameLayout, mainLayoutParams);					
	}
	
	public void hideCustomViewOnBack() {
		r1WebChromeClient.onHideCustomView();
	}
	
	public FrameLayout getLayout() 
	{
		return mainLayout;
	}
	/**
	 * <p>
	 * This is a custom OnTouchListener that handles the event for when an
	 * {@link R1Publisher} segment web view is pressed. Its main purpose is to
	 * disable scrolling.
	 * </p>
	 * <p>
	 * The method for disabling scrolling is to look for an
	 * {@link MotionEvent#ACTION_MOVE} action and to consume the event so it
	 * cannot be propagated.
	 * </p>
	 *@param isScrollable
	 *			Will disable scrolling if {@code false}.
	 */
	void initializeOnTouchListener(final boolean isScrollable) 
	{
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return (event.getAction() == MotionEvent.ACTION_MOVE && !isScrollable);
			}
		});
	}
	
	@SuppressLint("addJavascriptInterface")
	public void loadNativeWebViewJSInterface(Object jsInterface, String jsInterfaceName, String jsSignature) {
		if (Build.VERSION.RELEASE.startsWith("2.3") || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // Gingerbread (including 2.3.3 and 2.3.7), and below 4.2, where the interface opens every public method to the page
			javascriptInterfaceBroken = true;
		} else {
			addJavascriptInterface(jsInterface, jsInterfaceName);
		}
		r1WebViewClient = new R1WebViewClient(jsInterface, jsInterfaceName, jsSignature);
		r1WebChromeClient = new R1WebChromeClient(jsInterface, jsSignature);
		setWebViewClient(r1WebViewClient);
		setWebChromeClient(r1WebChromeClient);	
	}
	
	public void setContentHtml(final String htmlData) {
		loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
	}
	
	public void setContentUrl(final String url) {
		if (url != null) {
			loadUrl(url);
		}
	}
	
	private class R1WebViewClient extends WebViewClient {
		
		private Object jsInterface;
		private String jsInterfaceName;
		private String jsSignature;
		
		public R1WebViewClient(Object jsInterface, String jsInterfaceName, String jsSignature) {
			this.jsInterface = jsInterface;
			this.jsInterfaceName = jsInterfaceName;
			this.jsSignature = jsSignature;
		}
		
		@Override
		public void onPageFinished(final WebView view, final String url) 
		{
			super.onPageFinished(view, url);
			if (!firstPageLoaded) {
				firstPageLoaded = true;
			}
			CookieSyncManager.createInstance(getContext());
            CookieManager.getInstance().setAcceptCookie(true);
            if (CookieSyncManager.getInstance() != null)
            {
            	CookieSyncManager.getInstance().sync();
            }
            Context context = getContext();
            if (context instanceof R1Publisher) {
            	((R1Publisher) context).hideProgress();
            }
		}
		
		public String generateJS() {
			final StringBuilder gbjs = new StringBuilder();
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
					.append("  }};");
				
				for (Method m : jsInterface.getClass().getMethods()) {
					final StringBuilder sb = new StringBuilder();
					sb.append(jsInterfaceName)
					  .append(".")
					  .append(m.getName())
					  .append(" = function() { return this._gbFix('")
					  .append(m.getName())
					  .append("', arguments); };");
					gbjs.append(sb);
				}
			}
			return gbjs.toString();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			if (url.startsWith("r1nativecall:")) {
				if (url.startsWith("r1nativecall://initialize")) {
					// Injecting the JavaScript interface
					view.post(new Runnable() {
						@Override
						public void run() {
							if (javascriptInterfaceBroken) {
								final StringBuilder gbjs = new StringBuilder();
								gbjs.append("javascript: ");
								gbjs.append(generateJS());
								view.loadUrl(gbjs.toString());
							}
							String initScript = "R1InternalSocialBridge.initializationComplete('android');";
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
								view.evaluateJavascript(initScript, null);
							} else {
								view.loadUrl("javascript: " + initScript);
							}
						}
					});
				}
				return true;
			} else if (url != null && url.contains(EXTERNAL_BROWSER_WORD)) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(browserIntent);
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	}
	
	public void pressedBackKey() {
		String script = "R1Native._backCallback();";
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			evaluateJavascript(script, null);
		} else {
			loadUrl("javascript: " + script);
		}
	}
	
	/**
	 * <p>
	 * This class handles the insertion of custom views into the WebView
	 * container layout.
	 * </p>
	 * <p>
	 * Since the NativeWebView is depended on the embedded HTML, it may need
	 * these layouts as a result of user interaction, etc.
	 * </p>
	 */
	protected class R1WebChromeClient extends WebChromeClient {
		
		private Object jsInterface;
		private String jsSignature;
		
		public R1WebChromeClient(Object jsInterface, String jsSignature) {
			this.jsInterface = jsInterface;
			this.jsSignature = jsSignature;
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			R1EngageLogger.debug("", message);
			result.confirm();
			return true;
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			if (javascriptInterfaceBroken) {
				if (!TextUtils.isEmpty(message)) {
					if (message.startsWith(jsSignature)) {
						try {
							String encodedData = message.substring(jsSignature.length());
							JSONObject jsonData = new JSONObject(encodedData);
							encodedData = null;
							String functionName = jsonData.getString("name");
							for (Method m : jsInterface.getClass().getMethods()) {
								if (m.getName().equals(functionName)) {
									JSONArray jsonArgs = jsonData.getJSONArray("args");
									Object[] args = new Object[jsonArgs.length()];
									for (int i = 0; i < jsonArgs.length(); ++i) {
										args[i] = jsonArgs.get(i);
									}
									Object ret = m.invoke(jsInterface, args);
									JSONObject res = new JSONObject();
									res.put("result", ret);
									result.confirm(res.toString());
									return true;
								}
							}
							throw new RuntimeException("shouldOverrideUrlLoading: Could not find method '" + functionName + "()'.");
						} catch (IllegalArgumentException iae) { // Someone passed wrong kind of parameter to the method from JavaScript (e.g. JSONArray).
							R1EngageLogger.error("R1WebViewClient", "shouldOverrideUrlLoading: Please ensure your JSInterface methods only have String as parameters.");
							throw new RuntimeException(iae);
						} catch (IllegalAccessException iae) { // Method is for some reason not public (should never happen).
							throw new RuntimeException(iae);
						} catch (InvocationTargetException ite) { // Method invoked from JavaScript throws exception.
							throw new RuntimeException(ite);
						} catch (JSONException jsone) {
							jsone.printStackTrace();
							throw new RuntimeException(jsone);
						}
					}
				}
			}
			return false;
		}

		/**
		 * <p>
		 * Custom implementation of the {@link #onShowCustomView(View, CustomViewCallback)} method.
		 * </p>
		 */
		@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
		@Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) // Support API level 7 (Android 2.1)
			{ 
	            setVisibility(View.GONE);
	            if (customView != null) {
	                callback.onCustomViewHidden();
	                return;
	            }
	            customViewLayout.addView(view);
	            customView = view;
	            webChromeClientCallback = callback;
	            customViewLayout.setVisibility(View.VISIBLE);
			} else {
				super.onShowCustomView(view, callback);
			}
        }

		/**
		 * <p>
		 * Custom implementation of the {@link #onHideCustomView()} method.
		 * </p>
		 */
		@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
		@Override
        public void onHideCustomView() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // Support API level 7 (Android 2.1)
	            if (customView == null) {
	                return;
	            }
	            customView.setVisibility(View.GONE);
	            customViewLayout.removeView(customView);
	            customView = null;
	            customViewLayout.setVisibility(View.GONE);
	            webChromeClientCallback.onCustomViewHidden();
	            setVisibility(View.VISIBLE);
			} else {
				super.onHideCustomView();
			}
        }
	}
	
	private BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {
            // Get connectivity manager  
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
            // Get network info  
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            String connectionType = getType(networkInfo);
            StringBuilder script = new StringBuilder();
    		script.append("R1Native._connectionCallback('").append(connectionType).append("');");
    		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
    			evaluateJavascript(script.toString(), null);
    		} else {
    			loadUrl("javascript: " + script.toString());
    		}
        }  
    };
    
    /**
	 * <p>
	 * This is a utility method that returns the type of internet connection.
	 * </p>
	 * <p>
	 * This method is used by the connection change receiver to report the
	 * connection type to JavaScript.
	 * </p>
	 * @param info
	 *            {@link NetworkInfo} is used to determine the connection type.
	 * @return A {@link String} representing the connection type. Will be one of
	 *         "{@link #WIFI}", "celular", or "none".
	 */
	private String getType(NetworkInfo info) {
		
		String connectionType = "none";
		if (info != null) 
		{
			final String type = info.getTypeName();
			if (type.toLowerCase().equals(WIFI.toLowerCase())) 
			{
				connectionType = WIFI;
			}
			else if (type.toLowerCase().equals(MOBILE.toLowerCase())) 
			{
				connectionType = "celular";
			} 
		}
		return connectionType;
	}
	
	public boolean isFirstPageLoaded() {
		return firstPageLoaded;
	}
	
	public void registerConnectionCallback(boolean force) {
		if (getContext() != null && (force || !receiverInited)) {
			IntentFilter intentFilter = new IntentFilter();  
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().registerReceiver(connectionChangeReceiver, intentFilter);
            receiverInited = true;
		}
	}
	
	public void unregisterConnectionCallback() {
		if (receiverInited) {
            try {
            	getContext().unregisterReceiver(connectionChangeReceiver);
            } catch (Exception ex) {}
            receiverInited = false;
		}
	}
	
	@Override
    public void onPause() {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                super.onPause();
        }

        if (r1WebChromeClient != null) {
        	r1WebChromeClient.onHideCustomView(); // Hide fullscreen views.
        }
        
        if(receiverInited) {
        	getContext().unregisterReceiver(connectionChangeReceiver);
        }
    }
	
	@Override
    public void onResume() {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				super.onResume();
		}
        
        if(receiverInited) {
        	registerConnectionCallback(true);
        }
	}
	
	/**
	 * Returns the WebView width in dp.
	 * @return the width in dp, or 0 if the view has no width yet
	 */
	public int getRequestWidth()
	{
		int requestWidth = 0;
		final float scale = getContext().getResources().getDisplayMetrics().density;
		if(getWidth() > 0)
		{
			int pixelSize = getWidth();
			requestWidth = (int) (pixelSize/scale);
		}
		return requestWidth;
	}

	/**
	 * Returns the WebView height in dp
	 * @return the height in dp, or 0 if the view has no height yet
	 */
	public int getRequestHeight()
	{
		int requestHeight = 0;
		final float scale = getContext().getResources().getDisplayMetrics().density;
		if(getHeight() > 0)
		{
			int pixelSize = getHeight();
			requestHeight = (int) (pixelSize/scale);
		}
		return requestHeight;
	}

	public boolean isBackCallback() {
		return backCallback;
	}

	public void registerBackCallback() {
		backCallback = true;
	}
	
	public void unregisterBackCallback() {
		backCallback = false;
	}

	private void clearWebViewDeadlock(@NonNull Context context)
	{
		// Kit-Kat WebView deadlock (LogCat: W/ResourceType(23588): Failure getting entry for...)
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			WebView webView = new WebView(context.getApplicationContext());
			webView.setBackgroundColor(0);
			webView.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.width = 1;
			layoutParams.height = 1;
			layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
			layoutParams.format = PixelFormat.TRANSPARENT;
			layoutParams.gravity = Gravity.START | Gravity.TOP;
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.addView(webView, layoutParams);
		}
	}
}
