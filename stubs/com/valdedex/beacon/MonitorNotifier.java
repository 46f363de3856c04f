/*
 * Stand-in for the beacon library's MonitorNotifier (beacon scanning on a Bluetooth device): hears the device enter
 * and leave monitored beacon regions.
 */
package com.valdedex.beacon;

public interface MonitorNotifier {
    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
