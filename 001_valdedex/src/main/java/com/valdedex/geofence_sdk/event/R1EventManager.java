package com.valdedex.geofence_sdk.event;

import android.location.Location;

import com.valdedex.geofence_sdk.R1Utils;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of the location and transition events waiting for the next batch.
 */
public class R1EventManager {
    private static R1EventManager sInstance;
    private ArrayList<JSONObject> mEventList = new ArrayList<JSONObject>();
    private int mSentCount;

    public static synchronized R1EventManager getInstance() {
        if (sInstance == null) {
            sInstance = new R1EventManager();
        }
        return sInstance;
    }

    private R1EventManager() {
    }

    public void addEventToList(String type, Location location) {
        addEventToList(type, null, location);
    }

    public synchronized void addEventToList(String type, String fenceId, Location location) {
        JSONObject event = new JSONObject();
        try {
            event.put("event_type", type);
            event.put("region_id", fenceId);
            if (location != null) {
                event.put("lat", location.getLatitude());
                event.put("lng", location.getLongitude());
                event.put("accuracy", location.getAccuracy());
            }
            event.put("timestamp", R1Utils.getFormattedTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The oldest event makes room when the queue is full
        while (mEventList.size() >= R1GeofencePolicy.getInstance().getMaxQueueSize() && !mEventList.isEmpty()) {
            mEventList.remove(0);
            if (mSentCount > 0) {
                mSentCount--;
            }
        }
        mEventList.add(event);
    }

    public synchronized JSONArray createJSONArrayFromEventList() {
        JSONArray batch = new JSONArray();
        mSentCount = Math.min(mEventList.size(), R1GeofencePolicy.getInstance().getMaxBatchSize());
        for (int i = 0; i < mSentCount; i++) {
            batch.put(mEventList.get(i));
        }
        return batch;
    }

    public synchronized void updateListAfterResponse() {
        mEventList.subList(0, mSentCount).clear();
        mSentCount = 0;
    }

    public synchronized boolean hasEventToProcess() {
        return !mEventList.isEmpty();
    }
}
