/*
 * Holds the geofences in memory keyed by id, mirrors them into SharedPreferences, and reconciles
 * them against server responses. initGeofenceManager must run first: it creates the requester and
 * remover, takes the shared preferences and reloads cached geofences. Each geofence is stored as
 * separate per-field keys, plus one "id" key that joins all ids, each followed by ":".
 * updateGeofencesFromResponse does a dirty-flag mark and sweep: it marks every entry dirty, clears
 * the flag for ids in the response and creates the new ones. New non-beacon geofences go to the
 * requester, and entries still dirty go to the remover. Beacon geofences are handed to
 * R1BeaconManager, which either binds or monitors them.
 */
package com.valdedex.geofence_sdk.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.valdedex.geofence_sdk.R1LocalCache;
import com.valdedex.geofence_sdk.log.OutputLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1GeofenceManager {
    private static R1GeofenceManager sInstance;
    public OutputLogger logger = new OutputLogger(getClass().getName());
    private R1GeofenceRequester mR1GeofenceRequester;
    private R1GeofenceRemover mR1GeofenceRemover;
    /**
     * Keyed by geofence id. It is a concurrent map, so iterating it while entries are added or
     * removed does not throw.
     */
    private ConcurrentHashMap<String, R1Geofence> mR1GeofenceMap;
    private SharedPreferences mR1Prefs;

    /**
     * Preference key holding the joined id list that updateGeofencesFromLocalCache splits on
     * DELIMITER.
     */
    private static final String GEOFENCE_IDs = "id";
    private final String DELIMITER = ":";

    public static synchronized R1GeofenceManager getInstance() {
        if (sInstance == null) {
            sInstance = new R1GeofenceManager();
        }
        return sInstance;
    }

    private R1GeofenceManager() {
        mR1GeofenceMap = new ConcurrentHashMap<String, R1Geofence>();
    }

    /**
     * The type match is exact and case-sensitive against "Beacon". The method works from a copied
     * snapshot of the map.
     */
    protected ArrayList<R1Geofence> getBeaconList() {
        Iterator<R1Geofence> mIterator = getR1GeofenceListFromMap().iterator();
        ArrayList<R1Geofence> mBeaconList = new ArrayList<R1Geofence>();

        while (mIterator.hasNext()) {
            R1Geofence mGeofence = mIterator.next();
            if (mGeofence.getType().equals("Beacon")) {
                mBeaconList.add(mGeofence);
            }
        }

        return mBeaconList;
    }


    public void initGeofenceManager(Context context) {

        logger.info("Initializing Geofence Manager");
        mR1GeofenceRequester = new R1GeofenceRequester(context);
        mR1GeofenceRemover = new R1GeofenceRemover(context);
        mR1Prefs = R1LocalCache.getInstance().getSharedPrefInstance();
        updateGeofencesFromLocalCache();
    }

    /**
     * Returns a new list, so callers can iterate it while the map changes. The R1Geofence objects
     * inside are the same instances the map holds.
     */
    public ArrayList<R1Geofence> getR1GeofenceListFromMap() {
        ArrayList<R1Geofence> mGeofenceList = new ArrayList<R1Geofence>();
        mGeofenceList.addAll(mR1GeofenceMap.values());
        return mGeofenceList;

    }

    public R1Geofence getR1Geofence(String id) {
        return mR1GeofenceMap.get(id);

    }

    /**
     * Rewrites the stored id list so a later reload skips this id. Its per-field keys are removed
     * separately by removeGeofenceFromStore.
     */
    R1Geofence removeR1Geofence(String id) {
        R1Geofence mRemoved = mR1GeofenceMap.remove(id);
        addGeofenceIdsToStore();
        return mRemoved;
    }

    void clearR1GeofenceMap() {
        if (mR1GeofenceMap != null) {
            mR1GeofenceMap.clear();
        }

    }

    /**
     * The -999 defaults act as absence markers: a geofence is rebuilt only if latitude, longitude,
     * radius and transition type are all present. The transition type serves only that presence
     * check and is not passed on. Missing minor or major values default to 0 and become "0".
     * Latitude and longitude come back at float precision, about seven significant digits.
     */
    protected R1Geofence getGeofenceFromStore(String id) {

        double mLat = mR1Prefs.getFloat(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_LATITUDE"), -999);
        double mLng = mR1Prefs.getFloat(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_LONGITUDE"), -999);
        float mRadius = mR1Prefs.getFloat(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_RADIUS"), -999);
        int mTransType = mR1Prefs.getInt(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_TRANSITION_TYPE"), -999);
        String mType = mR1Prefs.getString(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_TYPE"), "");
        String mUUid = mR1Prefs.getString(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_UUID"), "");
        int mMinor = mR1Prefs.getInt(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_MINOR_VALUE"), 0);
        int mMajor = mR1Prefs.getInt(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_MAJOR_VALUE"), 0);
        String mName = mR1Prefs.getString(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_NAME"), "");
        if (mLat != -999 && mLng != -999 && mRadius != -999 && mTransType != -999) {
            return new R1Geofence(id, mLat, mLng, mRadius, mType, mUUid, String.valueOf(mMinor), String.valueOf(mMajor), mName);
        }
        return null;

    }

    /**
     * Latitude and longitude are narrowed from double to float before storage. The UUID, minor and
     * major keys are written only when the geofence has a Region, otherwise they keep whatever was
     * stored before. commit writes synchronously.
     */
    void addGeofenceToStore(String id, R1Geofence mR1geofence) {

        SharedPreferences.Editor editor = mR1Prefs.edit();
        editor.putFloat(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_LATITUDE"), (float) mR1geofence.getLatitude());
        editor.putFloat(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_LONGITUDE"), (float) mR1geofence.getLongitude());
        editor.putFloat(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_RADIUS"), mR1geofence.getRadius());
        editor.putInt(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_TRANSITION_TYPE"), mR1geofence.getTransitionType());
        editor.putString(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_TYPE"), mR1geofence.getType());
        editor.putString(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_NAME"), mR1geofence.getName());
        if (mR1geofence.getRegion() != null) {
            editor.putString(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_UUID"), mR1geofence.getRegion().getProximityUuid());
            editor.putInt(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_MINOR_VALUE"), mR1geofence.getRegion().getMinor());
            editor.putInt(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_MAJOR_VALUE"), mR1geofence.getRegion().getMajor());
        }
        editor.commit();


    }

    protected void removeGeofenceFromStore(String id, R1Geofence mR1geofence) {

        SharedPreferences.Editor editor = mR1Prefs.edit();
        editor.remove(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_LATITUDE"));
        editor.remove(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_LONGITUDE"));
        editor.remove(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_RADIUS"));
        editor.remove(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_TRANSITION_TYPE"));
        editor.remove(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_TYPE"));
        if (mR1geofence.getRegion() != null) {
            editor.remove(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_UUID"));
            editor.remove(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_MINOR_VALUE"));
            editor.remove(getGeofenceFieldKey(id, "com.valdedex.geofence_sdk.KEY_MAJOR_VALUE"));
        }
        editor.commit();


    }


    // The remover's result tells the listener the regions in the map, then clears it
    public void cleanup() {
        // editor.clear removes every key in the preferences instance obtained from R1LocalCache,
        // not just the geofence keys.
        clearAllGeofenceFromStore();
        // When initGeofenceManager never ran, the requester is null and only the in-memory map is
        // cleared.
        if (mR1GeofenceRequester != null) {
            mR1GeofenceRemover.removeGeofencesByIntent(mR1GeofenceRequester.getRequestPendingIntent());
            mR1GeofenceRequester.clearGeofenceFromList();
        } else {
            clearR1GeofenceMap();
        }
    }

    void clearAllGeofenceFromStore() {
        if (mR1Prefs != null) {
            SharedPreferences.Editor editor = mR1Prefs.edit();
            editor.clear();
            editor.commit();
        }

    }

    /**
     * For example, id "42" and field "com.valdedex.geofence_sdk.KEY_RADIUS" produce
     * "com.valdedex.geofence_sdk.KEY42_com.valdedex.geofence_sdk.KEY_RADIUS".
     */
    private String getGeofenceFieldKey(String id, String fieldName) {
        return "com.valdedex.geofence_sdk.KEY" + id + "_" + fieldName;
    }

    private void makeGeofenceListDirty() {
        for (Map.Entry<String, R1Geofence> entry : mR1GeofenceMap.entrySet()) {
            entry.getValue().setDirty(true);
        }
    }

    /**
     * Throws NullPointerException if called before initGeofenceManager, because the requester and
     * preferences are used unguarded.
     */
    public void updateGeofencesFromResponse(JSONArray mResponseArr) throws JSONException, RemoteException {
        boolean isBeaconIdDetected = false;
        ArrayList<R1Geofence> mNewBeaconList = new ArrayList<R1Geofence>();
        if (mResponseArr.length() > 0) {
            // For example, with map {A, B} and response [B, C]: A stays dirty and is sent to the
            // remover, B is kept, and C is created, stored and registered.
            makeGeofenceListDirty();
            // Clearing the requester's list first means addGeofences registers only the non-beacon
            // geofences that are new in this response.
            mR1GeofenceRequester.clearGeofenceFromList();
            logger.info("Geofence map has " + mR1GeofenceMap.size());
            for (int i = 0; i < mResponseArr.length(); i++) {
                String mGeoFenceId = mResponseArr.getJSONObject(i).optString("id");
                String mType = mResponseArr.getJSONObject(i).optString("type");
                // Set for any beacon in the response, new or existing. It later decides between
                // binding and unbinding the beacon consumer.
                if (mType.equals("Beacon")) {
                    isBeaconIdDetected = true;
                }
                // Existing ids keep their old field values; only the dirty flag changes.
                if (mR1GeofenceMap.containsKey(mGeoFenceId)) {
                    mR1GeofenceMap.get(mGeoFenceId).setDirty(false);

                } else {
                    R1Geofence mR1NewGeofenceItem = createR1GeofenceFromArr(mResponseArr.getJSONObject(i));
                    mR1GeofenceMap.put(mR1NewGeofenceItem.getId(), mR1NewGeofenceItem);
                    addGeofenceToStore(mR1NewGeofenceItem.getId(), mR1NewGeofenceItem);
                    logger.info("New Geofence  going to be added " + mR1NewGeofenceItem.getName());
                    if (!mR1NewGeofenceItem.getType().equals("Beacon")) {
                        mR1GeofenceRequester.addGeofenceToList(mR1NewGeofenceItem.toGeofence());
                    } else {
                        mNewBeaconList.add(mR1NewGeofenceItem);
                    }
                }
            }
            // updateGeofences also deletes the stored field keys of each dirty entry before its id
            // is handed to the remover.
            mR1GeofenceRemover.removeGeofencesById(updateGeofences());
            mR1GeofenceRequester.addGeofences();


        } else {
            logger.info("Clearing all Geofences");
            mR1GeofenceRemover.removeGeofencesByIntent(mR1GeofenceRequester.getRequestPendingIntent());
            mR1GeofenceRequester.clearGeofenceFromList();
            R1BeaconManager.getInstance().removeAllDevicesFromMonitor();


        }
        // Runs on both branches and rewrites the id list from the current map keys.
        addGeofenceIdsToStore();
        updateBeaconRegistration(isBeaconIdDetected, mNewBeaconList);


    }

    /**
     * For example, keys A and B become "A:B:", in the map's iteration order, with a trailing
     * delimiter after each id.
     */
    private void addGeofenceIdsToStore() {


        SharedPreferences.Editor editor = mR1Prefs.edit();

        Set<String> mKeySet = mR1GeofenceMap.keySet();
        Iterator<String> mKey = mKeySet.iterator();
        StringBuffer mBuf = new StringBuffer();

        while (mKey.hasNext()) {
            mBuf.append(mKey.next());
            mBuf.append(DELIMITER);
        }
        editor.putString(GEOFENCE_IDs, mBuf.toString());
        editor.commit();
    }

    public void updateGeofencesFromLocalCache() {
        String mGeofenceIds = mR1Prefs.getString(GEOFENCE_IDs, null);
        if (mGeofenceIds != null) {
            // split drops trailing empty strings, so "A:B:" yields ["A", "B"].
            String mIds[] = mGeofenceIds.split(DELIMITER);
            ArrayList<R1Geofence> mBeaconList = new ArrayList<R1Geofence>();
            for (String id : mIds) {
                R1Geofence mNewGeofence = getGeofenceFromStore(id);
                if (mNewGeofence != null) {
                    mR1GeofenceMap.put(mNewGeofence.getId(), mNewGeofence);
                    if (mNewGeofence.getType().equals("Beacon")) {
                        mBeaconList.add(mNewGeofence);
                    }
                }
                // This check runs inside the loop. Once the first beacon is found,
                // updateBeaconRegistration is called again for each later id, each time with the
                // list built so far.
                if (mBeaconList.size() > 0) {
                    updateBeaconRegistration(true, mBeaconList);
                }
            }
            logger.info("Beacon List from local cache " + (mBeaconList.size()));
            logger.info("Geofence Map size after local cache update " + mR1GeofenceMap.size());


        } else {
            logger.info("No geofences found in cache");
        }

    }


    /**
     * If not yet bound, it binds, and the connect callback then monitors every beacon in the map.
     * If already bound, it monitors only the list passed in. If no beacon was detected, it unbinds
     * the consumer.
     */
    protected void updateBeaconRegistration(boolean isBeaconIdDetected, ArrayList<R1Geofence> mNewBeaconList) {
        if (isBeaconIdDetected) {
            if (!R1BeaconManager.getInstance().isBound()) {
                logger.info("Beacon: Binding consumer");
                R1BeaconManager.getInstance().bindConsumer();
            } else {
                logger.info("Beacon: Already bound - Monitoring list of new added beacon");
                //monitor beacon that has been added
                R1BeaconManager.getInstance().monitorBeconList(mNewBeaconList);
            }
        } else {
            logger.info("Beacon: Beacon not detected");
            R1BeaconManager.getInstance().unbindCosumer();
        }

    }

    // Returns the ids of geofences still marked dirty; each leaves the map once its removal succeeded
    ArrayList<String> updateGeofences() {
        ArrayList<String> idsToRemove = new ArrayList<String>();
        // Store keys are deleted while iterating, but the map itself is not modified here.
        for (Map.Entry<String, R1Geofence> entry : mR1GeofenceMap.entrySet()) {
            if (entry.getValue().isDirty()) {
                idsToRemove.add(entry.getValue().getId());

                //remove it from spref
                removeGeofenceFromStore(entry.getValue().getId(), entry.getValue());
            }
        }
        return idsToRemove;
    }

    /**
     * optString returns an empty string for a missing field, so a missing lat, lng or radius makes
     * the parse throw NumberFormatException. A missing meta_data makes optJSONObject return null,
     * so the name lookup throws NullPointerException.
     */
    protected R1Geofence createR1GeofenceFromArr(JSONObject responseItem) {
        String mGeofenceId = responseItem.optString("id");
        String mType = responseItem.optString("type");
        double mLat = Double.parseDouble(responseItem.optString("lat"));
        double mLng = Double.parseDouble(responseItem.optString("lng"));
        float mRadius = Float.parseFloat(responseItem.optString("radius"));
        String mUUId = responseItem.optString("uuid");
        String mMinor = responseItem.optString("minor_value");
        String mMajor = responseItem.optString("major_value");
        JSONObject meta = responseItem.optJSONObject("meta_data");
        String name = meta.optString("name");
        return new R1Geofence(mGeofenceId, mLat, mLng, mRadius, mType, mUUId, mMinor, mMajor, name);

    }

}
