/*
 * Activity that shows an in-app browser for a URL passed in the "open_url" intent extra. onCreate
 * reads the extras, optionally tells R1TransactionManager that ad content was entered, and hands
 * URLs that fail the HTTP check to an outside ACTION_VIEW activity, closing itself when that
 * returns. Otherwise it builds a JavaScript-enabled WebView with a back/forward/refresh/close
 * toolbar and loads the URL. Market URLs with an available handler are opened outside and close
 * the browser, both on the first load and on later link clicks. mBrowserWebView stays null when
 * onCreate returns early, so the lifecycle methods null-check it, and onDestroy pairs the enter
 * notification with returnFromAdContent.
 */
package com.valdedex.engage.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valdedex.engage.publisher.R1NativeWebView;
import com.valdedex.engage.publisher.R1TransactionManager;
import com.valdedex.engage.utils.R1Utils;

/**
 * Needed because JavaScript is enabled on the WebView in onCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
public class R1MraidBrowser extends Activity {

	private RelativeLayout webLayout;
	private LinearLayout browserLayout;
	private LinearLayout buttonLayout;
	private static final int BUTTON_LAYOUT_HEIGHT = 50;
	/**
	 * Used as the toolbar's view id so the WebView's RelativeLayout.ABOVE rule can refer to it.
	 */
	private static final int BUTTON_LAYOUT_ID = 1;

	private ImageButton backButton;
	private ImageButton refreshButton;
	private ImageButton forwardButton;
	private ImageButton closeButton;
	private String url;
	private WebView mBrowserWebView;
	/**
	 * Read from the "call_check" extra; it gates both enterToAdContent in onCreate and
	 * returnFromAdContent in onDestroy, so the two calls stay paired.
	 */
	private boolean callCheckForNonModal;
	private static final String BACKGROUND_COLOR = "#1C1C1C";

	// base64-encoded PNG images for the toolbar buttons
	private static final String BUTTON_BACKWARD = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAARFJREFUeNrEl78KwjAQh1vprJujgy8hddLBQZ/JF/IF1M1NfAUXFzelQwVnvYMEwtE06Z/f9eAHGVq+r02aXtKiKJIha9Tx/txkEAEGn0xybQELn5jweKEl4MJtfShvDYEq+JOyojzQAr3DmwhA4LECMHiMABQeEoDD6wRU4D4BNXiVgA++RsC5Mme8pBwFnOtHOQDYZ8o+C8C5ZiZ9111OQTpEP2DfwJWyNfM/Ftdwx1IC2C+5BqyEnIovZYNahPIrYImdeGKe/wtlrtWSqUr4dkI1ibp/gYpE6G8Il4jpB6ASsR0RTKJJTwiRaNoV9y7R5lxQJcE751TzZORKlGZ869oPtJWw40RboBPY1l+AAQDkt1d8dlbLRAAAAABJRU5ErkJggg==";

	private static final String BUTTON_FORWARD = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAPlJREFUeNrE1j0KwkAQBeDNYm8hWAp6hRSSzlI9l3eytIs5hY2dskW8gBllAmtAyM6byS48wgbC+/KzSYoQgss5PHh8xckC+BSfOdXUgC0XzzlihBTwpLyiuRghBdwoO8odRSDPgAoCXQUwwissZQjhld4nYoQWQIzQBIgQ2oBkhAUgCTHj7YmyN4C8B/MecaBcY8CaUk70Bf5BeJdvFPEVePB9szjbxWBfSzlS6q/C8I9oQ7lQVv/KLVfBqHIrwOhyC0BSuTYguVwTICrXAojLNQBQOQqAyxGASjkCWPJrFipHAA0Xtkh5/DGSjJqLnbQcBUDF/egEGADg2Vh++PMnlwAAAABJRU5ErkJggg==";

	private static final String BUTTON_REFRESH = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAeCAYAAAA2Lt7lAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAj5JREFUeNq0lk9IVFEUh2dGx0qRdAxMjNq4MyoDQQQVggiGBimCwsxFEtEmCQUNCVelbkUjaFMREbRxUUJBhYuIgkCMdkLQHxqSGXJjlNT4HTgXLq/3Zu57kwc+3p3z7pzffefcd+6LFwqF2FZaZT6fDzP/MNTConGkUqmif0iEXFA1LECP6x8SEZ46lEgiYmqdRVwFtkErHPCKUMOiIvFcLldslefgLHRAMmDeOqQp9mIYgVMwA02OTxgoUumTsuswKuKWfxXe6P2033aHGpcazMKYFfwpdMNuyMCkT4zfcILVL8QClI1dhEs6/gOX4WaJ1Ejwk0HB7Seo96zufIjgT2wnu6oaBrwCwyoidh/uuQSHf4JzmYfbjBuNgDCoczZgPEpwtSE4ClVw2ggc1CKKPYdPEYPHPP5jpsj7LeerEqt/W+wm9VgmNev6kraZJ2i05nz9D0fAF73uKqfZlaqRWIUR+GbdbC4nMumRF3SP/swagWVrTleZq5duW6fj90bgA3xW5xHYV4bAoDV+ZgT+wl2rdUxFTE8Llwv68xc8sIssrfmHjs9YPck1+E4uj2C7um6xZbO2gLTjK56uetXTsoOCS0pfwiF1fYQJv3Z9x2pw4r8BL7Rd+23nBrgGS+alwtagl9WvBZ1osuJpGPE5cF7Dd02D5Lvd7HU12e4Zgr9zOTKPwxzsdSiBfBo+lEZH8NUwh750xD7oh07Y4bm/Ao9lBxJ4KcpXhW1J7VnCT31L8y6fjvGt/vjdFGAAD/2WswmTmAAAAAAASUVORK5CYII=";

	private static final String BUTTON_CLOSE = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAASJJREFUeNqklr8OgjAQh0t3O/AMOmoia59AHhhHXWBkceUVYCgPoHfJNSlN/1295Beh0e9Lrhy1WddVUN0hC2QXjGrb9nC/bdsJPi6wPuO9pHUNeUOeECUqi+DIeMG1toIOMhBYO9e1cE2/H2Ctk9SWj/NdtsSD20LmggID6SFjjSQCR1YP+2DsHtRKknB3k2skKgf3BRyJorUkPCQokRTDsRpn0EItCIFEKTwniEncmiCPGDzWoly7iuElAqwvc50lCD3nh42HQVO1gtgQjRyJ5E5o7BGOSSQTblJzEpLI0vEncHYYfYksGX8PzpLISnixRP4Bt2dyUoKCM+RaA89IbshGwewAJy48ItnpNTK7L7uOzmfDBPtHKLb8bP+2/AQYAMKxrW3D6JvxAAAAAElFTkSuQmCC";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActionBar exists only from API 11. The test is strictly greater than HONEYCOMB, so on
		// API 11 itself the bar is left showing.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().hide();
		}

          // get url to open
		Bundle bundle = this.getIntent().getExtras();
		// Without extras there is no URL. Finishing here leaves mBrowserWebView null, which
		// onPause, onResume and onDestroy allow for.
		if (bundle == null) {
			finish();
			return;
		}

		url = bundle.getString("open_url");
		// getBoolean returns false when the key is absent, so by default the transaction manager
		// is not notified.
		callCheckForNonModal = bundle.getBoolean("call_check");

		if (callCheckForNonModal) {
			R1TransactionManager.getInstance().enterToAdContent(this);
		}
		Log.i("TEST", "TEST Entered value" + R1TransactionManager.getInstance().getEnteredValued());
		//Check for not http url
		if (!R1MraidDeviceNativeController.isHTTPUrl(url)) {

			// Request code 1 is the only startActivityForResult call, so onActivityResult closes
			// this activity once the outside app returns. No browser view is built on this path.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivityForResult(i, 1);
			return;
		}

		// enable hardware acceleration
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// init browser
		mBrowserWebView = new R1NativeWebView(this);
		// Wide viewport plus overview mode lets pages sized for desktop open zoomed out to the
		// screen width.
		mBrowserWebView.getSettings().setSupportZoom(true);
		mBrowserWebView.getSettings().setUseWideViewPort(true);
		mBrowserWebView.getSettings().setLoadWithOverviewMode(true);
		mBrowserWebView.getSettings().setJavaScriptEnabled(true);

		// forward
		forwardButton = new ImageButton(this);
		// Each icon is built from its matching string constant. Transparent backgrounds leave only
		// the icon showing on the dark toolbar.
		forwardButton
				.setImageDrawable(R1Utils.createButtonDrawable(this, BUTTON_FORWARD));
		Resources r = getResources();
		forwardButton.setBackgroundColor(r.getColor(android.R.color.transparent));

		// back
		backButton = new ImageButton(this);
		backButton
				.setImageDrawable(R1Utils.createButtonDrawable(this, BUTTON_BACKWARD));
		backButton.setBackgroundColor(r.getColor(android.R.color.transparent));

		// reload
		refreshButton = new ImageButton(this);
		refreshButton.setImageDrawable(R1Utils.createButtonDrawable(this,
				BUTTON_REFRESH));
		refreshButton.setBackgroundColor(r.getColor(android.R.color.transparent));

		// close
		closeButton = new ImageButton(this);
		closeButton.setImageDrawable(R1Utils.createButtonDrawable(this, BUTTON_CLOSE));
		closeButton.setBackgroundColor(r.getColor(android.R.color.transparent));


		// set button listeners
		forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mBrowserWebView.goForward();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mBrowserWebView.goBack();
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mBrowserWebView.reload();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// finish leads to onDestroy, which releases the WebView and sends the return
				// notification.
				finish();
			}
		});

		// set client
		mBrowserWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

			}

			// Returning false lets the WebView load the link itself. Only market URLs with a
			// handler leave the browser, the same rule loadUrl applies to the first page.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// A null URL is left to the WebView's default handling.
				if (url == null) {
					return false;
				}

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				if (R1MraidDeviceNativeController.isAndroidMarketUrl(url)
						&& R1MraidDeviceNativeController.isAvailable(
								getApplicationContext(), i)) {
					startActivity(i);
					finish();
					return true;
				}

				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}

		});

		// create browser 
		setContentView(createBrowserView());

		//load url
		loadUrl(url);
	}
	
	/**
	 * requestCode and resultCode are ignored, so any return from the outside viewer closes this
	 * browser.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){			
			finish();
	}

	/**
	 * The first URL gets the same market check as later links. If a store app can take it, the
	 * browser closes without loading anything.
	 */
	private void loadUrl(String url) {

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		if (R1MraidDeviceNativeController.isAndroidMarketUrl(url)
				&& R1MraidDeviceNativeController.isAvailable(
						getApplicationContext(), i)) {
			startActivity(i);
			finish();
		} else {
			// otherwise, load browser with url.
			mBrowserWebView.loadUrl(url);
		}

	}

	/**
	 * Builds a vertical LinearLayout holding a RelativeLayout. Inside it the toolbar is pinned to
	 * the bottom and the WebView fills the space above it. Must run after onCreate has created the
	 * WebView and the four buttons.
	 */
	private View createBrowserView() {

		//custom layout for web view and buttons 
		browserLayout = new LinearLayout(this);
		browserLayout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams browserLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		browserLayout.setLayoutParams(browserLayoutParams);

		//custom layout for buttons 

		buttonLayout = new LinearLayout(this);
		// One params object is shared by all four buttons. Weight 1 with wrap-content width
		// spreads the leftover toolbar width equally among them.
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
		btnParams.gravity = Gravity.CENTER_VERTICAL;

		backButton.setLayoutParams(btnParams);
		refreshButton.setLayoutParams(btnParams);
		forwardButton.setLayoutParams(btnParams);
		closeButton.setLayoutParams(btnParams);

		buttonLayout.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
		buttonLayout.addView(backButton);
		buttonLayout.addView(forwardButton);
		buttonLayout.addView(refreshButton);
		buttonLayout.addView(closeButton);
		// Set before the ABOVE rule below refers to it. The id only needs to be unique within
		// webLayout.
		buttonLayout.setId(BUTTON_LAYOUT_ID);	
		
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	
		buttonLayout.setLayoutParams(buttonLayoutParams);
		

		//custom layout for web view
		webLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		// Keeps the page from drawing under the toolbar. These params go to the WebView, while
		// webLayout gets its own fresh params.
		webLayoutParams.addRule(RelativeLayout.ABOVE, BUTTON_LAYOUT_ID);	
		webLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));	
		

		mBrowserWebView.setLayoutParams(webLayoutParams);
	
		webLayout.addView(mBrowserWebView);
		// The WebView is added first and the toolbar second, so the toolbar is drawn on top.
		webLayout.addView(buttonLayout);
		
		browserLayout.addView(webLayout);

		//return the result
		return browserLayout;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Guards the early-finish paths in onCreate, where no WebView is ever created.
		if (mBrowserWebView != null) {
			mBrowserWebView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mBrowserWebView != null) {
			mBrowserWebView.onResume();
		}
	}

	@Override
	public void onDestroy() {
		// Sends the return notification only when onCreate sent the matching enter notification.
		if (callCheckForNonModal) {
			R1TransactionManager.getInstance().returnFromAdContent(this);
		}
		if (mBrowserWebView != null) {
			// Child views are detached before destroy. The field is then cleared so later
			// callbacks see null.
			mBrowserWebView.removeAllViews();
			mBrowserWebView.destroy();
		}
		mBrowserWebView = null;
		super.onDestroy();
	}

	/**
	 * Wraps a view in a FrameLayout with 30 pixels (not dp) of horizontal padding on the view and
	 * vertical-center foreground gravity.
	 */
	private ViewGroup createButtonLayout(View view) {
		FrameLayout layout = new FrameLayout(this);
		view.setPadding(30, 0, 30, 0);
		layout.addView(view);
		layout.setForegroundGravity(Gravity.CENTER_VERTICAL);
		return layout;
	}
}
