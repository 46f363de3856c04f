/*
 * Stand-in for the beacon library's BeaconManager (beacon scanning on a Bluetooth device with Bluetooth on). One per
 * application. bind() connects a consumer at once; the manager keeps the regions it is told to monitor, the bound
 * consumers, the monitor notifier and the scan mode. A test or the example reports that the device entered or left
 * a region through the notifier (getMonitorNotifier()).
 */
package com.valdedex.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BeaconManager {
    private static BeaconManager instance;

    private final List<BeaconConsumer> consumers = new ArrayList<BeaconConsumer>();
    private final List<Region> monitoredRegions = new ArrayList<Region>();
    private MonitorNotifier monitorNotifier;
    private boolean backgroundMode;

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    private BeaconManager() {
    }

    public void bind(BeaconConsumer consumer) {
        synchronized (this) {
            if (consumers.contains(consumer)) {
                return;
            }
            consumers.add(consumer);
        }
        consumer.onIBeaconServiceConnect();
    }

    public synchronized void unBind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            monitoredRegions.clear();
        }
    }

    public synchronized boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public boolean checkAvailability() {
        return true;
    }

    public boolean isDeviceSupported() {
        return true;
    }

    public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public synchronized MonitorNotifier getMonitorNotifier() {
        return monitorNotifier;
    }

    public synchronized void setBackgroundMode(BeaconConsumer consumer, boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public synchronized Collection<Region> getMonitoredRegions() {
        return new ArrayList<Region>(monitoredRegions);
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        if (consumers.isEmpty()) {
            throw new RemoteException("The beacon service is not bound");
        }
        if (!monitoredRegions.contains(region)) {
            monitoredRegions.add(region);
        }
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
    }

    public synchronized void removeAllMonitoredRegions() throws RemoteException {
        monitoredRegions.clear();
    }
}
