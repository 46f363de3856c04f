package com.valdedex.emitter.push;

import android.webkit.WebView;

import com.valdedex.emitter.richpush.R1Command;

/**
 * Receives the r1connect commands of a rich push page that the web view does not handle itself.
 */
public interface R1CommandListener {
    public void onCommand(WebView webView, R1Command r1Command);
}
