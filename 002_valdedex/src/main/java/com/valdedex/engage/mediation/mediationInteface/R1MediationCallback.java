package com.valdedex.engage.mediation.mediationInteface;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.valdedex.engage.publisher.R1EngageAdListener;
import com.valdedex.engage.publisher.R1EngageBanner;

/**
 * The Interface R1MediationCallback. This is a callback interface provided to the Adapter to notify the
 * suit if appropriate on different actions/events. Following callback functions are required to be called
 * (required arguments needs to be sent)
 * on the specified action/event.
 *
 *   1. {@code notifyAdProxy("adLoaded")} - On ad fetch success.
 *   2. {@code notifyAdProxy("adError")} - On ad play failure.
 *   3. {@code notifyAdProxy("adRewarded")} - On playback successful and the reward is to be granted.
 *      reward should be sent in the extras.
 *   4. {@code notifyAdProxy("adClosed")} - On ad closed.
 *   5. {@code notifyAdProxy("adNotSupported")} - In case an ad format is either not supported by the
 *      ad network or the dynamic loading of the ad format is not supported.
 *   6. {@code notifyBannerProxy()}- To notify at different events for a banner ad.
 *   7. {@code notifyAdProxy("adPreLoaded")}. Used for interstitial and video. Notify as a callback
 *      function that the interstitial ad prefetch is complete.
 *   8. {@code notifyAdProxy("adPreLoadFail")}. Used for interstitial. Notify as a callback
 *      function when the interstitial ad prefetch is not successful.
 *   9. {@code notifyAdProxy("adNoOffers")}. Used for offerwall. Notify if there are no offers.
 */
public interface R1MediationCallback {
    /** Callbacks identifiers */
    String AD_LOADED = "adLoaded";
    String AD_PRELOADED = "adPreLoaded";
    String AD_PRELOAD_FAIL = "adPreLoadFail";
    String AD_NOT_SUPPORTED="adNotSupported";
    String AD_ERROR="adError";
    String AD_CLOSED="adClosed";
    String AD_NO_OFFERS="adNoOffers";
    String AD_REWARDED="adRewarded";

    /** The ad type identifiers  */
    int AD_TYPE_BANNER = 0;
    int AD_TYPE_INTERSTITIAL = 1;
    int AD_TYPE_OFFERWALL = 2;
    int AD_TYPE_VIDEO = 3;

    String AD_STR_BANNER = "banner";
    String AD_STR_INTERSTITIAL = "interstitial";
    String AD_STR_OFFERWALL = "offerwall";
    String AD_STR_VIDEO = "video";
    /**
     * Notify ad proxy.
     *
     * @param adType the ad type
     * @param adEvent the ad event
     * @param extras the extras
     * @param adListener the ad listener
     */
    public void notifyAdProxy(final int adType, final String adEvent,  Bundle extras, R1EngageAdListener adListener);

    /**
     * Notify banner proxy.
     *
     * @param adEvent the banner ad event
     * @param extras the extras
     * @param container the banner container
     * @param bannerListener the banner listener
     * @param activity the activity
     */
    public void notifyBannerProxy(final String adEvent, Bundle extras,
                                  final ViewGroup container, R1EngageBanner.R1EngageBannerListener bannerListener, Activity activity);
}
