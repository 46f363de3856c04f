package com.valdedex.engage.publisher;

import android.content.Context;
import android.content.Intent;

import com.valdedex.engage.mraid.R1MraidActivity;
import com.valdedex.engage.utils.R1Utils;

/**
 * This is a public class which you can use to present an offerwall to
 * the user.
 */
public class R1EngageOfferwall extends R1EngageAd {

    /**
     * A listener which will notify of various events that take place within the
     * ad unit.
     */
    public interface R1EngageOfferwallListener extends R1EngageAdListener {

        /**
         * Notifies the listener that the offerwall was closed
         */
        void onR1EngageOfferwallClosed();

        /**
         * Notifies the listener that the offerwall has been loaded.
         */
        void onR1EngageOfferwallLoaded();

        /**
         * Notifies the listener that the offerwall had been clicked
         * within the Ad.
         */
        void onR1EngageOfferwallClicked();

        /**
         * Called when it failed to load for any reason
         */
        void onR1EngageOfferwallFailedToLoad();
    }

    R1EngageOfferwall(Context context) {
        super();
        mContext = context;
    }

    @Override
    protected void loadMraidAd(String url) {
        Intent i = new Intent(mContext, R1MraidActivity.class);
        i.putExtra(R1_ENGAGE_AD_TYPE, 2);
        i.putExtra(R1_ENGAGE_LOAD_URL, url);
        i.putExtra(R1_ENGAGE_CLICK_URL, R1Utils.formatUrl(mClickUrl));
        i.putExtra(R1_ENGAGE_PLACEMENT_ID, mPlacementId);

        mContext.startActivity(i);
    }

    @Override
    protected void loadNativeAd() {
        final String url = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.OFFERWALL_PAGE;

        final Intent i = new Intent(mContext, R1Publisher.class);
        i.putExtra(R1_ENGAGE_AD_TYPE, 2);
        i.putExtra(R1_ENGAGE_LOAD_URL, url);
        i.putExtra(R1_ENGAGE_CLICK_URL, R1Utils.formatUrl(mClickUrl));
        i.putExtra(R1_ENGAGE_PLACEMENT_ID, mPlacementId);

        mContext.startActivity(i);
    }


    @Override
    public void loadAdListener(R1EngageAdListener listener) {
        receiver = new R1InternalEventBroadcastReceiver(listener);
        receiver.register(mContext);
    }

    @Override
    protected void setR1EngagePlacementId(String placementId) {
        this.mPlacementId = placementId;
    }

    @Override
    protected void setR1AdClickUrl(String clickUrl) {
        this.mClickUrl = clickUrl;
    }
}
