package com.valdedex.engage.publisher;

import android.content.Context;
import android.content.Intent;

import com.valdedex.engage.mraid.R1MraidActivity;
import com.valdedex.engage.utils.R1Utils;

/**
 * This is a public class used to control and show a full screen ad within the app.
 */
public class R1EngageInterstitial extends R1EngageAd {

    R1EngageInterstitial(Context context) {
        super();
        mContext = context;
    }

    @Override
    protected void setR1EngagePlacementId(String placementId) {
        this.mPlacementId = placementId;
    }

    @Override
    protected void setR1AdClickUrl(String clickUrl) {
        this.mClickUrl = clickUrl;
    }

    /**
     * A listener which will notify of various events that take place within the
     * ad unit.
     */
    public interface R1EngageInterstitialListener extends R1EngageAdListener {
        /**
         * Notifies the listener that the interstitial ad was closed
         */
        void onR1EngageInterstitialClosed();

        /**
         * Notifies the listener that the interstitial ad has been loaded.
         */
        void onR1EngageInterstitialLoaded();

        /**
         * Notifies the listener that the interstitial ad had been clicked.
         */
        void onR1EngageInterstitialClicked();

        /**
         * Notifies the listener if it a failed to load for any reason.
         */
        void onR1EngageInterstitialFailedToLoad();
    }


    @Override
    public void loadNativeAd() {
        final String url = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.INTERSTITIAL_PAGE;

        final Intent i = new Intent(mContext, R1Publisher.class);
        i.putExtra(R1_ENGAGE_AD_TYPE, 1);
        i.putExtra(R1_ENGAGE_LOAD_URL, R1Utils.formatUrl(url));
        i.putExtra(R1_ENGAGE_CLICK_URL, R1Utils.formatUrl(mClickUrl));
        i.putExtra(R1_ENGAGE_PLACEMENT_ID, mPlacementId);

            mContext.startActivity(i);
    }

    @Override
    public void loadMraidAd(String url) {
        final Intent i = new Intent(mContext, R1MraidActivity.class);
        i.putExtra(R1_ENGAGE_AD_TYPE, 1);
        i.putExtra(R1_ENGAGE_LOAD_URL, R1Utils.formatUrl(url));
        i.putExtra(R1_ENGAGE_CLICK_URL, R1Utils.formatUrl(mClickUrl));
        i.putExtra(R1_ENGAGE_PLACEMENT_ID, mPlacementId);

        mContext.startActivity(i);
    }

    @Override
    public void loadAdListener(R1EngageAdListener listener) {
        receiver = new R1InternalEventBroadcastReceiver(listener);
        receiver.register(mContext);
    }

}
