package com.valdedex.engage.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.mediation.mediationInteface.R1MediationRulesFetch;
import com.valdedex.engage.publisher.R1CheckAdCompletion;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1EngageAdapter;
import com.valdedex.engage.publisher.R1EngageBanner;
import com.valdedex.engage.publisher.R1EngageInterstitial;
import com.valdedex.engage.publisher.R1EngageOfferwall;
import com.valdedex.engage.publisher.R1EngageVideo;
import com.valdedex.engage.publisher.R1ProfileInfo;
import com.valdedex.engage.publisher.R1TransactionManager;
import com.valdedex.engage.utils.R1EngageLogEvent;
import com.valdedex.engage.utils.R1EngageLogger;
import com.valdedex.utils.R1PrefStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entry of the ads: shows banners, interstitials, offerwalls and videos through the mediation
 * (R1AdProxy) in the order of networks the mediation rules give, "engage" alone until rules are fetched.
 */
public class R1AdServer {

    private static final String TAG = "R1AdServer";
    private static final String ENGAGE = "engage";
    private static R1AdServer sInstance;

    private Activity mActivity;
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final RequestQueue mQueue;
    private final R1EngageLogger mLogEventListener = new R1EngageLogger();
    private final HashMap<String, R1MediationBaseAdapter> adaptersMap = new HashMap<String, R1MediationBaseAdapter>();
    private boolean devMode;
    private R1EngageVideo.R1EngagePreLoadVideoListener videoPreloadListener;

    private R1AdServer(Context context) {
        Context appContext = context.getApplicationContext();
        mQueue = Volley.newRequestQueue(appContext);
        R1PrefStorage.getInstance().setContext(appContext);
        R1ProfileInfo.getInstance().initProfile(appContext);
        adaptersMap.put(ENGAGE, new R1EngageAdapter());
        R1AdProxy.getInstance().setAdaptersMap(adaptersMap);
        R1AdProxy.getInstance().getBannerAdOrder().add(ENGAGE);
        R1AdProxy.getInstance().getInterstitialAdOrder().add(ENGAGE);
        R1AdProxy.getInstance().getOfferwallAdOrder().add(ENGAGE);
        R1AdProxy.getInstance().getVideoAdOrder().add(ENGAGE);
    }

    /**
     * The ads show in the last activity given here.
     */
    public static synchronized R1AdServer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new R1AdServer(context);
        }
        if (context instanceof Activity && context != sInstance.mActivity) {
            sInstance.mActivity = (Activity) context;
            R1AdProxy.getInstance().initAdProxy(context);
            for (R1MediationBaseAdapter adapter : sInstance.adaptersMap.values()) {
                adapter.initAdapter(sInstance.mActivity);
            }
        }
        return sInstance;
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    public RequestQueue getQueue() {
        return mQueue;
    }

    public String getCustomEnvironmentUrl() {
        return devMode ? R1Defines.R1_ENGAGE_STAGING_SERVER : R1Defines.R1_ENGAGE_SERVER;
    }

    public boolean getDevMode() {
        return devMode;
    }

    public R1EngageLogger getLogEventListener() {
        return mLogEventListener;
    }

    public void setAge(int age) {
        R1ProfileInfo.getInstance().setAge(age);
    }

    public void setGender(int gender) {
        R1ProfileInfo.getInstance().setGender(String.valueOf(gender));
    }

    public void setUserId(String userId) {
        R1ProfileInfo.getInstance().setUserId(userId);
    }

    public void setCheckCompletion(R1CheckAdCompletion checkCompletion) {
        R1TransactionManager.getInstance().setCheckCompletion(checkCompletion);
    }

    public void checkCompletions(Context context) {
        R1TransactionManager.getInstance().checkCompletion(context);
    }

    public void showBanner(ViewGroup parent, int size, Bundle keys, R1EngageBanner.R1EngageBannerListener listener) {
        R1AdProxy.getInstance().loadBanner(parent, size, R1AdProxy.EVENT_RESET, keys, listener, mActivity);
    }

    public void showInterstitial(Bundle keys, R1EngageInterstitial.R1EngageInterstitialListener listener) {
        R1AdProxy.getInstance().loadInterstitial(R1AdProxy.EVENT_RESET, keys, listener);
    }

    public void showOfferwall(Bundle keys, R1EngageOfferwall.R1EngageOfferwallListener listener) {
        R1AdProxy.getInstance().loadOfferWall(R1AdProxy.EVENT_RESET, keys, listener);
    }

    public void showVideo(Bundle keys, R1EngageVideo.R1EngageVideoListener listener) {
        R1AdProxy.getInstance().loadVideo(R1AdProxy.EVENT_RESET, keys, false, listener);
    }

    public void preloadVideo(Bundle keys, R1EngageVideo.R1EngagePreLoadVideoListener listener) {
        videoPreloadListener = listener;
        R1AdProxy.getInstance().loadVideo(R1AdProxy.EVENT_RESET, keys, true, listener);
    }

    void notifyVideoPreloaded(boolean preloaded) {
        if (videoPreloadListener == null) {
            return;
        }
        if (preloaded) {
            videoPreloadListener.onR1EngageVideoPreloaded();
        } else {
            videoPreloadListener.onR1EngageVideoFailedToPreLoad();
        }
    }

    /**
     * Fetches the mediation rules, {"banner": [network, ...], "interstitial": [...], "offerwall": [...],
     * "video": [...]}: for each ad type the networks to ask, in order. Networks without an adapter are
     * left out; a type the rules give no known network for keeps its order.
     */
    public void refreshMediationRulesForDev(final R1MediationRulesFetch rulesFetch) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = getCustomEnvironmentUrl() + R1Defines.VERSION_V4 + R1Defines.MEDIATION_RULES;
                mLogEventListener.onLogEventReceived(new R1EngageLogEvent("Mediation Rules Call", "Mediation rules call fired", url));
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,
                        R1ProfileInfo.getInstance().createProfile(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setAdOrder(R1AdProxy.getInstance().getBannerAdOrder(), response.optJSONArray(R1MediationCallback.AD_STR_BANNER));
                        setAdOrder(R1AdProxy.getInstance().getInterstitialAdOrder(), response.optJSONArray(R1MediationCallback.AD_STR_INTERSTITIAL));
                        setAdOrder(R1AdProxy.getInstance().getOfferwallAdOrder(), response.optJSONArray(R1MediationCallback.AD_STR_OFFERWALL));
                        setAdOrder(R1AdProxy.getInstance().getVideoAdOrder(), response.optJSONArray(R1MediationCallback.AD_STR_VIDEO));
                        if (rulesFetch != null) {
                            rulesFetch.onRulesFetched();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        R1EngageLogger.error(TAG, "Mediation rules error " + error);
                        if (rulesFetch != null) {
                            rulesFetch.onRulesFetchedError();
                        }
                    }
                });
                mQueue.add(req);
            }
        });
    }

    private void setAdOrder(ArrayList<String> adOrder, JSONArray networks) {
        if (networks == null) {
            return;
        }
        ArrayList<String> order = new ArrayList<String>();
        for (int i = 0; i < networks.length(); i++) {
            String network = networks.optString(i);
            if (adaptersMap.containsKey(network)) {
                order.add(network);
            } else {
                R1EngageLogger.info(TAG, "No adapter for network " + network);
            }
        }
        if (!order.isEmpty()) {
            adOrder.clear();
            adOrder.addAll(order);
        }
    }
}
