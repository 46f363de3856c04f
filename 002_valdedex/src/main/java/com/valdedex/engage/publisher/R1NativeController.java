/*
 * Builds a native web view inside a FrameLayout and hands that layout to the caller as the ad
 * container. The expected order is: construct, optionally call disableScrolling and setAdListener,
 * then attachWebViewClients, then loadUrl, then add getAdContainer() to a parent. pause, resume
 * and destroy forward lifecycle calls to the web view.
 */
package com.valdedex.engage.publisher;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class R1NativeController {

    private static final String JS_NATIVE_INTERFACE = "R1AndroidNativeInterface";
    private static final String JS_NATIVE_GB_FIX = "_gbjsfix:";

    protected final Activity mContext;

    private R1NativeWebView mNativeWebView;
    protected FrameLayout mDefaultLayout;
    protected final int mPlacementType;
    protected String mPlacementId;
    private NativeAdListener adListener;

    protected interface NativeAdListener {
        void onAdLoaded(View view);
        void onAdFailedToLoad();
        void onAdOpen();
        void onAdClose();
        void onAdClick();
    }

    public R1NativeController(Activity activity, int placementType, String placementId) {
        this.mContext = activity;
        this.mPlacementType = placementType;
        this.mPlacementId = placementId;
        // Below Honeycomb the web view is built on the activity; on later versions it is built on
        // the application context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            mNativeWebView = new R1NativeWebView(activity);
        }else {
            mNativeWebView = new R1NativeWebView(activity.getApplicationContext());
        }

        mDefaultLayout = new FrameLayout(activity);
    }

    public void disableScrolling() {
        if (mNativeWebView != null) {
            mNativeWebView.setHorizontalScrollBarEnabled(false);
            mNativeWebView.setVerticalScrollBarEnabled(false);
            mNativeWebView.initializeOnTouchListener(false);
            mNativeWebView.setScrollContainer(false);
        }
    }

    /**
     * This constructor uses the caller's layout as the container and always builds the web view on
     * the activity.
     */
    public R1NativeController(Activity activity, int placementType, String placementId, FrameLayout layout) {
        this.mContext = activity;
        this.mPlacementType = placementType;
        this.mPlacementId = placementId;
        this.mNativeWebView = new R1NativeWebView(activity);

        this.mDefaultLayout = layout;
    }

    public void attachWebViewClients() {
        // The listener is read at this point, so setAdListener must be called before this method
        // for clicks to reach it.
        mNativeWebView.loadNativeWebViewJSInterface(new R1AndroidNativeInterface(mContext, mPlacementType, mNativeWebView, false, 0,mPlacementId, adListener),
                JS_NATIVE_INTERFACE, JS_NATIVE_GB_FIX);
    }

    public void loadUrl(String url) {
        // Call this at most once per controller, because Android throws when a view that already
        // has a parent is added again.
        mDefaultLayout
                .addView(mNativeWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mDefaultLayout
                .setForegroundGravity(Gravity.CENTER);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            mNativeWebView.initLayout(mContext, mDefaultLayout);
        }
        mNativeWebView.setContentUrl(url);
    }

    public void setAdListener(NativeAdListener listener) {
        this.adListener = listener;
    }

    public FrameLayout getAdContainer() {
        return mDefaultLayout;
    }

    protected R1NativeWebView getWebView() {
        return mNativeWebView;
    }

    /**
     * Only the reference is dropped; the view stays in the container, and pause, resume and
     * destroy then skip it.
     */
    public void removeWebView() {
        mNativeWebView = null;
    }

    public void pause() {
        if (mNativeWebView != null) {
            mNativeWebView.onPause();
        }
    }

    public void resume() {
        if (mNativeWebView != null) {
            mNativeWebView.onResume();
        }
    }

    /**
     * After this, getAdContainer returns null, so the controller can't be reused.
     */
    public void destroy() {
        if (mDefaultLayout != null) {
            mDefaultLayout.removeAllViews();
        }
        if (mNativeWebView != null) {
            mNativeWebView.destroy();
        }
        mDefaultLayout = null;
    }
}
