/*
 * An activity that shows ad content through an R1NativeController's web view. On creation it
 * registers an ad entry with R1TransactionManager, turns the controller's load, fail, click and
 * close callbacks into internal broadcasts, loads the URL and sets the content view. While it
 * runs, it hands the back key to the web view when the web view asks for it. When it pauses while
 * finishing, it reports the return so the transaction manager can start its completion check. It
 * can also build a dialog for a missing connection.
 */
package com.valdedex.engage.publisher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class R1Publisher extends R1BaseActivity {

	public static final int NO_CONNECTION = 1;
	private ProgressBar progress;
	private static final String LOAD_ERROR_STRING = "Load Error. The Internet connection appears to be offline.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Raises the manager's entered count and sets its completion-check flag; the matching
		// returnFromAdContent call is made in onPause once the activity is finishing.
		R1TransactionManager.getInstance().enterToAdContent(this);

		controller = new R1NativeController(this, placementType, placementId);
		// The listener and the web view clients are set before loadUrl, so they are in place when
		// the first load starts.
		controller.setAdListener(new R1NativeController.NativeAdListener() {
            @Override
            public void onAdLoaded(View brandMarkView) {
            	R1InternalEventBroadcastReceiver.sendBroadcast(
            			R1InternalEventBroadcastReceiver.ACTION_AD_LOAD,
            			getApplicationContext());
            }

            @Override
            public void onAdFailedToLoad() {
            	R1InternalEventBroadcastReceiver.sendBroadcast(
            			R1InternalEventBroadcastReceiver.ACTION_AD_FAIL,
            			getApplicationContext());
            }

            @Override
            public void onAdClick() {
            	R1InternalEventBroadcastReceiver.sendBroadcast(
            			R1InternalEventBroadcastReceiver.ACTION_AD_CLICK,
            			getApplicationContext());
            }

            @Override
            public void onAdOpen() {
            }

            @Override
            public void onAdClose() {
            	R1InternalEventBroadcastReceiver.sendBroadcast(
            			R1InternalEventBroadcastReceiver.ACTION_AD_CLOSE,
            			getApplicationContext());
            }
        });
		controller.attachWebViewClients();

		controller.loadUrl(url);

		// Below Honeycomb (API 11) the web view's own layout becomes the content view; on newer
		// versions the controller's ad container is used instead, in both cases filling the
		// window.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			setContentView(controller.getWebView().getLayout(), new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
		else
			setContentView(controller.getAdContainer(), new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
	}

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The web view state is written into the same bundle the activity saves.
        if (controller != null && controller.getWebView() != null) {
            controller.getWebView().saveState(outState);
        }
    }

	public void showProgress() {
		if (null != progress)
			progress.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		if (null != progress)
			progress.setVisibility(View.GONE);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed only when the web view reports a back callback; otherwise the
			// default handling runs, which can close the activity.
			if (null != controller.getWebView() && controller.getWebView().isBackCallback()) {
				controller.getWebView().pressedBackKey();
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (controller.getWebView() != null) {
			controller.getWebView().onPause();
		}

		// A pause that is not followed by finishing, such as switching apps, leaves the entered
		// count as it is. Only a real exit decrements it, and a count of zero starts the
		// completion check.
		if (isFinishing()) {
			R1TransactionManager.getInstance().returnFromAdContent(
					R1Publisher.this);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		progress = null;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only NO_CONNECTION builds a dialog; it cannot be cancelled, and any other id returns
		// null.
		if (id == NO_CONNECTION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(LOAD_ERROR_STRING)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (null != controller.getWebView()) {
										dialog.dismiss();
										// After dismissal the activity closes only if no page has
										// loaded yet, so a page already on screen stays visible.
										if (!controller.getWebView().isFirstPageLoaded()) {
											R1Publisher.this.finish();
										}
									}

								}
							});
			dialog = builder.create();
		}
		return dialog;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
}
