/*
 * Stand-in for the beacon library's Region (beacon scanning on a Bluetooth device): the beacons with a proximity
 * uuid, major and minor value, known by a unique id.
 */
package com.valdedex.beacon;

public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;
    private boolean monitored;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public boolean isMonitored() {
        return monitored;
    }

    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return uniqueId + " " + proximityUuid + " " + major + "/" + minor;
    }
}
