package com.valdedex.engage.publisher;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdedex.engage.mraid.R1MraidController;
import com.valdedex.engage.utils.R1EngageLogger;
import com.valdedex.engage.utils.R1Utils;

/**
 * <p/>
 * This public class is used to control and show a banner ads within an app. It must be instantiated with the
 * context of the containing view, the parent view for the ad to be added to, the width of the ad, and the height of the ad.
 * You may add an implementation of {@link R1EngageBanner.R1EngageBannerListener} to be notified
 * of various view changes such as the clicking of the ad or the closing of an ad view.
 */
public class R1EngageBanner extends R1EngageAd {

    private R1EngageBannerListener mListener;

    private R1NativeController controller;
    private ViewGroup mParent;

    public static final int BANNER_300_50 = 0;
    public static final int BANNER_320_50 = 1;
    public static final int BANNER_300_250 = 2;
    public static final int BANNER_480_50 = 3;
    public static final int BANNER_728_90 = 4;
    public static final int BANNER_1024_90 = 5;
    public static final int CUSTOM_SIZE = 7;

    private Integer mWidth;
    private Integer mHeight;


    private String adClickUrl;
    private Bundle adNetworkBundle;

    @Override
    protected void setR1EngagePlacementId(String placementId) {
        this.mPlacementId = placementId;
    }



    @Override
    protected void setR1AdClickUrl(String clickUrl) {
        this.mClickUrl = clickUrl;
    }

    @Override
    public void loadAdListener(R1EngageAdListener listener) {
        mListener = (R1EngageBannerListener) listener;
    }

    public interface R1EngageBannerListener extends R1EngageAdListener {
        /**
         * Notifies the listener that banner was closed
         */
        void onR1EngageBannerClosed();

        /**
         * Notifies the listener that a banner has been loaded.
         */
        void onR1EngageBannerLoaded();

        /**
         * Notifies the listener that the banner was clicked.
         */
        void onR1EngageBannerClicked();

        /**
         * Notifies the listener that it failed to load for any
         * reason.
         */
        void onR1EngageBannerFailedToLoad();


    }

    /**
     * This implementation will allow you to load an ad as well as set a listener
     * using {@link #setAdListener(R1EngageBanner.R1EngageBannerListener)} for the
     * ad.
     *
     * @param context the context for the view within the app
     * @param parent  the ViewGroup to which the banner should be added (e.g. a FrameLayout)
     * @param width   the width of the ad which will be displayed
     * @param height  the height of the ad which will be displayed
     */
    public R1EngageBanner(Activity context, ViewGroup parent, int width, int height) {
        mContext = context;
        mParent = parent;
        mWidth = width;
        mHeight = height;
        adNetworkBundle = new Bundle();
        adNetworkBundle.putString("Ad Network Name", "engage");
    }





    public int getParentId() {
        if (mParent != null) {
            return mParent.getId();
        }
        return -1;
    }

    /**
     * Set the banner listener for its event callbacks. For more information on
     * what is available here, see {@link R1EngageBanner.R1EngageBannerListener}.
     *
     * @param listener the listener to notify
     */
    public void setAdListener(R1EngageBannerListener listener) {
        mListener = listener;
    }

    @Override
    protected void loadNativeAd() {
        final String url = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.BANNER;

        controller = new R1NativeController(((Activity) mContext), 0, mPlacementId);
        controller.disableScrolling();

        controller.setAdListener(new R1NativeController.NativeAdListener() {
            @Override
            public void onAdLoaded(View view) {

            }

            @Override
            public void onAdFailedToLoad() {

            }

            @Override
            public void onAdOpen() {
            }

            @Override
            public void onAdClose() {

            }

            @Override
            public void onAdClick() {
                if (mListener != null) {
                    mListener.onR1EngageBannerClicked();
                }
            }
        });
        controller.attachWebViewClients();
        controller.loadUrl(url);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(R1Utils.asIntPixels(mWidth, mContext), R1Utils.asIntPixels(mHeight, mContext));
        params.gravity = Gravity.CENTER;
        mParent.addView(controller.getAdContainer(), params);
    }

    @Override
    protected void loadMraidAd(String url) {

        controller = new R1MraidController((Activity) mContext, 0, mPlacementId);
        controller.attachWebViewClients();
        controller.loadUrl(url);
        ((R1MraidController) controller).setAdClickUrl(mClickUrl);

        ((R1MraidController)controller).setAdListener(new R1MraidController.MraidListener() {
            @Override
            public void onAdExpand() {
                R1TransactionManager.getInstance().enterToAdContent(mContext.getApplicationContext());
            }

            @Override
            public void onAdCollapsed() {

            }

            @Override
            public void onAdResize(ViewGroup resizeLayout) {

            }

            @Override
            public void onAdLoaded(View view) {

            }

            @Override
            public void onAdFailedToLoad() {

            }

            @Override
            public void onAdClick() {
                if (mListener != null) {
                    mListener.onR1EngageBannerClicked();
                }
                R1TransactionManager.getInstance().setAdInstanceListener(mListener);
            }

            @Override
            public void onAdOpen() {

            }

            @Override
            public void onAdClose() {
                if (mListener != null) {
                    mListener.onR1EngageBannerClosed();
                }
            }
        });

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(R1Utils.asIntPixels(mWidth, mContext), R1Utils.asIntPixels(mHeight, mContext));
        params.gravity = Gravity.CENTER;
        mParent.addView(controller.getAdContainer(), params);
    }

    public void clearAllViews() {
        R1EngageLogger.info("Clear", "Clear all views");
        mContext = null;
        if (mParent != null) {
            mParent.removeAllViews();
        }
        mParent = null;
        mWidth = null;
        mHeight = null;
    }

    public void cleanup() {
        R1TransactionManager.getInstance().resetEnterCount();
        if (controller != null) {
            controller.destroy();
        }
    }

}
