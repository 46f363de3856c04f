/*
 * A WebView that turns on JavaScript and intercepts link navigation. Links starting with sms,
 * mailto, tel, market or maps go to an external activity when one can handle them. Links starting
 * with r1connect are parsed into commands and never loaded. Every other link loads in the view
 * itself. The commands "open" and "close" are handled here, while a null command or any other
 * named command goes to the rich push manager's unknownCommand. loadR1RichPush posts a message's
 * URL to load later from the view's message queue.
 */
package com.valdedex.emitter.richpush;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * Class handle Rich Push internal browser functionality
 */
public class R1RichPushWebView extends WebView {

    private WebViewClient webWiewClient;

    public R1RichPushWebView(Context context) {
        super(context);
        init(context);
    }

    public R1RichPushWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public R1RichPushWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(final Context context) {
        // In the layout editor preview, return before changing settings or installing the client.
        if (isInEditMode()) {
            return;
        }
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        webWiewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    Context context = view.getContext();
                    // The match is by prefix only. If no activity resolves the intent, the method
                    // falls through to return false, so the WebView tries to load the URL itself.
                    if (url.startsWith("sms") || url.startsWith("mailto") || url.startsWith("tel")
                            || url.startsWith("market") || url.startsWith("maps")) {
                        if (externalOpen(url, context)) {
                            return true;
                        }
                    } else if (url.startsWith("r1connect")) {
                        // r1connect links are always consumed by returning true, even when parsing
                        // yields null.
                        R1Command command = R1Command.parse(url);
                        executeComand(command);
                        return true;
                    }
                }
                return false;
            }
        };
        setWebViewClient(webWiewClient);
    }


    /**
     * Handle specific web\mobile schemes (e.g. dial, mailto)
     * @param url - resource url
     * @param context -  context of current View
     * @return true if system can perform corresponding action for requested url
     */
    private boolean externalOpen(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Handle R1Commands. If corresponded to the pattern
     * @param r1Command - parsed javascript command
     */
    private void executeComand(R1Command r1Command) {
        // A null from R1Command.parse is still forwarded, so the registered command listener
        // receives a null command.
        if(r1Command == null) {
            R1RichPushManager.getR1RichPushManager().unknownCommand(this, r1Command);
            return;
        }
        String commandName = r1Command.getCommandName();
        HashMap<String, String> params = r1Command.getParameters();
        if(commandName == null){
           //not R1Command
        } else if ("open".equals(commandName)) {
            if (params != null) {
                String url = params.get("url");
                if (!TextUtils.isEmpty(url)) {
                    // The boolean result is ignored, so an "open" URL that no activity can handle
                    // does nothing.
                    externalOpen(url, getContext());
                }
            }
        } else if ("close".equals(commandName)){
            // "close" finishes the host only when the view's context is an Activity. In any other
            // context it is a no-op.
            if(getContext() instanceof Activity) {
                ((Activity)getContext()).finish();
            }
        } else {
            R1RichPushManager.getR1RichPushManager().unknownCommand(this, r1Command);
        }
    }

    public void loadR1RichPush(final R1RichPushMessage message) {
        if (message != null && !TextUtils.isEmpty(message.getUrl())) {
            //webview methods should be executed on the UI thread
            post(new Runnable() {
                @Override
                public void run() {
                    // The URL is read again from the message when the runnable runs, not when it
                    // is posted.
                    loadUrl(message.getUrl());
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Build.VERSION_CODES.GINGERBREAD_MR1 is API level 10, so on level 10 and below the super
        // call is skipped and pause does nothing. onResume below uses the same check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            super.onPause();
        }
    }

    @Override
    public void onResume() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            super.onResume();
        }
    }
}
