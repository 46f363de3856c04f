/*
 * Connects a Unity game to an Android ad SDK. Unity calls the static methods to set up the app,
 * enable engage and mediation, and show banners, interstitials, offerwalls and videos. Results go
 * back to Unity through UnityPlayer.UnitySendMessage, sent to the GameObject named in
 * callbackHandlerName. One lazily created instance holds the Activity and that handler name, and
 * every static method reaches them through it. setApplicationId has to run before any method that
 * touches the Activity. Work on views is posted to the UI thread with runOnUiThread.
 */
package com.valdedex.engage.unity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.R1CheckAdCompletion;
import com.valdedex.engage.publisher.R1EngageBanner;
import com.valdedex.engage.publisher.R1EngageInterstitial;
import com.valdedex.engage.publisher.R1EngageOfferwall;
import com.valdedex.engage.publisher.R1EngageVideo;
import com.valdedex.engage.utils.R1EngageLogger;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Also serves as the R1CheckAdCompletion receiver, once enableEngage registers it, so completed
 * placements and earned rewards are passed on to Unity.
 */
public class R1ConnectEngageAndroid implements R1CheckAdCompletion {
    final private static String LOG = R1ConnectEngageAndroid.class.getSimpleName();
    /**
     * Shared instance that the static methods read activity and callbackHandlerName from;
     * getInstance, setApplicationId or setCallbackHandlerName create it.
     */
    private static R1ConnectEngageAndroid r1NativeAdPlugin;
    /**
     * The one banner container attached to the content view; each showBanner or showSmartBanner
     * call removes the old one before building a new one.
     */
    private static FrameLayout bannerView = null;
    private Activity activity;
    /**
     * Name of the Unity GameObject that gets UnitySendMessage calls; it stays null until
     * setCallbackHandlerName runs.
     */
    private String callbackHandlerName;

    /**
     * Fallback handler name, used only by getCompletedEngagePlacementIds when no handler name has
     * been set.
     */
    private static final String CONNECT_PLUGIN = "R1ConnectPluginCommon";
    private static boolean isBannerClicked;
    /**
     * Static, so the mediation rules are asked for at most once per process, however many times
     * enableMediation is called.
     */
    private static boolean rulesFetchCalled = false;

    /**
     * Layout params of the current banner, replaced on every show call and passed again to
     * addContentView.
     */
    private static FrameLayout.LayoutParams params;
    /**
     * Position codes that come from Unity; any value other than these two falls back to bottom
     * placement.
     */
    private static int BANNER_POSITION_TOP = 0;
    private static int BANNER_POSITION_BOTTOM = 1;


    /**
     * Private so that getInstance is the only way to create the object.
     */
    private R1ConnectEngageAndroid() {

    }

    /**
     * Creates the object on the first call, and every later call returns that same object.
     */
    public static R1ConnectEngageAndroid getInstance() {
        if (null == r1NativeAdPlugin) {
            r1NativeAdPlugin = new R1ConnectEngageAndroid();
        }
        return r1NativeAdPlugin;
    }

    /**
     * Stores the Activity that all later UI and ad server calls use, so it must be called before
     * enableEngage, the show methods or the setters.
     */
    public static void setApplicationId(Activity activity, String applicationId) {
        r1NativeAdPlugin = getInstance();
        r1NativeAdPlugin.activity = activity;
        R1Emitter.getInstance().setApplicationId(applicationId);
    }

    /**
     * Registers the shared instance for completion callbacks, so checkCompletion results reach
     * getCompletedEngagePlacementIds and getEarnedRewards, then turns engage on in the emitter.
     */
    public static void enableEngage() {
        R1AdServer.getInstance(r1NativeAdPlugin.activity).setCheckCompletion(r1NativeAdPlugin);
        R1Emitter.getInstance().setEngageEnabled(true);
    }

    public static void enableMediation() {
        R1Emitter.getInstance().setMediationEnabled(true);
        // Rules are fetched only if engage is already on, so enableEngage has to come first; if
        // mediation is enabled first, nothing is fetched until enableMediation is called again.
        if (R1Emitter.getInstance().getEngageEnabled() && !rulesFetchCalled) {
            rulesFetchCalled = true;
            R1AdServer.getInstance(r1NativeAdPlugin.activity).refreshMediationRulesForDev(null);
        }
    }

    /**
     * Replaces any existing banner with a full-width, wrap-content FrameLayout, asks the ad server
     * to fill it at the size Unity gave, and attaches it to the Activity's content.
     */
    public static void showBanner(final HashMap<String, String> keys, final int size, final int position) {
        r1NativeAdPlugin.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Removing the old container from android.R.id.content stops repeated calls from
                // stacking several banners on screen.
                if (bannerView != null) {
                    bannerView.setVisibility(View.GONE);
                    ((ViewGroup) r1NativeAdPlugin.activity.findViewById(android.R.id.content)).removeView(bannerView);
                    bannerView = null;
                }

                isBannerClicked = true;

                bannerView = new FrameLayout(r1NativeAdPlugin.activity);
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // For example, position 0 gives top, 1 gives bottom, and 2 or -1 also give bottom
                // through the else branch.
                if (position == BANNER_POSITION_TOP) {
                    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                } else if (position == BANNER_POSITION_BOTTOM) {
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                } else {
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                }

                bannerView.setLayoutParams(params);

                // The keys map becomes a Bundle of string extras; failures and clicks are not sent
                // to Unity, only loaded and closed.
                R1AdServer.getInstance(r1NativeAdPlugin.activity).showBanner(bannerView, size, convertHashMapToBundle(keys), new R1EngageBanner.R1EngageBannerListener() {
                    @Override
                    public void onR1EngageBannerLoaded() {
                        UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidLoaded", "");
                    }

                    @Override
                    public void onR1EngageBannerFailedToLoad() {
                    }

                    @Override
                    public void onR1EngageBannerClosed() {
                        // Closed is passed on only when a non-empty handler name is set.
                        if (r1NativeAdPlugin.callbackHandlerName != null && !r1NativeAdPlugin.callbackHandlerName.isEmpty()) {
                            UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidClosed", "");
                        }
                    }

                    @Override
                    public void onR1EngageBannerClicked() {
                    }
                });

                //If you forget to add the banner view in content, it won't show.
                r1NativeAdPlugin.activity.addContentView(bannerView, params);

            }
        });

    }

    /**
     * Masks the size bits of screenLayout; SCREENLAYOUT_SIZE_LARGE and XLARGE count as tablet,
     * while SMALL and NORMAL count as phone.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Like showBanner, but it chooses a fixed size for the device class: 728x90 dp on tablets and
     * 320x50 dp on phones, turned into pixels with the screen density.
     */
    public static void showSmartBanner(final HashMap<String, String> keys, final int position) {
        r1NativeAdPlugin.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (bannerView != null) {
                    hideBanner();
                    ((ViewGroup) r1NativeAdPlugin.activity.findViewById(android.R.id.content)).removeView(bannerView);
                    bannerView = null;
                }

                R1EngageLogger.info("Unity Engage", "Going to Load Smart Banner");
                isBannerClicked = true;

                /*Get Device Width*/
                int width = 0;

                Display d = null;

                Point size = new Point();

                DisplayMetrics displayMetrics = r1NativeAdPlugin.activity.getResources().getDisplayMetrics();

                WindowManager w = r1NativeAdPlugin.activity.getWindowManager();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    w.getDefaultDisplay().getSize(size);
                    width = size.x;
                } else {
                    d = w.getDefaultDisplay();
                    width = d.getWidth();

                }

                bannerView = new FrameLayout(r1NativeAdPlugin.activity);

                // Density turns dp into pixels; for example, density 2.0 makes a tablet container
                // 1456x180 px and a phone container 640x100 px, and the (int) cast drops
                // fractions.
                float scale = r1NativeAdPlugin.activity.getResources().getDisplayMetrics().density;


                if (isTablet(r1NativeAdPlugin.activity)) {
                    params = new FrameLayout.LayoutParams((int) (728 * scale), (int) (90 * scale));
                } else {
                    // displayMetrics.density is the same density value as scale, read from the
                    // same resources.
                    params = new FrameLayout.LayoutParams((int) (320 * scale), (int) (50 * displayMetrics.density));
                }


                if (position == BANNER_POSITION_TOP) {
                    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                } else if (position == BANNER_POSITION_BOTTOM) {
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                } else {
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                }

                bannerView.setLayoutParams(params);

                bannerView.setVisibility(View.VISIBLE);

                // The size constant asked of the ad server matches the container size chosen above
                // for the same device class.
                if (isTablet(r1NativeAdPlugin.activity)) {
                    R1AdServer.getInstance(r1NativeAdPlugin.activity).showBanner(bannerView, R1EngageBanner.BANNER_728_90, convertHashMapToBundle(keys), new R1EngageBanner.R1EngageBannerListener() {
                        @Override
                        public void onR1EngageBannerLoaded() {
                            UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidLoaded", "");
                        }

                        @Override
                        public void onR1EngageBannerFailedToLoad() {
                        }

                        @Override
                        public void onR1EngageBannerClosed() {
                            if (r1NativeAdPlugin.callbackHandlerName != null && !r1NativeAdPlugin.callbackHandlerName.isEmpty()) {
                                UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidClosed", "");
                            }
                        }

                        @Override
                        public void onR1EngageBannerClicked() {
                        }
                    });
                } else {
                    R1EngageLogger.info("Unity Engage", "Its Mobile Device");
                    R1AdServer.getInstance(r1NativeAdPlugin.activity).showBanner(bannerView, R1EngageBanner.BANNER_320_50, convertHashMapToBundle(keys), new R1EngageBanner.R1EngageBannerListener() {
                        @Override
                        public void onR1EngageBannerLoaded() {
                            R1EngageLogger.info("Unity Engage", "Banner is loaded");
                            UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidLoaded", "");
                        }

                        @Override
                        public void onR1EngageBannerFailedToLoad() {
                        }

                        @Override
                        public void onR1EngageBannerClosed() {
                            if (r1NativeAdPlugin.callbackHandlerName != null && !r1NativeAdPlugin.callbackHandlerName.isEmpty()) {
                                UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidClosed", "");
                            }
                        }

                        @Override
                        public void onR1EngageBannerClicked() {
                        }
                    });
                }

                r1NativeAdPlugin.activity.addContentView(bannerView, params);
            }
        });
    }

    /**
     * Does nothing until an instance with an Activity exists; otherwise it invalidates the content
     * root and asks for a new layout on the UI thread.
     */
    public static void refreshUI() {
        if (r1NativeAdPlugin != null && r1NativeAdPlugin.activity != null) {
            r1NativeAdPlugin.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The root can be null if the Activity has no content view yet, so the redraw
                    // is skipped in that case.
                    ViewGroup rootView = (ViewGroup) r1NativeAdPlugin.activity.findViewById(android.R.id.content);
                    if (rootView != null) {
                        rootView.invalidate();
                        rootView.postInvalidate();
                        rootView.requestLayout();
                    }
                }
            });
        }
    }

    /**
     * Asks the ad server for a full-screen interstitial built from the keys; Unity gets
     * onDidLoaded and, if a handler name is set, onDidClosed.
     */
    public static void showInterstitial(final HashMap<String, String> keys) {
        r1NativeAdPlugin.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Full-screen formats set this flag to false, and the banner paths set it to true.
                isBannerClicked = false;
                R1AdServer.getInstance(r1NativeAdPlugin.activity).showInterstitial(convertHashMapToBundle(keys), new R1EngageInterstitial.R1EngageInterstitialListener() {

                    @Override
                    public void onR1EngageInterstitialLoaded() {
                        UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidLoaded", "");
                    }

                    @Override
                    public void onR1EngageInterstitialFailedToLoad() {
                    }

                    @Override
                    public void onR1EngageInterstitialClosed() {
                        if (r1NativeAdPlugin.callbackHandlerName != null && !r1NativeAdPlugin.callbackHandlerName.isEmpty()) {
                            UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidClosed", "");
                        }
                    }

                    @Override
                    public void onR1EngageInterstitialClicked() {

                    }
                });
            }
        });
    }

    /**
     * Same flow as showInterstitial, using the offerwall format and its listener.
     */
    public static void showOfferwall(final HashMap<String, String> keys) {
        r1NativeAdPlugin.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isBannerClicked = false;
                R1AdServer.getInstance(r1NativeAdPlugin.activity).showOfferwall(convertHashMapToBundle(keys), new R1EngageOfferwall.R1EngageOfferwallListener() {

                    @Override
                    public void onR1EngageOfferwallLoaded() {
                        UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidLoaded", "");
                    }

                    @Override
                    public void onR1EngageOfferwallFailedToLoad() {

                    }

                    @Override
                    public void onR1EngageOfferwallClosed() {
                        if (r1NativeAdPlugin.callbackHandlerName != null && !r1NativeAdPlugin.callbackHandlerName.isEmpty()) {
                            UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidClosed", "");
                        }
                    }

                    @Override
                    public void onR1EngageOfferwallClicked() {

                    }
                });
            }
        });
    }

    /**
     * Same flow as showInterstitial, using the video format and its listener.
     */
    public static void showVideo(final HashMap<String, String> keys) {
        r1NativeAdPlugin.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                isBannerClicked = false;
                R1AdServer.getInstance(r1NativeAdPlugin.activity).showVideo(convertHashMapToBundle(keys), new R1EngageVideo.R1EngageVideoListener() {

                    @Override
                    public void onR1EngageVideoLoaded() {
                        UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidLoaded", "");
                    }

                    @Override
                    public void onR1EngageVideoFailedToLoad() {
                    }

                    @Override
                    public void onR1EngageVideoClosed() {
                        if (r1NativeAdPlugin.callbackHandlerName != null && !r1NativeAdPlugin.callbackHandlerName.isEmpty()) {
                            UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidClosed", "");
                        }
                    }

                    @Override
                    public void onR1EngageVideoClicked() {
                    }
                });
            }
        });
    }

    /**
     * Preloads a video without showing it and reports the result through onVideoAdDidPreload with
     * the string "true" or "false".
     */
    public static void preloadVideo(final HashMap<String, String> keys) {
        r1NativeAdPlugin.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isBannerClicked = false;
                R1AdServer.getInstance(r1NativeAdPlugin.activity).preloadVideo(convertHashMapToBundle(keys), new R1EngageVideo.R1EngagePreLoadVideoListener() {

                    @Override
                    public void onR1EngageVideoPreloaded() {
                        UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onVideoAdDidPreload", String.valueOf(true));
                    }

                    @Override
                    public void onR1EngageVideoFailedToPreLoad() {
                        UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onVideoAdDidPreload", String.valueOf(false));
                    }


                });
            }
        });
    }


    /**
     * Only sets the banner to GONE and leaves it attached; the next show call is what removes it
     * from the content view.
     */
    public static void hideBanner() {
        r1NativeAdPlugin.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bannerView != null) {
                    // The null check covers a call made before any banner was shown.
                    bannerView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Passes the age to the ad server; the Activity must already be set through setApplicationId.
     */
    public static void setAge(int age) {
        R1AdServer.getInstance(r1NativeAdPlugin.activity).setAge(age);
    }

    /**
     * Can run before setApplicationId, because it creates the instance if needed and stores only
     * the name.
     */
    public static void setCallbackHandlerName(String callbackHandlerName) {
        Log.println(Log.INFO, "Setting", " setting callback handler " + callbackHandlerName);
        if (null == r1NativeAdPlugin) {
            r1NativeAdPlugin = R1ConnectEngageAndroid.getInstance();
        }
        r1NativeAdPlugin.callbackHandlerName = callbackHandlerName;

    }

    /**
     * Passes the gender code through unchanged to the ad server, which is reached through the
     * stored Activity.
     */
    public static void setGender(int gender) {
        R1AdServer.getInstance(r1NativeAdPlugin.activity).setGender(gender);
    }

    /**
     * Passes the user id through unchanged to the ad server.
     */
    public static void setUserId(String userId) {
        R1AdServer.getInstance(r1NativeAdPlugin.activity).setUserId(userId);
    }

    /**
     * Copies each entry into a Bundle as a string extra; a null map gives an empty Bundle, and a
     * null value is stored as a null string under its key.
     */
    public static Bundle convertHashMapToBundle(HashMap<String, String> keyMap) {
        Bundle keysBundle = new Bundle();
        String key;
        String value;
        if (keyMap != null) {
            for (Iterator<String> iter = keyMap.keySet().iterator(); iter.hasNext(); ) {
                key = iter.next();
                value = keyMap.get(key);
                keysBundle.putString(key, value);
            }
        }
        return keysBundle;
    }

    /**
     * Asks the ad server to check for finished placements; results come back through
     * getCompletedEngagePlacementIds and getEarnedRewards only after enableEngage has registered
     * this instance.
     */
    public static void checkCompletion() {
        Log.i("Completion", "Check Completion called");
        R1AdServer.getInstance(r1NativeAdPlugin.activity).checkCompletions(r1NativeAdPlugin.activity);
    }

    @Override
    public void getCompletedEngagePlacementIds(ArrayList<String> trackIds) {
        StringBuilder trackIdListStr = new StringBuilder();
        for (int i = 0; i < trackIds.size(); i++) {
            trackIdListStr.append(trackIds.get(i));

            // The last index gets no comma; for a size of 3, commas follow indexes 0 and 1 only.
            if (i != trackIds.size() - 1) {

                trackIdListStr.append(",");
            }
        }
        // If no handler name was set, this stores CONNECT_PLUGIN permanently, so later messages
        // from the other callbacks also go to it.
        if (null == r1NativeAdPlugin.callbackHandlerName) {
            r1NativeAdPlugin.callbackHandlerName = CONNECT_PLUGIN;
        }
        UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidReceiveCompletedOffers", trackIdListStr.toString());
    }

    @Override
    public void getEarnedRewards(int rewards) {

        UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidReceiveNewReward", String.valueOf(rewards));
    }

}
