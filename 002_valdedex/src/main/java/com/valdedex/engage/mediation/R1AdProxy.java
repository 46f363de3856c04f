package com.valdedex.engage.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1EngageAdListener;
import com.valdedex.engage.publisher.R1EngageBanner;
import com.valdedex.engage.publisher.R1EngageInterstitial;
import com.valdedex.engage.publisher.R1EngageOfferwall;
import com.valdedex.engage.publisher.R1EngageVideo;
import com.valdedex.engage.publisher.R1ProfileInfo;
import com.valdedex.engage.unity.R1ConnectEngageAndroid;
import com.valdedex.engage.utils.R1EngageLogEvent;
import com.valdedex.engage.utils.R1EngageLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class R1AdProxy implements R1MediationCallback {
    public static String EVENT_MEDIATE = "mediate";

    public static String EVENT_RESET = "reset";
    private static R1AdProxy sInstance = null;
    //Set the context object
    private Context mContext;
    private int mBannerSize;
    //Index to track the mediation adapters
    private int bannerMediationIndex = 0;
    private int interstitialMediationIndex = 0;
    private int offerwallMediationIndex = 0;
    private int videoMediationIndex = 0;
    private ArrayList<String> offerwallAdOrder;
    private ArrayList<String> interstitialAdOrder;
    private ArrayList<String> bannerAdOrder;
    private ArrayList<String> videoAdOrder;
    private Bundle bannerAdUnitIds;
    private Bundle interstitialAdUnitIds;
    private Bundle videoAdUnitIds;
    private Bundle offerwallAdUnitIds;
    private String sessionId;
    //Map with key as network name and R1MediationBaseAdapter as object
    private HashMap<String, R1MediationBaseAdapter> adAdapterMap;
    private boolean isVideoPreloadCalled;
    private static String TAG = "Mediation AdProxy";

    private R1AdProxy() {
        offerwallAdOrder = new ArrayList<String>();
        interstitialAdOrder = new ArrayList<String>();
        bannerAdOrder = new ArrayList<String>();
        videoAdOrder = new ArrayList<String>();
    }

    public static R1AdProxy getInstance() {
        if (sInstance == null) {
            sInstance = new R1AdProxy();
        }
        return sInstance;
    }

    public ArrayList<String> getOfferwallAdOrder() {
        return offerwallAdOrder;
    }

    public ArrayList<String> getInterstitialAdOrder() {
        return interstitialAdOrder;
    }

    public ArrayList<String> getVideoAdOrder() {
        return videoAdOrder;
    }

    public ArrayList<String> getBannerAdOrder() {
        return bannerAdOrder;
    }

    protected void initAdProxy(Context context) {
        mContext = context;
    }

    protected void setAdaptersMap(HashMap<String, R1MediationBaseAdapter> adaptersMap) {
        adAdapterMap = adaptersMap;
    }

    private void notifyServerForImpression(final boolean isImpression, final String adNetworkName, final int productType, final String adId) {

        //Submit to thread
        R1AdServer.getInstance(mContext).getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    StringBuilder url = new StringBuilder(R1AdServer.getInstance(mContext).getCustomEnvironmentUrl());
                    url.append(R1Defines.VERSION_V4);
                    url.append(R1Defines.NOTIFY_IMPRESSION);
                    url.append("/").append(getAdNetworkString(productType));

                    R1AdServer.getInstance(mContext).getLogEventListener().onLogEventReceived(new R1EngageLogEvent(" Impression Fired", "Impression call fired", url.toString()));

                    JSONObject postObject = R1ProfileInfo.getInstance().createProfile();
                    postObject.put("ad_network_id", adNetworkName);
                    postObject.put("impression", isImpression);
                    postObject.put("mediation_session", getSessionId());
                    if(adId != null) postObject.put("adId", adId);

                    JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                            url.toString(), postObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            R1EngageLogger.error(TAG, "error" + error.getLocalizedMessage());
                        }
                    });
                    R1AdServer.getInstance(mContext).getQueue().add(req);
                } catch (JSONException e) {
                    R1EngageLogger.error(TAG, e.getLocalizedMessage());
                }

            }
        });


    }

    void loadBanner(ViewGroup parent, int size, String event, Bundle bannerAdUnitIds, final R1EngageBanner.R1EngageBannerListener listener, Activity currentActivity) {
        this.mBannerSize = size;
        this.bannerAdUnitIds = bannerAdUnitIds;

        if (event.equals(EVENT_RESET)) {
            generateSessionId();
            bannerMediationIndex = 0; // Reset banner index to 0

            //Load the first ad network
            adAdapterMap.get(bannerAdOrder.get(bannerMediationIndex))
                    .loadBannerAd(parent, size, this, bannerAdUnitIds.getString(bannerAdOrder.get(bannerMediationIndex))
                            , listener, currentActivity);
        } else {

            bannerMediationIndex += 1;

            if (bannerMediationIndex <= bannerAdOrder.size() - 1) {
                if (adAdapterMap.get(bannerAdOrder.get(bannerMediationIndex)) != null) {
                    adAdapterMap.get(bannerAdOrder.get(bannerMediationIndex))
                            .loadBannerAd(parent, size, this, bannerAdUnitIds.getString(bannerAdOrder.get(bannerMediationIndex))
                                    , listener, currentActivity);
                } else if (listener != null) {
                    listener.onR1EngageBannerFailedToLoad();
                }
            } else if (listener != null) { // Notify that all the adapters are finished
                listener.onR1EngageBannerFailedToLoad();
            }
        }
    }

    void loadInterstitial(String event, Bundle interstitialAdUnitIds, final R1EngageInterstitial.R1EngageInterstitialListener listener) {

        this.interstitialAdUnitIds = interstitialAdUnitIds;

        if (event.equals(EVENT_RESET)) {
            interstitialMediationIndex = 0;// Reset interstitial index to 0
            //Load the first ad network
            generateSessionId();

            adAdapterMap.get(interstitialAdOrder.get(interstitialMediationIndex)
            ).loadInterstitialAd(this, interstitialAdUnitIds.getString(interstitialAdOrder.get(interstitialMediationIndex)), listener);

        } else {
            interstitialMediationIndex += 1;

            if (interstitialMediationIndex <= interstitialAdOrder.size() - 1) {
                if (adAdapterMap.get(interstitialAdOrder.get(interstitialMediationIndex)) != null) {

                    adAdapterMap.get(interstitialAdOrder.get(interstitialMediationIndex)
                    ).loadInterstitialAd(this, interstitialAdUnitIds.getString(interstitialAdOrder.get(interstitialMediationIndex)), listener);

                } else {
                    listener.onR1EngageInterstitialFailedToLoad();
                }
            } else {// Notify that all the adapters are finished
                listener.onR1EngageInterstitialFailedToLoad();
            }
        }
    }

    void loadOfferWall(String event, Bundle offerWallIds, final R1EngageOfferwall.R1EngageOfferwallListener listener) {

        this.offerwallAdUnitIds = offerWallIds;

        if (event.equals(EVENT_RESET)) {
            offerwallMediationIndex = 0;// Reset Offerwall index to 0

            generateSessionId();
            //Load the first ad network
            adAdapterMap.get(offerwallAdOrder.get(offerwallMediationIndex)
            ).loadOfferwall(this, offerWallIds.getString(offerwallAdOrder.get(offerwallMediationIndex)), listener);

        } else {

            offerwallMediationIndex += 1;

            if (offerwallMediationIndex <= offerwallAdOrder.size() - 1) {

                adAdapterMap.get(offerwallAdOrder.get(offerwallMediationIndex)
                ).loadOfferwall(this, offerWallIds.getString(offerwallAdOrder.get(offerwallMediationIndex)), listener);
            } else {// Notify that all the adapters are finished

                listener.onR1EngageOfferwallFailedToLoad();
            }
        }
    }

    void loadVideo(String event, Bundle videoAdUnitIds, final boolean isPreLoadCalled, final R1EngageAdListener listener) {

        this.videoAdUnitIds = videoAdUnitIds;
        this.isVideoPreloadCalled = isPreLoadCalled;

        if (event.equals(EVENT_RESET)) {

            videoMediationIndex = 0;// Reset video index to 0

            generateSessionId();
            //Load the first ad network
            adAdapterMap.get(videoAdOrder.get(videoMediationIndex)
            ).loadVideo(this, videoAdUnitIds.getString(videoAdOrder.get(videoMediationIndex)), isVideoPreloadCalled, listener);

        } else {
            videoMediationIndex += 1;

            if (videoMediationIndex <= videoAdOrder.size() - 1) {
                adAdapterMap.get(videoAdOrder.get(videoMediationIndex)
                ).loadVideo(this, videoAdUnitIds.getString(videoAdOrder.get(videoMediationIndex)), isPreLoadCalled, listener);
            } else {// Notify that all the adapters are finished
                if (listener instanceof R1EngageVideo.R1EngageVideoListener) {
                    ((R1EngageVideo.R1EngageVideoListener) listener).onR1EngageVideoFailedToLoad();
                } else {
                    ((R1EngageVideo.R1EngagePreLoadVideoListener) listener).onR1EngageVideoFailedToPreLoad();
                }
            }
        }
    }

    private String generateSessionId() {
        sessionId = UUID.randomUUID().toString();
        return sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    private void resetSessionId() {
        sessionId = null;
    }

    private String getAdNetworkString(int adType) {

        switch (adType) {
            case AD_TYPE_BANNER:
                return AD_STR_BANNER;

            case AD_TYPE_INTERSTITIAL:
                return AD_STR_INTERSTITIAL;

            case AD_TYPE_OFFERWALL:
                return AD_STR_OFFERWALL;

            case AD_TYPE_VIDEO:
                return AD_STR_VIDEO;

            default:
                return "";
        }
    }

    protected void mediateAdNetwork(int adType, final R1EngageAdListener listener) {
        switch (adType) {
            case AD_TYPE_INTERSTITIAL:
                loadInterstitial(EVENT_MEDIATE, interstitialAdUnitIds, (R1EngageInterstitial.R1EngageInterstitialListener) listener);
                break;
            case AD_TYPE_OFFERWALL:
                loadOfferWall(EVENT_MEDIATE, offerwallAdUnitIds, (R1EngageOfferwall.R1EngageOfferwallListener) listener);
                break;
            case AD_TYPE_VIDEO:
                loadVideo(EVENT_MEDIATE, videoAdUnitIds, isVideoPreloadCalled, listener);
                break;
        }
    }

    protected void mediateAdNetwork(ViewGroup bannerFrame, R1EngageBanner.R1EngageBannerListener listener, Activity currentActivity) {
        loadBanner(bannerFrame, mBannerSize, EVENT_MEDIATE, bannerAdUnitIds, listener, currentActivity);
    }

    @Override
    public void notifyAdProxy(final int adType, final String adCallback, final Bundle params, final R1EngageAdListener listener) {

        R1EngageLogger.debug(TAG, "Notify Ad proxy to mediate " + adType + "Ad call back " + adCallback);

        String adNetworkName = null;

        if(params != null && params.containsKey("Ad Network Name")) {
            adNetworkName = params.getString("Ad Network Name");
        }
        final String adId = params != null ? params.getString("adId") : null;
        if (adType == AD_TYPE_VIDEO && adCallback.equals("adPreLoaded")) {
            R1AdServer.getInstance(mContext).notifyVideoPreloaded(true);
        }
        if (adType == AD_TYPE_VIDEO && adCallback.equals("adPreLoadFail")) {
            R1AdServer.getInstance(mContext).notifyVideoPreloaded(false);
        }


        if (adCallback.equals("adError") ||
                adCallback.equals("adNoOffers") ||
                adCallback.equals("adNotSupported")) {

            mediateAdNetwork(adType, listener);
            notifyServerForImpression(false, adNetworkName, adType, adId);

        } else if (adCallback.equals("adLoaded")) {

            notifyServerForImpression(true, adNetworkName, adType, adId);
            R1ConnectEngageAndroid.refreshUI();

        }

    }

    @Override
    public void notifyBannerProxy(final String adEvent, final Bundle params, final ViewGroup bannerFrame, R1EngageBanner.R1EngageBannerListener listener, Activity currentActivity) {
        String adNetworkName = null;

        if(params != null && params.containsKey("Ad Network Name")) {
            adNetworkName = params.getString("Ad Network Name");
        }
        final String adId = params != null ? params.getString("adId") : null;

        if (adEvent.equals("adError") ||
                adEvent.equals("adNoOffers") ||
                adEvent.equals("adNotSupported")) {

            mediateAdNetwork(bannerFrame, listener, currentActivity);
            notifyServerForImpression(false, adNetworkName, AD_TYPE_BANNER, adId);

        } else if (adEvent.equals("adClosed")) {
            if (listener != null)
                listener.onR1EngageBannerClosed();
        } else if (adEvent.equals("adLoaded")) {
            if (listener != null) {
                listener.onR1EngageBannerLoaded();
            }
            notifyServerForImpression(true, adNetworkName, AD_TYPE_BANNER, adId);
            R1ConnectEngageAndroid.refreshUI();
        }
    }


    protected void cleanUp() {
        R1EngageLogger.info(TAG, "Clean Up called");
        if (adAdapterMap != null && adAdapterMap.size() > 0) {
            for (String adapterType : adAdapterMap.keySet()) {
                adAdapterMap.get(adapterType).cleanUp();
            }
        }
    }

}
