/*
 * Fetches a list of ad offers from the ad server for one of four formats, picks one offer and
 * builds the matching banner, interstitial, video or offerwall, reporting the outcome to the
 * mediation layer. Each load method builds a profile JSON on the server's executor and passes it
 * to getListOffers with a format code (0 banner, 1 interstitial, 2 offerwall, 3 video).
 * getListOffers POSTs the profile through the server's Volley queue. Its response handler rotates
 * through the returned offers using the last shown id kept in R1EngageCache, stores the list in
 * R1AdListStorage, notifies the callback or listener and calls the matching finalLoad method.
 * initAdapter must run before any load, since the response handler uses the map and bundle it
 * creates; the fields are shared by every request this instance makes.
 */
package com.valdedex.engage.publisher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.publisher.storage.R1AdListStorage;
import com.valdedex.engage.publisher.storage.R1EngageCache;
import com.valdedex.engage.utils.R1EngageLogEvent;
import com.valdedex.engage.utils.R1EngageLogger;
import com.valdedex.engage.utils.R1Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1EngageAdapter extends R1MediationBaseAdapter {

  private Context mContext;
  private static final String TAG = "Mediation R1EngageAdapter";
  /**
   * Keyed by adId in the order the response lists offers; rotation depends on this insertion
   * order. A repeated adId replaces the stored offer but keeps its first position.
   */
  private LinkedHashMap<String,JSONObject> adMap;
  /**
   * width and height hold the size of the most recent banner request; they size the banner and
   * form part of its rotation cache key.
   */
  private int width;
  private int height;
  private R1EngageBanner banner;
  /**
   * Parent of the most recent banner request, compared against the existing banner's parent before
   * that banner's views are cleared.
   */
  private ViewGroup mParent;
  /**
   * Sent with every proxy notification; it carries the network name and, after an offer is picked,
   * that offer's adId.
   */
  private Bundle adNetworkBundle;
  /**
   * Set by loadVideo and read only when a video list response arrives, to tell a preload apart
   * from a full load.
   */
  private boolean isVideoPreloadCall;

  @Override
  public void initAdapter(Activity context) {
    mContext = context;
    adNetworkBundle = new Bundle();
    adMap = new LinkedHashMap<String, JSONObject>();
  }

  @Override
  public void loadBannerAd(final ViewGroup parent, int adSize,
      final R1MediationCallback callback, final String adUnitId,
      final R1EngageBanner.R1EngageBannerListener listener,Activity currentActivity) {
    mContext = currentActivity;
    mParent = parent;
    // Any size constant not listed falls back to 320 by 50.
    switch (adSize) {

      case R1EngageBanner.BANNER_300_50:
        width = 300;
        height = 50;
        break;
      case R1EngageBanner.BANNER_320_50:
        width = 320;
        height = 50;
        break;
      case R1EngageBanner.BANNER_300_250:
        width = 300;
        height = 250;
        break;
      case R1EngageBanner.BANNER_480_50:
        width = 480;
        height = 50;
        break;
      case R1EngageBanner.BANNER_728_90:
        width = 728;
        height = 90;
        break;
      case R1EngageBanner.BANNER_1024_90:
        width = 1024;
        height = 90;
        break;
      default:
        width = 320;
        height = 50;
        break;
    }
    // The profile is built and the request queued on the server's executor rather than on the
    // calling thread.
    R1AdServer.getInstance(mContext).getExecutor().execute(new Runnable() {
      @Override public void run() {
        JSONObject object = null;
        try
        {
           // If adding the size throws, the exception is swallowed and the request still goes out
           // with whatever the object holds.
           object  = R1ProfileInfo.getInstance().createProfile();
          object.put("width",width);
          object.put("height",height);
        }
        catch (JSONException e)
        {

        }
        getListOffers(parent,0,object,callback,adUnitId,listener);
      }
    });
  }

  /**
   * An existing banner's views are cleared only when it sits in the same parent as the current
   * request. A null htmlUrl selects the native layout; otherwise the formatted URL is loaded as
   * MRAID.
   */
  protected void finalLoadBanner(ViewGroup parent, String trackId, R1EngageBanner.R1EngageBannerListener listener,
      String htmlUrl, String clickUrl) {
    if(banner != null && mParent.getId()==banner.getParentId())
    {
      banner.clearAllViews();
    }
    banner = new R1EngageBanner((Activity) mContext,parent,width,height);
    banner.setAdListener(listener);
    banner.setR1AdClickUrl(R1Utils.formatUrl(clickUrl));
    banner.setR1EngagePlacementId(trackId);
    if(htmlUrl == null)
    {
      banner.loadNativeAd();
    }
    else
    {
      banner.loadMraidAd(R1Utils.formatUrl(htmlUrl));
    }
  }

  /**
   * True when "engage" is the only entry in the offerwall order or the last of several. For
   * example, ["x","engage"] gives true, while ["engage","x"] gives false because size 2 fails the
   * first branch and the last entry is "x". The result is sent as is_last_mediation_step.
   */
  public boolean isEngageOfferwallLastMediation() {
    if ((R1AdProxy.getInstance().getOfferwallAdOrder() != null && R1AdProxy.getInstance().getOfferwallAdOrder().get(0).equals("engage")
        && R1AdProxy.getInstance().getOfferwallAdOrder().size() == 1) || (R1AdProxy.getInstance().getOfferwallAdOrder().size() > 1
        && R1AdProxy.getInstance().getOfferwallAdOrder().get(R1AdProxy.getInstance().getOfferwallAdOrder().size()-1).equals("engage")))
      return true;
    else
      return false;
  }

  /**
   * Same rule applied to the banner order list.
   */
  public boolean isEngageBannerLastMediation() {
    if ((R1AdProxy.getInstance().getBannerAdOrder() != null && R1AdProxy.getInstance().getBannerAdOrder().get(0).equals("engage")
        && R1AdProxy.getInstance().getBannerAdOrder().size() == 1) || (R1AdProxy.getInstance().getBannerAdOrder().size() > 1
        && R1AdProxy.getInstance().getBannerAdOrder().get(R1AdProxy.getInstance().getBannerAdOrder().size()-1).equals("engage")))
      return true;
    else
      return false;
  }

  /**
   * Same rule applied to the interstitial order list.
   */
  public boolean isEngageInterstitialLastMediation() {
    if ((R1AdProxy.getInstance().getInterstitialAdOrder() != null && R1AdProxy.getInstance().getInterstitialAdOrder().get(0).equals("engage")
        && R1AdProxy.getInstance().getInterstitialAdOrder().size() == 1) || (R1AdProxy.getInstance().getInterstitialAdOrder().size() > 1
        && R1AdProxy.getInstance().getInterstitialAdOrder().get(R1AdProxy.getInstance().getInterstitialAdOrder().size()-1).equals("engage")))
      return true;
    else
      return false;
  }

  /**
   * Same rule applied to the video order list.
   */
  public boolean isEngageVideoLastMediation() {
    if ((R1AdProxy.getInstance().getVideoAdOrder() != null && R1AdProxy.getInstance().getVideoAdOrder().get(0).equals("engage")
        && R1AdProxy.getInstance().getVideoAdOrder().size() == 1) || (R1AdProxy.getInstance().getVideoAdOrder().size() > 1
        && R1AdProxy.getInstance().getVideoAdOrder().get(R1AdProxy.getInstance().getVideoAdOrder().size()-1).equals("engage")))
      return true;
    else
      return false;
  }

  /**
   * adType selects the endpoint, the last-step flag, the list stored and the listener cast; it
   * must be 0 to 3. The listener must be of the listener type matching adType, or the casts below
   * fail. If postObject is null, the first put throws a NullPointerException, which the
   * JSONException catch does not handle.
   */
  private void getListOffers(final ViewGroup bannerView, final int adType, JSONObject postObject,
      final R1MediationCallback callback,final String adUnitId,final R1EngageAdListener listener)
  {
    String url = null;

    try
    {

      postObject.put("adSessionId",R1AdProxy.getInstance().getSessionId());
      postObject.put("trackId",adUnitId);
      // Every notification for this request carries this network name.
      adNetworkBundle.putString("Ad Network Name","engage");
      switch (adType) {
        // Banner, interstitial and video URLs use the server's custom environment with version 4
        // paths.
        case 0:
          url = R1AdServer
              .getInstance(mContext)
              .getCustomEnvironmentUrl() + R1Defines.VERSION_V4 + R1Defines.LIST_BANNERS;
          postObject.put("is_last_mediation_step",isEngageBannerLastMediation());
          R1AdServer.getInstance(mContext).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("Ad List Call"," Banner list call ",postObject.toString()));
          break;
        case 1:
          url = R1AdServer
              .getInstance(mContext)
              .getCustomEnvironmentUrl() + R1Defines.VERSION_V4 + R1Defines.LIST_INTERSTITIAL;
          postObject.put("is_last_mediation_step",isEngageInterstitialLastMediation());
          R1AdServer.getInstance(mContext).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("Ad List Call","Interstitial list call",postObject.toString()));
          break;
        case 2:
          // The offerwall URL uses the fixed engage server with the version 3 path instead.
          url = R1Defines.R1_ENGAGE_SERVER +
              R1Defines.VERSION_V3 + R1Defines.LIST_OFFERWALL;
          postObject.put("is_last_mediation_step",isEngageOfferwallLastMediation());
          R1AdServer.getInstance(mContext).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("Ad List Call","Offerwall list call",postObject.toString()));
          break;
        case 3:
          url = R1AdServer
              .getInstance(mContext)
              .getCustomEnvironmentUrl() + R1Defines.VERSION_V4 + R1Defines.LIST_VIDEO;
          postObject.put("is_last_mediation_step",isEngageVideoLastMediation());
          R1AdServer.getInstance(mContext).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("Ad List Call","Video list call",postObject.toString()));
          break;
      }
    }
    catch (JSONException e)
    {

    }

    R1EngageLogger.info(TAG,"Going to get the list for adType " + adType);

    JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,
        postObject, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        String finalString = null;
        // Offers from any earlier response are dropped, so rotation only considers the current
        // list.
        adMap.clear();
        String nextAdId = null;
        JSONObject adJson = null;
        String htmlUrl = null;
        String clickUrl = null;
        // Offerwall responses skip offer selection, so htmlUrl, clickUrl and finalString stay null
        // for them.
        if (adType != 2)
        {
          try
          {
            // Indented with one space per level; this text only feeds the response log event.
            finalString = response.toString(1);
            int currentAdPosition = 0;
            JSONArray adArray = response.optJSONArray("offers");
            String currentAdId = null;
            // With no offers, nothing is selected and htmlUrl stays null; the switch below still
            // decides the outcome from info.offerCount.
            if (adArray != null && adArray.length() >= 1)
            {
               // The first offer is the default when no usable previous id is cached.
               currentAdId = adArray.getJSONObject(currentAdPosition).getString("adId");
              String adId;
              for (int i = 0; i < adArray.length(); i++) {

                JSONObject adObj = adArray.getJSONObject(i);
                adId = adObj.optString("adId");
                adMap.put(adId, adObj);
              }
              if (adType == 0) {
                // Banners rotate per size: for type 0 at 320 by 50 the key is "032050", so each
                // banner size keeps its own position. Other types use the bare type digit as the
                // key.
                adId = R1EngageCache.getInstance().getCurrentAdId(mContext, String.valueOf(adType) + width + height);
              }
              else
              {
                adId = R1EngageCache.getInstance().getCurrentAdId(mContext, String.valueOf(adType));

              }
                // Rotate to the offer after the one shown last time, wrapping around to the first
                if (!TextUtils.isEmpty(adId) && adMap.containsKey(adId))
                {
                // Example with offers A, B, C: a cached B (index 1) gives C; a cached C (index 2)
                // fails 3 < 3 and wraps to A. An empty or unknown cached id falls to the else
                // branch, which shows A and leaves nextAdId null.
                List<String> adIds = new ArrayList<String>(adMap.keySet());
                currentAdPosition = adIds.indexOf(adId);
                if ((currentAdPosition + 1) < adIds.size())
                {
                  nextAdId = adIds.get(currentAdPosition + 1);
                  adJson = adMap.get(nextAdId);
                }
                else
                {
                  nextAdId = adIds.get(0);
                  adJson = adMap.get(nextAdId);

                }
              }
              else
              {
                adJson = adMap.get(currentAdId);
              }

              if (adType == 0) {
                // The shown id is cached so the next response advances past it.
                R1EngageCache.getInstance().storeCurrentAdId(mContext, String.valueOf(adType) + width + height, nextAdId != null
                    ? nextAdId : currentAdId);
                R1EngageLogger.info("Engage Adapter","Going to display the ad id "+(nextAdId != null
                    ? nextAdId : currentAdId) + " of type " +String.valueOf(adType) + width + height);
              }
              else {
                R1EngageCache.getInstance().storeCurrentAdId(mContext, String.valueOf(adType), nextAdId != null
                    ? nextAdId : currentAdId);
                R1EngageLogger.info("Engage Adapter","Going to display the ad id "+(nextAdId != null
                    ? nextAdId : currentAdId) + " of type  " +String.valueOf(adType));
              }

              // The null fallback means a missing adUrl yields null, which selects the native
              // layout in the finalLoad methods. A missing adClickUrl yields an empty string
              // instead.
              htmlUrl = adJson.optString("adUrl", null);
              clickUrl = adJson.optString("adClickUrl");
              // The bundle's adId matches the offer just cached.
              adNetworkBundle.putString("adId", (nextAdId != null
                  ? nextAdId : currentAdId));
            }

          }
          catch (JSONException e)
          {
            // A JSON error here leaves the selection partly done, and the switch below still runs
            // with whatever values were set.
            e.printStackTrace();
          }catch (Exception e){}
        }
            // Loaded versus no-offers is decided by a non-zero info.offerCount, not by whether an
            // offer was picked above.
            switch (adType)
            {
              case 0:
                R1EngageBanner.R1EngageBannerListener bannerListener = (R1EngageBanner.R1EngageBannerListener) listener;
                R1AdListStorage.getInstance().setBannerList(response);
                R1AdServer.getInstance(mContext).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("Ad List Response","Banner list response",finalString));
                if(response != null && response.optJSONObject("info") != null && response.optJSONObject("info").optInt("offerCount") != 0)
                {
                  // Banner order: the proxy is notified first, then the view is built.
                  callback.notifyBannerProxy("adLoaded",adNetworkBundle,bannerView,bannerListener,(Activity)mContext);
                  finalLoadBanner(bannerView,adUnitId,bannerListener,htmlUrl,clickUrl);
                }
                else
                {
                  callback.notifyBannerProxy("adNoOffers",adNetworkBundle,bannerView,bannerListener,(Activity)mContext);
                }
                break;
                case 1:
                  R1AdListStorage.getInstance().setInterstitialList(response);
                  R1AdServer.getInstance(mContext).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("Ad List Response","Interstitial list response",finalString));
                  // Interstitial order: the listener is told it loaded, then the proxy, then the
                  // ad is built.
                  if(response != null && response.optJSONObject("info") != null && response.optJSONObject("info").optInt("offerCount") != 0)
                    {
                      ((R1EngageInterstitial.R1EngageInterstitialListener) listener).onR1EngageInterstitialLoaded();
                      callback.notifyAdProxy(adType,"adLoaded",adNetworkBundle,listener);
                      finalLoadInterstitial(adUnitId,(R1EngageInterstitial.R1EngageInterstitialListener) listener,htmlUrl,clickUrl);
                    }
                  else
                  {
                    callback.notifyAdProxy(adType,"adNoOffers",adNetworkBundle,listener);
                  }
              break;
                case 2:
                  R1AdListStorage.getInstance().setOfferwallList(response);
                  R1AdServer.getInstance(mContext).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("Ad List Response","Offerwall list response",finalString));
                  // A successful offerwall load notifies only the listener; the callback hears
                  // only about the no-offers case.
                  if(response != null && response.optJSONObject("info") != null && response.optJSONObject("info").optInt("offerCount") != 0)
                  {
                    ((R1EngageOfferwall.R1EngageOfferwallListener) listener).onR1EngageOfferwallLoaded();
                    finalLoadOfferwall(adUnitId,(R1EngageOfferwall.R1EngageOfferwallListener) listener);
                  }
                  else
                  {
                    callback.notifyAdProxy(adType,"adNoOffers",adNetworkBundle,listener);
                  }
                  break;
                case 3:
                  R1AdListStorage.getInstance().setVideolList(response);
                  R1AdServer.getInstance(mContext).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("Ad List Response","Video list response",finalString));
                  if(response != null && response.optJSONObject("info") != null && response.optJSONObject("info").optInt("offerCount") != 0)
                  {
                    // A preload stores the list and reports adPreLoaded without building the video
                    // or calling the listener; the return ends the handler.
                    if(isVideoPreloadCall) {
                      callback.notifyAdProxy(adType, "adPreLoaded", adNetworkBundle, listener);
                      return;
                    }
                    ((R1EngageVideo.R1EngageVideoListener) listener).onR1EngageVideoLoaded();
                    // Full video load builds the ad before notifying the proxy.
                    finalLoadVideo(adUnitId,(R1EngageVideo.R1EngageVideoListener) listener,htmlUrl,clickUrl);
                    callback.notifyAdProxy(adType,"adLoaded",adNetworkBundle,listener);
                  }
                  else
                  {
                    // An empty video list is cleared from storage before the failure is reported.
                    R1AdListStorage.getInstance().resetVideolList();
                    if(isVideoPreloadCall) {
                      callback.notifyAdProxy(adType, "adPreLoadFail", adNetworkBundle, listener);
                      return;
                    }
                    callback.notifyAdProxy(adType,"adNoOffers",adNetworkBundle,listener);

                  }
                  break;
            }



      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // Banner errors go through the callback; other formats notify the R1AdProxy singleton
        // directly.
        if (adType == 0) {
          callback.notifyBannerProxy("adError",adNetworkBundle,bannerView,(R1EngageBanner.R1EngageBannerListener) listener,(Activity)mContext);
        } else {
          R1AdProxy.getInstance().notifyAdProxy(adType,"adError",adNetworkBundle,listener);
        }
      R1AdServer.getInstance(mContext).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("List Call Error Response","Video list response",error.toString()));
      }
    });
    // Nothing further happens until the queue delivers a response or an error.
    R1AdServer.getInstance(mContext).getQueue().add(req);
  }

  /**
   * Registers the listener with R1TransactionManager, then loads native when htmlUrl is null,
   * otherwise passes the MRAID URL unformatted.
   */
  private void finalLoadInterstitial(String trackId, R1EngageInterstitial.R1EngageInterstitialListener listener,String htmlUrl,
       String clickUrl) {
     R1EngageInterstitial interstitial  = new R1EngageInterstitial(mContext);
    interstitial.setR1EngagePlacementId(trackId);
    // Under Android's org.json, a JSON null adClickUrl comes back from optString as the text
    // "null", so that value is not set as the click URL.
    if(!"null".equals(clickUrl)) {
      interstitial.setR1AdClickUrl(R1Utils.formatUrl(clickUrl));
    }
    interstitial.loadAdListener(listener);
    R1TransactionManager.getInstance().setAdInstanceListener(listener);
    if(htmlUrl == null)
    {
      interstitial.loadNativeAd();
    }
    else
    {
      interstitial.loadMraidAd(htmlUrl);
    }
  }

  /**
   * Same steps as the interstitial, applied to a video instance.
   */
  private void  finalLoadVideo(String trackId, R1EngageVideo.R1EngageVideoListener listener,String htmlUrl,
      String clickUrl) {
    R1EngageVideo video = new R1EngageVideo(mContext);
    if(!"null".equals(clickUrl)) {
      video.setR1AdClickUrl(R1Utils.formatUrl(clickUrl));
    }
    video.setR1EngagePlacementId(trackId);
    video.loadAdListener(listener);
    R1TransactionManager.getInstance().setAdInstanceListener(listener);
    if(htmlUrl == null)
    {
      video.loadNativeAd();
    }
    else
    {
      video.loadMraidAd(htmlUrl);
    }
  }

  /**
   * Offerwalls always use the native layout and take no URLs.
   */
  private void finalLoadOfferwall(String trackId, R1EngageOfferwall.R1EngageOfferwallListener listener) {
    R1EngageOfferwall offerwall = new R1EngageOfferwall(mContext);
    offerwall.setR1EngagePlacementId(trackId);
    offerwall.loadAdListener(listener);
    R1TransactionManager.getInstance().setAdInstanceListener(listener);
    offerwall.loadNativeAd();
  }

  /**
   * Uses the context from initAdapter or the latest banner load; no parent view is involved, so
   * bannerView is null.
   */
  @Override
  public void loadInterstitialAd(final R1MediationCallback callback, final String adUnitId,
      final R1EngageInterstitial.R1EngageInterstitialListener listener) {
    R1AdServer.getInstance(mContext).getExecutor().execute(new Runnable() {
      @Override public void run() {
        JSONObject object  = R1ProfileInfo.getInstance().createProfile();
        getListOffers(null,1,object,callback,adUnitId,listener);
      }
    });
  }

  @Override
  public void loadOfferwall(final R1MediationCallback callback, final String adUnitId,
      final R1EngageOfferwall.R1EngageOfferwallListener listener) {
    R1AdServer.getInstance(mContext).getExecutor().execute(new Runnable() {
      @Override public void run() {
        JSONObject object  = R1ProfileInfo.getInstance().createProfile();

        getListOffers(null,2,object,callback,adUnitId,listener);
      }
    });
  }

  @Override
  public void loadVideo(final R1MediationCallback callback, final String adUnitId,
      final boolean isVideoPreload,final R1EngageAdListener listener) {
    // Kept in a field because the response handler reads it after this method returns.
    isVideoPreloadCall = isVideoPreload;
    R1AdServer.getInstance(mContext).getExecutor().execute(new Runnable() {
      @Override public void run() {
        JSONObject object  = R1ProfileInfo.getInstance().createProfile();

        getListOffers(null,3,object,callback,adUnitId,listener);
      }
    });
  }


  /**
   * The null checks allow this to run even before initAdapter; only the most recent banner is
   * cleaned up.
   */
  @Override
  public void cleanUp() {
    if(banner != null) {
      banner.cleanup();
    }
    if(adMap != null)
    {
      adMap.clear();
    }
    if(adNetworkBundle != null)
    {
      adNetworkBundle.clear();
    }
  }
}
