package com.valdedex.geofence_sdk.geofence;

import com.google.android.gms.location.Geofence;
import com.valdedex.beacon.Region;

public class R1Geofence {
    private static final String TYPE_BEACON = "Beacon";

    private String mId;
    private double mLatitude;
    private double mLongitude;
    private float mRadius;
    private String mType;
    private String mName;
    private Region mRegion;
    private boolean mDirty;

    public R1Geofence(String id, double lat, double lng, float radius, String type, String uuid, String minor, String major, String name) {
        mId = id;
        mLatitude = lat;
        mLongitude = lng;
        mRadius = radius;
        mType = type;
        mName = name;
        if (TYPE_BEACON.equals(type)) {
            mRegion = new Region(id, uuid, Integer.valueOf(major), Integer.valueOf(minor));
        }
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public int getTransitionType() {
        return Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
    }

    public Region getRegion() {
        return mRegion;
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    public boolean isDirty() {
        return mDirty;
    }

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(mId)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(getTransitionType())
                .build();
    }
}
