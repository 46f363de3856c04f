/*
 * Relays ad events, posted as local broadcasts, to a listener for a full-screen ad: the static
 * sendBroadcast methods post a bare action intent through LocalBroadcastManager, register
 * subscribes an instance to the shared action filter, and onReceive routes each action to onClick,
 * onLoad, onFailedToLoad or onClose. Each of those picks the callback by which listener interface
 * mListener implements: interstitial, then offerwall, then video. onLoad also reports to the ad
 * proxy, and onClose detaches the receiver, so one registration normally lasts until the ad
 * closes.
 */
package com.valdedex.engage.publisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.valdedex.engage.mediation.R1AdProxy;

/**
 * Internal broadcast receiver for communication purposes between the app and ad
 */
public class R1InternalEventBroadcastReceiver extends BroadcastReceiver {
    /**
     * Key for identifying broadcast messages.
     */
    static final String BROADCAST_IDENTIFIER_KEY = "r1broadcast";

    private Context mContext;
    /**
     * Shared by every instance and built only by the first constructor that finds it null, so all
     * receivers listen for the same five actions.
     */
    private static IntentFilter sIntentFilter;
    private static final String EVENT_NAME = "event_name";

    public static final String ACTION_AD_FAIL = "com.engage.action.ad.fail";
    public static final String ACTION_AD_LOAD = "com.engage.action.ad.load";
    public static final String ACTION_AD_CLOSE = "com.engage.action.ad.close";
    public static final String ACTION_AD_CLICK = "com.engage.action.ad.click";
    public static final String ACTION_AD_COMPLETED = "com.engage.action.ad.completed";

    /**
     * A listener that implements none of the three full-screen listener interfaces receives no
     * callbacks at all.
     */
    private R1EngageAdListener mListener;

    /**
     * Tags the proxy notification in onLoad with the network name; it is built per instance but
     * never changes after the constructor.
     */
    private Bundle adNetworkBundle;


    R1InternalEventBroadcastReceiver(R1EngageAdListener listener) {
        mListener = listener;
        adNetworkBundle = new Bundle();
        adNetworkBundle.putString("Ad Network Name", "engage");
        if (sIntentFilter == null) {
            sIntentFilter = new IntentFilter();
            sIntentFilter.addAction(ACTION_AD_CLICK);
            sIntentFilter.addAction(ACTION_AD_CLOSE);
            sIntentFilter.addAction(ACTION_AD_FAIL);
            sIntentFilter.addAction(ACTION_AD_LOAD);
            sIntentFilter.addAction(ACTION_AD_COMPLETED);
        }
    }

    /**
     * Sends through the application context's LocalBroadcastManager, so only receivers registered
     * in this process see the event.
     */
    public static void sendBroadcast(String action, Context context) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Attaches the count under the "rewards" extra; onReceive in this class does not read it.
     */
    public static void sendBroadcast(String action, Context context, int rewards) {
        Intent intent = new Intent(action);
        intent.putExtra("rewards", rewards);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public void onClick() {
        // The checks run in a fixed order, so a listener implementing more than one of these
        // interfaces is only told through the first that matches.
        if (mListener instanceof R1EngageInterstitial.R1EngageInterstitialListener)
            ((R1EngageInterstitial.R1EngageInterstitialListener) mListener).onR1EngageInterstitialClicked();
        else if (mListener instanceof R1EngageOfferwall.R1EngageOfferwallListener)
            ((R1EngageOfferwall.R1EngageOfferwallListener) mListener).onR1EngageOfferwallClicked();
        else if (mListener instanceof R1EngageVideo.R1EngageVideoListener)
            ((R1EngageVideo.R1EngageVideoListener) mListener).onR1EngageVideoClicked();
    }

    public void onLoad() {
        if (mListener instanceof R1EngageInterstitial.R1EngageInterstitialListener) {
            ((R1EngageInterstitial.R1EngageInterstitialListener) mListener).onR1EngageInterstitialLoaded();
            // The first argument is 1, 2 or 3 for interstitial, offerwall and video, matching the
            // ad type extras those classes put on their launch intents.
            R1AdProxy.getInstance().notifyAdProxy(1, "adLoaded", adNetworkBundle, mListener);
        } else if (mListener instanceof R1EngageOfferwall.R1EngageOfferwallListener) {
            ((R1EngageOfferwall.R1EngageOfferwallListener) mListener).onR1EngageOfferwallLoaded();
            R1AdProxy.getInstance().notifyAdProxy(2, "adLoaded", adNetworkBundle, mListener);
        }else if (mListener instanceof R1EngageVideo.R1EngageVideoListener) {
            ((R1EngageVideo.R1EngageVideoListener) mListener).onR1EngageVideoLoaded();
            R1AdProxy.getInstance().notifyAdProxy(3, "adLoaded", adNetworkBundle, mListener);
        }
    }

    public void onFailedToLoad() {
        if (mListener instanceof R1EngageInterstitial.R1EngageInterstitialListener)
            ((R1EngageInterstitial.R1EngageInterstitialListener) mListener).onR1EngageInterstitialFailedToLoad();
        else if (mListener instanceof R1EngageOfferwall.R1EngageOfferwallListener)
            ((R1EngageOfferwall.R1EngageOfferwallListener) mListener).onR1EngageOfferwallFailedToLoad();
        else if (mListener instanceof R1EngageVideo.R1EngageVideoListener)
            ((R1EngageVideo.R1EngageVideoListener) mListener).onR1EngageVideoFailedToLoad();
    }

    public void onClose() {
        if (mListener instanceof R1EngageInterstitial.R1EngageInterstitialListener)
            ((R1EngageInterstitial.R1EngageInterstitialListener) mListener).onR1EngageInterstitialClosed();
        else if (mListener instanceof R1EngageOfferwall.R1EngageOfferwallListener)
            ((R1EngageOfferwall.R1EngageOfferwallListener) mListener).onR1EngageOfferwallClosed();
        else if (mListener instanceof R1EngageVideo.R1EngageVideoListener)
            ((R1EngageVideo.R1EngageVideoListener) mListener).onR1EngageVideoClosed();

        // Unregistering after the close callback means any later broadcasts are ignored until
        // register is called again.
        unregister();
    }

    /**
     * The context is kept so unregister can reach the same LocalBroadcastManager instance.
     */
    public void register(Context context) {
        mContext = context;
        LocalBroadcastManager.getInstance(mContext).registerReceiver(this, sIntentFilter);
    }

    public void unregister() {
        // Clearing mContext makes a second unregister, such as one after onClose, do nothing.
        if(mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
            mContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String actionName = intent.getAction();
        // ACTION_AD_COMPLETED passes the filter but matches no branch here, so it is dropped.
        if (actionName.equals(ACTION_AD_CLICK)) {
            onClick();
        } else if (actionName.equals(ACTION_AD_LOAD)) {
            onLoad();
        } else if (actionName.equals(ACTION_AD_FAIL)) {
            onFailedToLoad();
        } else if (actionName.equals(ACTION_AD_CLOSE)) {
            onClose();
        }
    }
}
