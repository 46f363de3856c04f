/*
 * Keeps the latest ad list for each of four ad kinds (banner, video, interstitial, offerwall) in
 * memory, shared through the one instance that getInstance returns. Each setter replaces that
 * kind's field with a new wrapper object. The wrapper holds the given list under "cache" and the
 * time from R1Utils.getFormattedEngageTime under "timestamp". The matching getter returns that
 * wrapper, not the bare list. Nothing is written to disk, so the lists last only as long as the
 * process.
 */
package com.valdedex.engage.publisher.storage;

import com.valdedex.engage.utils.R1EngageLogger;
import com.valdedex.geofence_sdk.R1Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements static storage for ad lists.
 *
 */
public class R1AdListStorage {

    private static R1AdListStorage sInstance;
    private JSONObject bannerCache;
    private JSONObject videoCache;
    private JSONObject interstitialCache;
    private JSONObject offerwallCache;

    /**
     * The instance is created on the first call and reused after that, so every caller shares the
     * same four caches.
     */
    public static R1AdListStorage getInstance() {
        if(sInstance == null) {
            sInstance = new R1AdListStorage();
        }
        return sInstance;
    }

    // Cache setters : wrap each list with a timestamp

    public void setOfferwallList(JSONObject listObj) {
        // The old wrapper is dropped before the new one is filled. If a put fails, the previous
        // list is already gone, the field keeps whatever keys were added before the failure, and
        // only a log line records it.
        offerwallCache = new JSONObject();
        try {
            offerwallCache.put("cache", listObj);
            offerwallCache.put("timestamp", R1Utils.getFormattedEngageTime());
        }
        catch (JSONException je) {
            R1EngageLogger.error("Error", "Creating Cache object");
        }
    }

    public void setBannerList(JSONObject listObj) {
        bannerCache = new JSONObject();
        try {
            bannerCache.put("cache", listObj);
            bannerCache.put("timestamp", R1Utils.getFormattedEngageTime());
        }
        catch (JSONException je) {
            R1EngageLogger.error("Error", "Creating Cache object");
        }
    }

    public void setVideolList(JSONObject listObj) {
        videoCache = new JSONObject();
        try {
            videoCache.put("cache", listObj);
            videoCache.put("timestamp", R1Utils.getFormattedEngageTime());
        }
        catch (JSONException je) {
            R1EngageLogger.error("Error", "Creating Cache object");
        }
    }

    public void resetVideolList() {
        // Replace list with new instance
        videoCache = null;
        videoCache = new JSONObject();
    }

    public void setInterstitialList(JSONObject listObj) {
        interstitialCache = new JSONObject();
        try {
            interstitialCache.put("cache", listObj);
            interstitialCache.put("timestamp", R1Utils.getFormattedEngageTime());
        }
        catch (JSONException je) {
            R1EngageLogger.error("Error", "Creating Cache object");
        }
    }

    // Cache getters : return requested list

    public JSONObject getOfferwallList() {
        // The empty object created here is stored in the field, so later calls return that same
        // instance until a setter replaces it. Callers should check for the "cache" key rather
        // than expect null.
        if(offerwallCache == null) {
            offerwallCache = new JSONObject();
        }
        return offerwallCache;
    }

    public JSONObject getBannerList() {
        if(bannerCache == null) {
            bannerCache = new JSONObject();
        }
        return bannerCache;
    }

    public JSONObject getVideoList() {
        if(videoCache == null) {
            videoCache = new JSONObject();
        }
        return videoCache;
    }

    public boolean isVideoListEmpty() {
        // This counts wrapper keys, not ads. Before any set, or after resetVideolList, the length
        // is 0 and the result is true. After setVideolList the wrapper holds "cache" and
        // "timestamp", so the result is false even when the list has no ads.
        return (videoCache == null || videoCache.length() == 0);
    }

    public JSONObject getInterstitialList() {
        if(interstitialCache == null) {
            interstitialCache = new JSONObject();
        }
        return interstitialCache;
    }
}
