/*
 * Shows one rich push message, picked by the "rich_push_id" intent extra, in a full-screen
 * R1RichPushWebView. onCreate only stores the id. Loading happens in onResume while no web view
 * exists yet, or in onNewIntent when the activity is relaunched. loadRichPush asks
 * R1RichPushManager for the message and passes the activity as listener; onResult reloads on the
 * UI thread when a matching result arrives, and onPause removes that listener. Start and stop are
 * forwarded to R1Emitter.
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

public class R1RichPushActivity extends Activity implements R1RichPushManager.OnMessageReceivedListener {

    private R1RichPushWebView webView;

    private String richPushId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no id to show, so the activity closes, and the return keeps the
        // next line from dereferencing null.
        if ( extras == null ) {
            Log.i(R1RichPushActivity.class.getSimpleName(), "Wrong parameters for " + R1RichPushActivity.class.getSimpleName());
            finish();
            return;
        }

        // Only the id is stored here; onResume runs next, finds webView still null and does the
        // load.
        this.richPushId = extras.getString("rich_push_id");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the intent lets getIntent below read the new extras rather than those of the
        // launch intent.
        setIntent(intent);
        Bundle extras = getIntent().getExtras();
        if ( extras == null ) {
            Log.i(R1RichPushActivity.class.getSimpleName(), "Wrong parameters for " + R1RichPushActivity.class.getSimpleName());
            finish();
            return;
        }

        this.richPushId = extras.getString("rich_push_id");
        // Loads here because onResume skips loading once a web view exists; loadRichPush builds a
        // new view, and setContentView replaces the old page.
        loadRichPush();
    }

    private void loadRichPush() {
        // A missing extra also lands here, because Bundle.getString returns null for an absent
        // key.
        if ( TextUtils.isEmpty(this.richPushId) ) {
            Log.i(R1RichPushActivity.class.getSimpleName(), "No rich_push_id in extras" );
            finish();
            return;
        }
        // On a null result no view is built, so the activity stays open with nothing shown and
        // relies on onResult or a later resume.
        final R1RichPushMessage richPushMsg = R1RichPushManager.getR1RichPushManager().getR1RichPushMessage(R1RichPushActivity.this, this.richPushId, this);
        if (richPushMsg!=null) {
            webView = new R1RichPushWebView(R1RichPushActivity.this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(webView);
            // Only status 0 loads the page; any other status closes the activity.
            if ( richPushMsg.getStatus() == 0 ) {
                webView.loadR1RichPush( richPushMsg );
            } else {
                Log.i(R1RichPushActivity.class.getSimpleName(), "Error while getting rich push message");
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView!=null) {
            webView.onPause();
        }
        // Matches the id under which loadRichPush passed this activity as listener.
        if ( !TextUtils.isEmpty(this.richPushId) ) {
            R1RichPushManager.getR1RichPushManager().removeListener(this.richPushId, R1RichPushActivity.this);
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
        // A null webView means nothing has been shown yet, so every resume retries the load.
        if (webView != null) {
            webView.onResume();
        } else {
            loadRichPush();
        }
    }

    @Override
    public void onResult(R1RichPushMessage richPushMsg) {
        // A null or non-zero-status result closes the activity before the id is checked.
        if ( richPushMsg == null || richPushMsg.getStatus() != 0 ) {
            Log.i(R1RichPushActivity.class.getSimpleName(), "No Connection while getting rich push message");
            finish();
            return;
        }

        // A result for another id is ignored and the current page stays.
        if ( this.richPushId == null || !this.richPushId.equals(richPushMsg.getId()))
            return;

        // runOnUiThread ensures the web view is created on the main thread whichever thread calls
        // onResult.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadRichPush();
            }
        });
    }

    @Override
    public void onError(R1RichPushMessage richPushMsg) {
        Log.i(R1RichPushActivity.class.getSimpleName(), "Error while getting rich push message");
        finish();
    }

}
