/*
 * The example app's screen. It uses the SDK as an app developer would: the first
 * R1PushConfig.getInstance(this) starts the SDK from assets/r1connect.properties, the screen's
 * start and stop go to R1Emitter, it emits its own analytics events, it connects push, and it
 * shows a banner and an interstitial. Geofencing is on in its properties; the screen is its listener.
 */
package com.valdedex.example;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.R1EngageBanner;
import com.valdedex.engage.publisher.R1EngageInterstitial;
import com.valdedex.geofence_sdk.R1GeofenceListener;
import com.valdedex.geofence_sdk.geofence.R1Geofence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ExampleActivity extends Activity implements R1EngageBanner.R1EngageBannerListener,
        R1EngageInterstitial.R1EngageInterstitialListener, R1Push.OnOpenListener, R1GeofenceListener {

    /** The ad listener's calls, for the run to print. */
    static final List<String> adCalls = Collections.synchronizedList(new ArrayList<String>());
    /** The push open listener's calls, for the run to print. */
    static final List<String> pushCalls = Collections.synchronizedList(new ArrayList<String>());
    /** The geofencing listener's calls, for the run to print. */
    static final List<String> geofenceCalls = Collections.synchronizedList(new ArrayList<String>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        R1PushConfig.getInstance(this);

        // Push: the notification icon, hear when a notification is opened, and connect (GCM registration, then the
        // device's parameters go to the push API)
        R1PushConfig.getInstance(this).setNotificationIconResourceId(android.R.drawable.stat_notify_chat);
        R1Push.getInstance(this).setOnOpenListener(this);
        R1Push.getInstance(this).connect(this);

        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("level", 3);
        fields.put("score", 1200);
        R1Emitter.getInstance().emitEvent("Level Completed", fields);
        R1Emitter.getInstance().emitAppScreen("example", "Home", "main", "start", "Welcome", fields);

        // Ads: a banner in the screen and an interstitial, each for the app's placement on the ad network
        FrameLayout banner = new FrameLayout(this);
        setContentView(banner);
        Bundle bannerPlacement = new Bundle();
        bannerPlacement.putString("engage", "example-banner");
        R1AdServer.getInstance(this).showBanner(banner, R1EngageBanner.BANNER_320_50, bannerPlacement, this);
        Bundle interstitialPlacement = new Bundle();
        interstitialPlacement.putString("engage", "example-interstitial");
        R1AdServer.getInstance(this).showInterstitial(interstitialPlacement, this);
    }

    public void onR1EngageBannerLoaded() { adCalls.add("banner loaded"); }
    public void onR1EngageBannerFailedToLoad() { adCalls.add("banner failed to load"); }
    public void onR1EngageBannerClicked() { adCalls.add("banner clicked"); }
    public void onR1EngageBannerClosed() { adCalls.add("banner closed"); }
    public void onR1EngageInterstitialLoaded() { adCalls.add("interstitial loaded"); }
    public void onR1EngageInterstitialFailedToLoad() { adCalls.add("interstitial failed to load"); }
    public void onR1EngageInterstitialClicked() { adCalls.add("interstitial clicked"); }
    public void onR1EngageInterstitialClosed() { adCalls.add("interstitial closed"); }
    public void opened() { pushCalls.add("notification opened"); }
    public void onR1GeofencesAdded(ArrayList<R1Geofence> geofences) { geofenceCalls.add("added " + names(geofences)); }
    public void onR1GeofencesRemoved(ArrayList<R1Geofence> geofences) { geofenceCalls.add("removed " + names(geofences)); }
    public void onR1GeofenceEntry(R1Geofence geofence) { geofenceCalls.add("entered " + geofence.getName()); }
    public void onR1GeofenceExit(R1Geofence geofence) { geofenceCalls.add("left " + geofence.getName()); }
    public void onR1LocationUpdate(Location location) { geofenceCalls.add("location " + location.getLatitude() + "," + location.getLongitude()); }

    private static List<String> names(List<R1Geofence> geofences) {
        List<String> names = new ArrayList<String>();
        for (R1Geofence geofence : geofences) {
            names.add(geofence.getName());
        }
        return names;
    }

    @Override
    protected void onStart() {
        super.onStart();
        R1Emitter.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        R1Emitter.getInstance().onStop(this);
    }
}
