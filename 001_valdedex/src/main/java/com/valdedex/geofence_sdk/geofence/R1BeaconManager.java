/*
 * Wraps the beacon library's BeaconManager in a process-wide singleton that serves as its own
 * BeaconConsumer. Call initR1BeaconService first. Most methods quietly return false or do nothing
 * while the manager is null, but the scan-mode methods and the start/stop monitoring helpers use
 * it directly. After bindConsumer, onIBeaconServiceConnect starts monitoring every beacon geofence
 * held by R1GeofenceManager. It also installs a notifier that turns each enter or exit into a log
 * event, a queued network event, a local notification and a listener callback. Whether a Region is
 * already monitored is tracked by that Region's own isMonitored flag.
 */
package com.valdedex.geofence_sdk.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.RemoteException;

import com.valdedex.beacon.BeaconConsumer;
import com.valdedex.beacon.BeaconManager;
import com.valdedex.beacon.MonitorNotifier;
import com.valdedex.beacon.Region;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import java.util.ArrayList;

public class R1BeaconManager implements BeaconConsumer {
    static OutputLogger logger = new OutputLogger(R1BeaconManager.class.getName());
    private static R1BeaconManager mInstance;
    private BeaconManager mIBeaconManager;
    private Context mContext;
    /**
     * Only onIBeaconServiceConnect writes this flag, setting it to true, and no code in this class
     * resets it. It is volatile so that callers on other threads see the update.
     */
    private volatile boolean isBeaconServiceConnected;

    /**
     * The singleton is created without a Context, so nothing beacon-related works until
     * initR1BeaconService supplies one.
     */
    public static synchronized R1BeaconManager getInstance() {
        if (mInstance == null) {
            mInstance = new R1BeaconManager();
        }
        return mInstance;
    }

    private R1BeaconManager() {

    }

    /**
     * Does nothing before initR1BeaconService. Binding is what leads to onIBeaconServiceConnect,
     * where monitoring actually begins.
     */
    public void bindConsumer() {
        if (mIBeaconManager != null) {
            mIBeaconManager.bind(this);
        }
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
        return false;
    }

    @Override
    public Context getApplicationContext() {
        return mContext;
    }

    /**
     * Every call replaces the stored Context, but the BeaconManager is fetched only on the first
     * call, so later contexts do not change which manager is used.
     */
    public void initR1BeaconService(Context context) {
        mContext = context;
        if (mIBeaconManager == null) {
            mIBeaconManager = BeaconManager.getInstanceForApplication(mContext);
        }
    }

    public boolean isBeaconServiceConnected() {
        return isBeaconServiceConnected;
    }

    public boolean isBluetoothOn() {
        if (mIBeaconManager != null) {
            return mIBeaconManager.checkAvailability();
        }
        return false;
    }

    public boolean isDeviceSupportingBeacon() {
        if (mIBeaconManager != null) {
            return mIBeaconManager.isDeviceSupported();
        }
        return false;
    }

    public boolean isBound() {
        if (mIBeaconManager != null) {
            return mIBeaconManager.isBound(this);
        }
        return false;
    }

    /**
     * The Region's isMonitored flag stops a region from being started twice across calls. The
     * listener still receives the whole list passed in, including regions that were already
     * monitored, and only when a listener is registered.
     */
    protected void monitorBeconList(ArrayList<R1Geofence> mBeaconList) {
        for (R1Geofence geofence : mBeaconList) {
            if (geofence.getRegion() != null && !geofence.getRegion().isMonitored()) {
                logger.info("Beacon:Since service connected. Adding regions to be monitored " + geofence.getRegion().getUniqueId());
                startMonitorRegion(geofence.getRegion());
                geofence.getRegion().setMonitored(true);
            }
        }

        if (R1GeofenceSDKManager.getInstance().getR1GeofenceListener() != null) {
            R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1GeofencesAdded(mBeaconList);
        }
    }

    @Override
    public void onIBeaconServiceConnect() {
        isBeaconServiceConnected = true;
        logger.info("Beacon:Bluetooth Service Connected");

        // This is a fresh list built from the geofence map and filtered to type "Beacon", so it
        // holds every beacon known at connect time, not only new ones.
        ArrayList<R1Geofence> mBeaconList = R1GeofenceManager.getInstance().getBeaconList();
        monitorBeconList(mBeaconList);
        // Each reconnect installs a new notifier that replaces the previous one.
        mIBeaconManager.setMonitorNotifier(new MonitorNotifier() {

            @Override
            public void didEnterRegion(Region region) {
                logger.info("Beacon:Enter beacon region " + region.getProximityUuid());
                // Every lookup in this callback keys the geofence map by the region's unique id,
                // so region ids must match the geofence ids held by R1GeofenceManager.
                R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Transition", "Enter Fired:", R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()).getName()));

                // When the location client is not connected, the event is still queued, with a
                // null location.
                Location mLocation = null;
                if (R1LocationClient.getInstance().getLocationClient().isConnected()) {
                    mLocation = R1LocationClient.getInstance().getLocationClient().getLastLocation();
                }
                R1EventManager.getInstance().addEventToList("Enter", region.getUniqueId(), mLocation);
                // Queues the event, then immediately asks the network manager to process its
                // requests.
                R1NetworkManager.getInstance().processRequest();

                R1LocalNotification.getInstance().sendNotification(region.getUniqueId(), "Enter", R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()).getName());

                if (R1GeofenceSDKManager.getInstance().getR1GeofenceListener() != null) {
                    R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1GeofenceEntry(R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()));
                }
            }

            @Override
            public void didExitRegion(Region region) {
                // Mirrors didEnterRegion step for step, with the label "Exit" in place of "Enter".
                logger.info("Beacon:Exit from beacon region " + region.getProximityUuid());
                R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Transition", "Exit Fired:", R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()).getName()));

                Location mLocation = null;
                if (R1LocationClient.getInstance().getLocationClient().isConnected()) {
                    mLocation = R1LocationClient.getInstance().getLocationClient().getLastLocation();
                }
                R1EventManager.getInstance().addEventToList("Exit", region.getUniqueId(), mLocation);
                R1NetworkManager.getInstance().processRequest();

                R1LocalNotification.getInstance().sendNotification(region.getUniqueId(), "Exit", R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()).getName());

                if (R1GeofenceSDKManager.getInstance().getR1GeofenceListener() != null) {
                    R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1GeofenceExit(R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()));
                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {

            }

        });
    }

    /**
     * Unlike the guarded methods, this one needs initR1BeaconService to have run. When
     * checkAvailability is false, the same check isBluetoothOn uses, the scan mode is left
     * unchanged.
     */
    public void scanInBackgroundMode() {

        if (mIBeaconManager.checkAvailability()) {
            mIBeaconManager.setBackgroundMode(mInstance, true);
        }
    }

    public void scanInForegroundMode() {

        if (mIBeaconManager.checkAvailability()) {
            mIBeaconManager.setBackgroundMode(mInstance, false);
        }
    }

    /**
     * Unbinds only while bound, so calling it repeatedly or before binding does nothing.
     */
    public void unbindCosumer() {
        if (mIBeaconManager != null && mIBeaconManager.isBound(this)) {
            mIBeaconManager.unBind(this);
        }
    }

    @Override
    public void unbindService(ServiceConnection connection) {


    }

    /**
     * Monitored regions are removed before the consumer is unbound.
     */
    public void cleanup() {
        removeAllDevicesFromMonitor();
        unbindCosumer();
    }

    private void startMonitorRegion(Region region) {
        try {
            // The contains check relies on Region equality to avoid asking the library to start a
            // region it is already monitoring.
            if (!mIBeaconManager.getMonitoredRegions().contains(region)) {
                mIBeaconManager.startMonitoringBeaconsInRegion(region);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void removeAllDevicesFromMonitor() {
        if (mIBeaconManager != null) {
            try {
                mIBeaconManager.removeAllMonitoredRegions();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    void stopMonitorRegion(Region region) {
        try {
            mIBeaconManager.stopMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
