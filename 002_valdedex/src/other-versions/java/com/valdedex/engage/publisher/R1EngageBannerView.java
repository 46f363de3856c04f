/*
 * A FrameLayout that shows a banner web view sized in dp and converted to pixels with the screen
 * density. setType or setSize fixes the dimensions, setUrl sets the page, and loadAd creates the
 * web view once and loads the page after a 200 ms delay. Sizes should be set before the first
 * loadAd, because the web view's layout is fixed when it is created.
 */
package com.valdedex.engage.publisher;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class R1EngageBannerView extends FrameLayout {

    public static final int CUSTOM_SIZE = 7;

    private String url;
    private int type;
    private int width;
    private int height;
    private final float density;
    private R1WebView webView;

    public R1EngageBannerView(Context context) {
        super(context);
        // Converts dp to pixels; for example, 320 dp at density 2.0 gives 640 px.
        density = context.getResources().getDisplayMetrics().density;
        setPadding(0, 0, 0, 0);
        // These starting params are 320x50 with no density scaling; setType or setSize replaces
        // them.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(320, 50);
        setLayoutParams(params);
    }

    public void setUrl(String address) {
        url = address;
    }

    public void setType(int type) {
        this.type = type;
        Context context = this.getContext();
        // With a null context the type is still stored, but no size is applied.
        if (context == null) {
            return;
        }
        switch (type) {
            case R1EngageBannerSize.BANNER_300_50:
                setLayoutSize(300, 50);
                break;
            case R1EngageBannerSize.BANNER_320_50:
                setLayoutSize(320, 50);
                break;
            case R1EngageBannerSize.BANNER_300_250:
                setLayoutSize(300, 250);
                break;
            case R1EngageBannerSize.BANNER_480_50:
                setLayoutSize(480, 50);
                break;
            case R1EngageBannerSize.BANNER_728_90:
                setLayoutSize(728, 90);
                break;
            case R1EngageBannerSize.BANNER_1024_90:
                setLayoutSize(1024, 90);
                break;
            // Unknown codes, including CUSTOM_SIZE, fall back to 320x50.
            default:
                setLayoutSize(320, 50);
                break;
        }
    }

    public void setSize(int width, int height) {
        type = CUSTOM_SIZE;
        setLayoutSize(width, height);
    }

    private void setLayoutSize(int width, int height) {
        Context context = this.getContext();
        if (context == null) {
            return;
        }

        this.width = width;
        this.height = height;
        // The int cast truncates: 300x250 dp at density 1.5 gives 450x375 px, and 50 dp at 1.33
        // gives 66 px.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams((int) (this.width * density), (int) (height * density));
        this.setLayoutParams(params);
    }

    public int getType() {
        return type;
    }

    protected void loadAd(final String trackId) {
        // The web view, its type and its size are fixed at the first call; later calls only reload
        // the URL.
        if (webView == null) {
            webView = new R1WebView(getContext());
            webView.fixWebViewJSInterface(new R1AndroidNativeInterface(0, webView, true, type, trackId), "R1AndroidNativeInterface", "_gbjsfix:");
            
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * density), (int) (height * density));
            params.gravity = Gravity.CENTER;
            this.addView(webView.getLayout(), params);
        }
        // The URL is read when the runnable runs 200 ms later, so a setUrl made before then still
        // takes effect.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        }, 200);

    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }
}
