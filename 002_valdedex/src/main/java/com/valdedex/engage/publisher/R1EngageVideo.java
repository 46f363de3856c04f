package com.valdedex.engage.publisher;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valdedex.engage.mraid.R1MraidActivity;
import com.valdedex.engage.utils.R1Utils;

/**
 * This is a public class used to preload and/or navigate to an interstitial video.
 */
public class R1EngageVideo extends R1EngageAd {

    R1EngageVideo(Context context) {
        mContext = context;
    }

    /**
     * A listener which will notify of various events that take place within the
     * ad unit.
     */
    public interface R1EngageVideoListener extends R1EngageAdListener {

        /**
         * Notifies the listener that the video was closed
         */
        void onR1EngageVideoClosed();

        /**
         * Notifies the listener that the video has been loaded.
         */
        void onR1EngageVideoLoaded();

        /**
         * Notifies the listener that the video had been clicked.
         */
        void onR1EngageVideoClicked();

        /**
         * Called if it failed to load for any reason.
         */
        void onR1EngageVideoFailedToLoad();
    }

    /**
     * A listener which will notify of video preloading events.
     */
    public interface R1EngagePreLoadVideoListener extends R1EngageAdListener {

        /**
         * Notifies the listener that the video has been preloaded
         */
        void onR1EngageVideoPreloaded();

        /**
         * Notifies the listener that the video failed to preload for any reason.
         */
        void onR1EngageVideoFailedToPreLoad();
    }

    @Override
    protected void setR1EngagePlacementId(String placementId) {
        this.mPlacementId = placementId;
    }


    @Override
    protected void setR1AdClickUrl(String clickUrl) {
        this.mClickUrl = clickUrl;
    }

    @Override
    public void loadNativeAd() {
        final String url = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.PLAY_VIDEO_PAGE;

        final Intent i = new Intent(mContext, R1Publisher.class);
        i.putExtra(R1_ENGAGE_AD_TYPE, 3);
        i.putExtra(R1_ENGAGE_LOAD_URL, R1Utils.formatUrl(url));
        i.putExtra(R1_ENGAGE_CLICK_URL, R1Utils.formatUrl(mClickUrl));
        i.putExtra(R1_ENGAGE_PLACEMENT_ID, mPlacementId);

        mContext.startActivity(i);
    }

    @Override
    protected void loadMraidAd(String url) {
        Intent i;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            i = new Intent(mContext, R1Publisher.class);
        } else {
            i = new Intent(mContext, R1MraidActivity.class);
        }

        i.putExtra(R1_ENGAGE_AD_TYPE, 3);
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
