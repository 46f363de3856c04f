/*
 * Sends queued SDK events to one fixed batch endpoint and applies the geofences and policies the
 * server returns. processRequest checks authorization and pending events, sets the busy flag under
 * a lock, and schedules a FlushTask after the policy's flush time. The task posts device
 * parameters, the app id and the events through a Volley queue. On success, sent events are
 * cleared, returned regions and policies are applied on a new thread, the location poll is
 * rescheduled, and then the flag is cleared and processRequest runs again. On error the flag is
 * cleared and a 400 disables geofencing.
 */
package com.valdedex.geofence_sdk.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.RemoteException;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.geofence.R1BeaconManager;
import com.valdedex.geofence_sdk.geofence.R1GeofenceManager;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.geofence.R1LocationClient;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class to handle all the network transactions.
 *
 */
public class R1NetworkManager implements R1NetworkChangeListener {


    /**
     * getUrl returns this value unchanged, so every batch is posted here.
     */
    private static final String HOST_ROOT = "https://sdk.location-service.example/api/batch.json";
    static OutputLogger logger = new OutputLogger("R1NetworkManager");

	/*
	 * Singleton instance
	 */
    private static R1NetworkManager sInstance = null;

    private R1NetworkManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized R1NetworkManager getInstance() {
        if (null == sInstance) {
            sInstance = new R1NetworkManager();
        }
        return sInstance;
    }

    /**
     * Flushes the queued events and sends them to the server.
     */
    private class FlushTask extends TimerTask {
        /**
         * Runs on mFlushTimer's thread once the flush delay passes. It logs the flush and then
         * posts the batch. The busy flag stays set until the response or error handler clears it.
         */
        @Override
        public void run() {
            //send the queued events once the flush time is reached.
            R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_SERVER, R1LogEvent.LOG_QUEUE_FLUSH, null));
            R1NetworkManager.getInstance().emitEvent();
        }
    }
    /**
     * processRequest sets this under networkBusy. The success path, the error handler and cleanup
     * clear it. While it is set, processRequest schedules nothing, so only one flush can be
     * pending or in flight at a time.
     */
    private volatile boolean isBusyProcessing ; // to prevent simultaneous call for network transactions.

    /**
     * Lock for checking and setting isBusyProcessing together, so two callers cannot both see it
     * clear and both schedule a flush.
     */
    private static Object networkBusy = new Object();

    private Context mContext = null;

    public static final int MAX_RETRY=3;

    private RequestQueue mRequestQueue;

    /**
     * Builds a new request queue on every call and passes this object to R1Connectivity as its
     * network listener. The context and app id kept here are used later by getQueue and the post
     * body.
     */
    public void initNetworkManager(final Context appContext, String appId){
        mContext = appContext;
        mRequestQueue = Volley.newRequestQueue(mContext);
        mAppId = appId;
        // A cleanup cancelled the timers: an init after it takes new ones
        if (mFlushTimer == null) {
            mFlushTimer = new Timer("FirstTimer");
        }
        if (mPollTimer == null) {
            mPollTimer = new Timer();
        }
        R1Connectivity.getInstance().setContext(appContext, this);
        R1Connectivity.getInstance().startListening();

    }
    private String mAppId;
    private static final Integer BAD_REQUEST_CODE = 400;
    /**
     * After this runs, both timers are null, so flush and poll scheduling are skipped until the
     * next initNetworkManager.
     */
    public void cleanup()
    {
        R1Connectivity.getInstance().stopListening();
        clearTimers();
        // A flush that the timers no longer run leaves the next init free to send
        isBusyProcessing = false;
    }
    private static final String REQUEST_TAG = "Sdk_request";

    /**
     * Builds a queue from mContext when none exists yet, which requires mContext to be set.
     */
    private RequestQueue getQueue() {
        if(mRequestQueue!=null)
            return mRequestQueue;
        else {
            mRequestQueue = Volley.newRequestQueue(mContext);
            return mRequestQueue;
        }
    }

    public String getUrl(){
        StringBuilder builder = new StringBuilder();
        builder.append(HOST_ROOT);
        return builder.toString();

    }

    /**
     * If any put throws JSONException, the trace is printed and the object is returned with only
     * the keys added before the failing one.
     */
    private JSONObject createPostObject(Context context) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("device_info", new JSONObject(createDeviceParams(context)));
            obj.put("application_id", mAppId);
            obj.put("events", R1EventManager.getInstance().createJSONArrayFromEventList());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Before queuing, the body is logged with an indent of one space. A JSONException there only
     * skips that log entry, not the send.
     */
    private void emitEvent() {

        int method = Request.Method.POST;
        final JSONObject body = createPostObject(R1GeofenceSDKManager.getInstance().getApplicationContext());
        final String url = getUrl();

        try {
            R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_SERVER, R1LogEvent.LOG_SEND_EVENTS, body.toString(1)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(method, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Volley delivers responses on the main thread by default, which is why
                        // the heavier geofence work below moves to its own thread.
                        R1EventManager.getInstance().updateListAfterResponse();
                        R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_SERVER, R1LogEvent.LOG_SERVER_SUCCESS, null));
                        // optJSONArray and optJSONObject return null for a missing key or a value
                        // of another type, so a response without a regions array takes the else
                        // branch.
                        final JSONArray geofenceArr = jsonObject.optJSONArray("regions");
                        final JSONObject geofencePol = jsonObject.optJSONObject("policies");
                        if (geofenceArr != null) {
                            try {
                                R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_SERVER, R1LogEvent.LOG_GEOFENCES_RECEIVED + geofenceArr.length(), jsonObject.toString(1)));
                                // Geofence and policy updates run off the delivery thread. The
                                // busy flag is cleared only after they finish, so no new flush can
                                // be armed while they are being applied.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            R1GeofenceManager.getInstance().updateGeofencesFromResponse(geofenceArr);
                                            R1GeofencePolicy.getInstance().createPolicyForGeofence(geofencePol);
                                            // Reschedules the poll using the poll frequency from
                                            // the policy just created.
                                            scheduleLocateTask();
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Free for the next batch, then send what was queued meanwhile
                                        isBusyProcessing = false;
                                        processRequest();
                                    }
                                });
                                // Register the received geofences and policies on a background thread.
                                t.start();
                                R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_SERVER, R1LogEvent.LOG_POLICY_RECEIVED, R1GeofencePolicy.getInstance().toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no regions there is nothing to apply, so the flag is freed at
                            // once.
                            isBusyProcessing = false;
                        }
                        // When regions arrived, the flag is normally still set at this point, so
                        // this call schedules nothing. The call at the end of the background
                        // thread takes over.
                        processRequest();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_ERROR, R1LogEvent.LOG_SERVER_ERROR, volleyError.getMessage()));
                // No processRequest is called here, so the next flush waits for another caller
                // such as onNetworkChange.
                isBusyProcessing = false;
                // networkResponse is null when no HTTP reply arrived, as on a timeout or lost
                // connection, so only actual server replies reach checkError.
                if (volleyError.networkResponse != null) {
                    checkError(volleyError.networkResponse.statusCode);
                }
            }

        });
        // The first timeout is 20 s, with up to 3 retries and a backoff multiplier of 2. Volley
        // adds timeout×2 to the timeout on each retry, giving 20 s, 60 s, 180 s and 540 s.
        req.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, MAX_RETRY /* maxNumRetries */, 2));
        // The tag lets the queue cancel these requests as a group.
        req.setTag(REQUEST_TAG);
        getQueue().add(req);
    }


    /**
     * statusCode is compared with the Integer constant by unboxing, so this is a numeric
     * comparison, not a reference comparison.
     */
    private void checkError(int statusCode) {

        //if error then disable geofence
        if (statusCode == BAD_REQUEST_CODE) {
            R1GeofenceSDKManager.getInstance().disableGeofencing();
        }


    }

    /**
     * Created with the instance. initNetworkManager creates it again once clearTimers has set it
     * to null.
     */
    private Timer mFlushTimer = new Timer("FirstTimer");
    /**
     * Cancelling discards every scheduled task. Setting the fields to null makes the schedule
     * helpers skip and tells initNetworkManager to make new timers.
     */
    private void clearTimers() {
        if (mPollTimer != null) {
            mPollTimer.cancel();
            mPollTimer = null;
        }
        if (mFlushTimer != null) {
            mFlushTimer.cancel();
            mFlushTimer = null;
        }
    }

    /**
     * A static nested class, so it holds no reference to the manager. A TimerTask can be scheduled
     * only once, which is why scheduleLocateTask builds a new one each time.
     */
    private static class PollTask extends TimerTask {
        @Override
        public void run() {
            //scheduled poll triggered.
            logger.info("Running Scheduled Task from Poll timer fired ");
            R1LocationClient.getInstance().startPeriodicUpdates();
        }
    }

    private PollTask pollTask; //poll task instance to schedule as per polling frequency.
    private Timer mPollTimer = new Timer();

    // Schedule the poll task.
    private void scheduleLocateTask() {
        if (R1GeofenceSDKManager.getInstance().isUserAuthorized()) {
            if (pollTask != null) {
                pollTask.cancel();
            }
            pollTask = new PollTask();
            // A fresh Timer replaces the old one, so the one-shot poll fires once after
            // getPollFreq() milliseconds. When cleanup has set the timer to null, nothing is
            // scheduled.
            if (mPollTimer != null) {
                mPollTimer.cancel();
                mPollTimer = new Timer();
                logger.info("Cancelling the timer and rescheduling the task");
                mPollTimer.schedule(pollTask, R1GeofencePolicy.getInstance().getPollFreq());
            }
        }
    }

    //Schedule flush task
    private void triggerFlushTimer() {

        // A new task is needed on each call because a TimerTask can be scheduled only once. If
        // cleanup has set mFlushTimer to null, no flush is armed.
        FlushTask flushTask = new FlushTask();
        if (mFlushTimer != null) {
            mFlushTimer.schedule(flushTask, R1GeofencePolicy.getInstance().getFlushTime());
        }
    }

    /**
     * Suppose the user is authorized, the flag is clear and events are pending: the flag is set
     * and one flush is armed. A second call before the response finds the flag set and returns
     * without scheduling.
     */
    public void processRequest() {

        if (R1GeofenceSDKManager.getInstance().isUserAuthorized()) {
            synchronized (networkBusy) {
                logger.info("Is busy processing " + isBusyProcessing + "Events" + R1EventManager.getInstance().hasEventToProcess());
                if (!isBusyProcessing && R1EventManager.getInstance().hasEventToProcess()) {
                    isBusyProcessing = true;
                    triggerFlushTimer();
                }
            }
        }
    }

    /**
     * Specifies the status of message sent through service
     * will return true if the current network mode is busy else false.
     *
     */
    public boolean isNetworkRequestBusy() {
        return isBusyProcessing;
    }

    /**
     * A convenience map of "key":"value" parameters that are needed to be sent to the backend.  Includes things like:
     * device info, sdk build number, app version, etc.
     */
    private Map<String, String> createDeviceParams(Context context) {
        //Create and populate device specific params.
        Map<String, String> params = new HashMap<String, String>();

        params.put("mobile_network_code", R1DeviceInfo.getNetworkOperator(context));
        params.put("operating_system_version", R1DeviceInfo.getSDKVersionNumber());
        params.put("mac", R1DeviceInfo.getMacAddress(context));
        params.put("locale", R1DeviceInfo.getLocale());
        params.put("mobile_country_code", R1DeviceInfo.getNetworkCountryIso(context));
        params.put("operating_system", "Android");
        params.put("manufacturer", R1DeviceInfo.getManufacturer());
        params.put("package", R1DeviceInfo.getPackageName(context));
        params.put("density", R1DeviceInfo.getScreenDensity(context));
        params.put("live", String.valueOf(R1GeofenceSDKManager.getInstance().isSDKLive()));
        params.put("sdk_build_number", "SDK_BUILD_NUMBER_THIS_VERSION_NOT_FROM_BUILD_SERVER");
        params.put("hardware_device_model", R1DeviceInfo.getModel());
        params.put("r1_daid", R1GeofenceSDKManager.getInstance().getGUUID());
        params.put("bluetooth_status", String.valueOf(R1BeaconManager.getInstance().isBluetoothOn()));
        // device_name is added only when both the host package and the app id equal the two
        // literals here.
        if (context != null && context.getPackageName().equals("com.valdedex.r1geofencedemo") &&
                R1GeofenceSDKManager.getInstance().getAppId().equals("YOUR_DEMO_APP_ID")) {
            params.put("device_name", R1DeviceInfo.getUsersName());
        }
        // Either the advertising id with its limit-ad-tracking flag is sent, or the device id is
        // sent instead; the map never holds both.
        if (R1DeviceInfo.isAdIdImplemented(context)) {
            params.put("adv_id", R1DeviceInfo.getAdvertisementInfo(context).getId());
            params.put("opt_out",
                    String.valueOf(R1DeviceInfo.getAdvertisementInfo(context).isLimitAdTrackingEnabled()));
        } else {
            params.put("device_id", R1DeviceInfo.getDeviceId(context));
        }
        // If the package lookup fails, app_version is left out and the rest of the map is still
        // returned.
        try {
            String pkg = R1DeviceInfo.getPackageName(context);
            String appvers = R1DeviceInfo.getVersionName(context, pkg);
            params.put("app_version", appvers);
        } catch (PackageManager.NameNotFoundException e) {
            //no-op for now
        }
        return params;
    }

    @Override
    public void onNetworkChange(NetworkInfo activeNetwork) {
        // On connect, processRequest gets a chance to arm a flush for events held back while
        // offline. On disconnect, only a log event is created.
        if (activeNetwork.isConnected()){
           R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_APP, R1LogEvent.LOG_NETWORK_CONNECTED, activeNetwork.toString()));
            //check for the request that has not been processed.
            //schedule for the request that has not been processed.
            processRequest();
        }
        else {
           R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_APP, R1LogEvent.LOG_NETWORK_DISCONNECTED, activeNetwork.toString()));
        }

    }

    public boolean isNetworkConnected() {
        return R1Connectivity.getInstance().hasActiveNetwork();
    }
}
