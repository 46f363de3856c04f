/*
 * Shows a single rich push message, chosen by the rich_push_id extra, in a full-screen
 * R1RichPushWebView. onCreate and onNewIntent record the id, and loading happens in onResume while
 * no web view exists, asking R1RichPushManager for the message with this activity as listener.
 * When the message is not yet available, the manager's later onResult call reloads it, and onPause
 * unregisters the listener.
 */
package com.valdedex.emitter.richpush.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.richpush.R1RichPushManager;
import com.valdedex.emitter.richpush.R1RichPushMessage;
import com.valdedex.emitter.richpush.R1RichPushWebView;

public class R1RichPushActivity  extends Activity implements R1RichPushManager.OnMessageReceivedListener {

	private String richPushId;
	private R1RichPushWebView webView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing is loaded here; onResume follows and loads because webView is still null.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			Log.i(R1RichPushActivity.class.getSimpleName(), "Wrong parameters for " + R1RichPushActivity.class.getSimpleName());
			finish();
			return;
		}
		richPushId = bundle.getString("rich_push_id");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent return the new extras; the message is loaded at once because
		// onResume only resumes an existing web view and would not reload it.
		setIntent(intent);
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			Log.i(R1RichPushActivity.class.getSimpleName(), "Wrong parameters for " + R1RichPushActivity.class.getSimpleName());
			finish();
			return;
		}
		richPushId = bundle.getString("rich_push_id");
		loadRichPush();
	}

	private void loadRichPush() {
		if (TextUtils.isEmpty(richPushId)) {
			Log.i(R1RichPushActivity.class.getSimpleName(),	"No rich_push_id in extras");
			finish();
			return;
		}
		R1RichPushMessage message = R1RichPushManager.getR1RichPushManager().getR1RichPushMessage(this, richPushId, this);
		// A null message leaves the screen empty until onResult reports it.
		if (message != null) {
			webView = new R1RichPushWebView(R1RichPushActivity.this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			webView.setLayoutParams(params);
			setContentView(webView);
			
			// Status 0 is set by R1RichPushService for a valid URL; any other status closes the
			// activity.
			if (message.getStatus() == 0) {
				webView.loadR1RichPush(message);
			} else {
				Log.i(R1RichPushActivity.class.getSimpleName(), "Error while getting rich push message");
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
		if (!TextUtils.isEmpty(richPushId)) {
			// Removed on pause; the next loadRichPush call registers this listener again.
			R1RichPushManager.getR1RichPushManager().removeListener(richPushId, this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		R1Emitter.getInstance().onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		R1Emitter.getInstance().onStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		} else {
			loadRichPush();
		}
	}

	@Override
	public void onResult(final R1RichPushMessage message) {
		// Results for other ids are ignored, and runOnUiThread moves the reload, which creates
		// views, onto the main thread; a null message or non-zero status closes the screen.
		if (message != null && message.getStatus() == 0) {
			if (richPushId != null && richPushId.equals(message.getTaskId())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadRichPush();
					}
				});
			}
		} else {
			Log.i(R1RichPushActivity.class.getSimpleName(),	"No Connection while getting rich push message");
			finish();
		}
	}

	@Override
	public void onError(R1RichPushMessage message) {
		Log.i(R1RichPushActivity.class.getSimpleName(), "Error while getting rich push message");
		finish();
	}

}
