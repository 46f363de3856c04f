package com.valdedex.engage.mediation.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.publisher.R1EngageAdListener;
import com.valdedex.engage.publisher.R1EngageBanner;
import com.valdedex.engage.publisher.R1EngageInterstitial;
import com.valdedex.engage.publisher.R1EngageOfferwall;

/**
 * <h1>R1MediationBaseAdapter</h1>
 * R1MediationBaseAdapter is a base class so a concrete adapter needs to inherit from
 * R1MediationBaseAdapter.
 * <p>
 * This class defines a set of functions that the adapter
 * needs to override to support an ad network as a ROI Mediation provider.
 */
public abstract class R1MediationBaseAdapter{

    /** The Constant AD_NETWORK_NAME. */
    public static final String AD_NETWORK_NAME="Ad Network Name";

    /**
     * Initialize the ads SDK of the ad network.
     *
     * @param activity the activity
     */
    public abstract void initAdapter(Activity activity);

    /**
     * Load video ad using appId and adlistener.
     *
     * @param r1Callback the callback given to the suit for exchanging load events
     * @param appId the app id
     * @param mediation  true if only mediation, false if only R1 engage if mediation, R1 will be called back in fetchfailed
     * @param r1AdListener the ad listener
     */
    public abstract void loadVideo(R1MediationCallback r1Callback, String appId,
                                   boolean mediation,
                                   R1EngageAdListener r1AdListener);

    /**
     * Load interstitial ad.
     *
     * @param r1Callback the callback given to the suit for exchanging load events
     * @param appId the app id
     * @param adListener the interstitial listener
     */
    public abstract void loadInterstitialAd(R1MediationCallback r1Callback, String appId,
                                            R1EngageInterstitial.R1EngageInterstitialListener adListener);

    /**
     * Load banner ad.
     *
     * @param container the container to hold the banner ad
     * @param adType     R1Engage ad type
     * @param r1Callback the callback given to the suit for exchanging load events
     * @param appId the app id
     * @param bannerListener the banner listener
     * @param activity the activity
     */
    public abstract void loadBannerAd(ViewGroup container, int adType,
                                      R1MediationCallback r1Callback,
                                      String appId,
                                      R1EngageBanner.R1EngageBannerListener bannerListener,
                                      Activity activity);

    /**
     * Load offer wall.
     *
     * @param r1Callback the callback given to the suit for exchanging load events
     * @param appId the app id
     * @param offerwallListener the offerwall listener
     */
    public abstract void loadOfferwall(R1MediationCallback r1Callback, String appId,
                                      R1EngageOfferwall.R1EngageOfferwallListener offerwallListener);

    /**
     * Release the resources held by this adapter.
     */
    public abstract void cleanUp();

}
