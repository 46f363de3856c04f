package com.valdedex.engage.publisher.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class provides a cache object for persistent storage using SharedPreferences mechanism.
 */
public class R1EngageCache {
    private static R1EngageCache sInstance;

    private static final String SHARED_PENDING_PREFERENCE_NAME = "PendingPrefs";
    private static final String SHARED_COMPLETED_PREFERENCE_NAME = "CompletedPrefs";
    private static final String SHARED_ENGAGE_PREFS = "SharedPrefs";
    private static final String SHARED_ENV_PREFS = "EnvPrefs";
    private static final String SHARED_TOKENS_PREFS = "TokenPrefs";

    private SharedPreferences mR1PendingPrefs;
    private SharedPreferences mR1CompletedPrefs;
    private SharedPreferences mEngagePrefs;
    private SharedPreferences mCustomAppTokensPrefs;
    private SharedPreferences mCustomEnvPrefs;

    /**
     * Default constructor
     */
    private R1EngageCache() {}

    /**
     * Get instance of the cache manager.
     *
     * @return Instnce of this class
     */
    public synchronized static R1EngageCache getInstance(){
        if (sInstance == null) {
            sInstance = new R1EngageCache();
        }
        return sInstance;
    }

    /**
     * Create or get existing instance of the SharedPreferences object for Completed TrackId maintaining.
     *
     * @param context Android app context
     * @return SharedPreferences object
     */
    private SharedPreferences getCompletedPrefs(Context context) {
        if (mR1CompletedPrefs == null) {
            mR1CompletedPrefs = context.getSharedPreferences(SHARED_COMPLETED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        }
        return mR1CompletedPrefs;
    }

    /**
     * Create or get existing instance of the SharedPreferences object for common Engage SDK values handling.
     *
     * @param context Android app context
     * @return SharedPreferences object
     */
    private SharedPreferences getEngagePrefs(Context context) {
        if (mEngagePrefs == null) {
            mEngagePrefs = context.getSharedPreferences(SHARED_ENGAGE_PREFS, Context.MODE_PRIVATE);
        }
        return mEngagePrefs;
    }

    /**
     * Store custom AppToken.
     *
     * @param context  Android app context
     * @param appToken AppToken of rich Ads campaign.
     */
    public void storeCustomAppToken(Context context, String appToken) {
        if(mCustomAppTokensPrefs == null) {
            mCustomAppTokensPrefs = context.getSharedPreferences(SHARED_TOKENS_PREFS, Context.MODE_PRIVATE);
        }
        // Create editor and setup appToken
        SharedPreferences.Editor editor = mCustomAppTokensPrefs.edit();
        editor.putString(appToken,"true");
        editor.commit();
    }

    /**
     * Special handler for first-time starting validation on SDK.
     *
     * @param context  Android app context
     */
    public boolean isFirstLaunch(Context context) {
        // Get SharedPreferences
        SharedPreferences prefs = getEngagePrefs(context);
        return prefs.getBoolean("isFirstLaunch", true);
    }

    /**
     * Special handler for first-time usage indicates.
     *
     * @param context  Android app context
     */
    public void setFirstLaunch(Context context) {
        // Get SharedPreferences
        final SharedPreferences.Editor edit = getEngagePrefs(context).edit();
        edit.putBoolean("isFirstLaunch", false).commit();
    }

    /**
     * Get list of stored custom AppToken`s from local storage.
     *
     * @param appTokenList Accumulating list object
     * @param context      Android app context
     * @return List of custom tokens from persistent storage
     */
    public ArrayList<String> getCustomAppTokenList(ArrayList<String> appTokenList, Context context) {
        if(mCustomAppTokensPrefs == null) {
            mCustomAppTokensPrefs = context.getSharedPreferences(SHARED_TOKENS_PREFS, Context.MODE_PRIVATE);
        }
        appTokenList.addAll(mCustomAppTokensPrefs.getAll().keySet());
        return appTokenList;
    }

    /**
     * Get list of stored custom environments from local storage.
     *
     * @param envList Accumulating list object
     * @param context Android app context
     * @return List of custom environments from persistent storage
     */
    public ArrayList<String> getCustomEnvList(ArrayList<String> envList, Context context) {
        if(mCustomEnvPrefs == null) {
            mCustomEnvPrefs = context.getSharedPreferences(SHARED_ENV_PREFS, Context.MODE_PRIVATE);
        }
        envList.addAll(mCustomEnvPrefs.getAll().keySet());
        return envList;
    }

    /**
     * Store last selected AppToken for next SDK start.
     *
     * @param context Android app context
     * @param token   AppToken
     */
    public void storeLastSelectedToken(Context context, String token) {
        final SharedPreferences.Editor editor = getEngagePrefs(context).edit();
        editor.putString("lastSelectedToken", token);
        editor.commit();
    }

    /**
     * Store user selected Environment value for next SDK start.
     *
     * @param context  Android app context
     * @param env      Environment code
     */
    public void storeLastSelectedEnv(Context context, String env) {
        final SharedPreferences.Editor editor = getEngagePrefs(context).edit();
        editor.putString("lastSelectedEnv", env);
        editor.commit();
    }

    /**
     * Store user selected Mediation value for next SDK start.
     *
     * @param context Android app context
     * @param isMediation boolean value for Mediation ON/OFF
     */
    public void storeLastSelectedMediation(Context context, boolean isMediation) {
        final SharedPreferences.Editor editor = getEngagePrefs(context).edit();
        editor.putBoolean("lastSelectedMediation", isMediation);
        editor.commit();
    }

    /**
     * Get last selected AppToken for activation new instance of SDK.
     *
     * @param context  Android app context
     * @return Last selected AppToken
     */
    public String getLastSelectedToken(Context context) {
        // Get SharedPreferences
        SharedPreferences prefs = getEngagePrefs(context);
        return prefs.getString("lastSelectedToken", "");
    }

    /**
     * Get last selected Environment for activation new instance of SDK.
     *
     * @param context Android app context
     * @return Environment code
     */
    public String getLastSelectedEnv(Context context) {
        // Get SharedPreferences
        SharedPreferences prefs = getEngagePrefs(context);
        return prefs.getString("lastSelectedEnv", "");
    }

    /**
     * Get last settings for Mediation state.
     *
     * @param context Android app context
     * @return Mediation state
     */
    public boolean isLastSelectedMediationEnabled(Context context) {
        // Get SharedPreferences
        SharedPreferences prefs = getEngagePrefs(context);
        return prefs.getBoolean("lastSelectedMediation", false);
    }

    /**
     * Register custom environment code.
     *
     * @param context Android app context
     * @param env     Environment value
     */
    public void storeCustomEnv(Context context, String env) {
        if(mCustomEnvPrefs == null) {
            mCustomEnvPrefs = context.getSharedPreferences(SHARED_ENV_PREFS, Context.MODE_PRIVATE);
        }
        // Create editor and setup env
        SharedPreferences.Editor editor = mCustomEnvPrefs.edit();
        editor.putString(env,"true");
        editor.commit();
    }

    /**
     * Create or get existing instance of the SharedPreferences object for Pending TrackId maintaining.
     *
     * @param context Android app context
     * @return        SharedPreferences object
     */
    private SharedPreferences getPendingPrefs(Context context)
    {
        if (mR1PendingPrefs == null)
        {
            mR1PendingPrefs = context.getSharedPreferences(SHARED_PENDING_PREFERENCE_NAME, Context.MODE_PRIVATE);
        }

        return mR1PendingPrefs;
    }

    /**
     * Get key/value map of Completed TrackId entries.
     *
     * @param context      Android app context
     * @return Map of Completed entries
     */
    public Map<String, ?> getCompletedKeyMap(Context context) {
        return getCompletedPrefs(context).getAll();
    }

    /**
     * Reset Completed cache
     *
     * @param context    Android app context
     */
    public void clearCompletedPrefs(Context context) {
        SharedPreferences.Editor cacheEditor = getCompletedPrefs(context).edit();
        cacheEditor.clear();
        cacheEditor.commit();
    }

    /**
     * Store Completed TrackId information.
     *
     * @param context    Android app context
     * @param trackId    Track.ID value from check API
     */
    public void storeCompletedTrackId(Context context, String trackId) {
        SharedPreferences.Editor cacheEditor = getCompletedPrefs(context).edit();
        cacheEditor.putString(trackId, "true");
        cacheEditor.commit();
    }

    /**
     * Save flag for Completion status from currently played ad.
     *
     * @param context    Android app context
     * @param key        Key of the flag
     * @param flag       Completion flag value
     */
    public void setCheckCompletionFlag(Context context, String key, boolean flag) {
        final SharedPreferences.Editor editor = getPendingPrefs(context).edit();
        editor.putBoolean(key, flag);
        editor.commit();
    }

    /**
     * Save current displayed adId
     *
     * @param context       Android app context
     * @param adType        Rich Ads type of current ad
     * @param adId          Unique adId
     */
    public void storeCurrentAdId(Context context, String adType, String adId) {
        final SharedPreferences.Editor editor = getEngagePrefs(context).edit();
        editor.putString(adType, adId);
        editor.commit();
    }

    /**
     * Get adId of current loaded ad
     *
     * @param context       Android app context
     * @param adType        Rich Ads type of current ad
     *
     * @return current adId for ad type, or empty if type doesn`t register
     */
    public String getCurrentAdId(Context context, String adType) {

        return getEngagePrefs(context).getString(adType, "");
    }

    /**
     * Get Completed status for last active ad.
     *
     * @param context    Android app context
     * @param key        Key of the flag
     * @return           Completion status
     */
    public boolean getCheckCompletionFlag(Context context, String key) {
        return getPendingPrefs(context).getBoolean(key, false);
    }

    /**
     * Store TrackId information.
     *
     * @param context    Android app context
     * @param sid        Identifier of ad
     * @param trackId    Track.ID value from check API
     */
    public void storeTrackIdAndSid(Context context, String sid, String trackId) {
        final SharedPreferences.Editor editor = getPendingPrefs(context).edit();
        if (sid != null && trackId != null){
            editor.putString(sid, trackId);
        }
        editor.commit();
    }

    /**
     * Remove Sid from Engage SDK pending list.
     *
     * @param context    Android app context
     * @param sid        Identifier of ad
     */
    public void removeSidFromList(Context context, String sid) {
        final SharedPreferences.Editor editor = getPendingPrefs(context).edit();
        if (sid != null)
        {
            editor.remove(sid);
        }
        editor.commit();
    }

    /**
     * Get Check.TrackID from Pending cache
     *
     * @param context    Android app context
     * @param sid        Identifier of ad
     *
     * @return TrackId value from cache
     */
    public String getTrackIdFromMap(Context context, String sid) {
        return getPendingPrefs(context).getString(sid, null);
    }
}
