package com.valdedex.geofence_sdk;

import android.app.Activity;
import android.location.Location;

import com.valdedex.geofence_sdk.geofence.R1Geofence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An app's Activity that listens to the geofencing SDK: it writes down each call it hears.
 */
public class ListeningActivity extends Activity implements R1GeofenceListener {

    public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void onR1GeofencesAdded(ArrayList<R1Geofence> geofences) {
        heard.add("added " + ids(geofences));
    }

    @Override
    public void onR1GeofencesRemoved(ArrayList<R1Geofence> geofences) {
        heard.add("removed " + ids(geofences));
    }

    @Override
    public void onR1GeofenceEntry(R1Geofence geofence) {
        heard.add("enter " + geofence.getId());
    }

    @Override
    public void onR1GeofenceExit(R1Geofence geofence) {
        heard.add("exit " + geofence.getId());
    }

    @Override
    public void onR1LocationUpdate(Location location) {
        heard.add("location " + location.getLatitude() + "," + location.getLongitude());
    }

    private static List<String> ids(List<R1Geofence> geofences) {
        List<String> ids = new ArrayList<String>();
        for (R1Geofence geofence : geofences) {
            ids.add(geofence == null ? null : geofence.getId());
        }
        Collections.sort(ids, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        return ids;
    }
}
