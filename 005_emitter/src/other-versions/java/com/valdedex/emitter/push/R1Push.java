/*
 * Singleton that tracks whether the app's activities are in the foreground, emits "Application
 * Opened" events, keeps a set of push tags stored in a database parameter, and sends device, user
 * and app details to a remote device endpoint with a PUT. Activities must call onStart and onStop
 * in pairs: the activity counter and the stop time decide whether a start begins a new session.
 * Only values flagged as changed, or differing from the stored value, go into the request body,
 * and they are saved as sent only after the request succeeds. Each parameter change schedules a
 * send two seconds later, and a later change replaces the pending one. A separate looper thread
 * runs delayed location updates.
 */
package com.valdedex.emitter.push;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationHelper;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.location.LocationService;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1Push implements R1PushDBParameter.OnChangeListener {
    /**
     * Shared-preferences key: when set to true, connect and sendParameters skip push setup and
     * parameter sending. It is read with a default of false.
     */
    private static final String DEFAULT_PUSH_FALSE = "com.valdedex.mobileconnect.default_push_false";
    /**
     * Gap in milliseconds that ends a session. A stop followed by a start 31000 ms later counts as
     * a new session; a start 10000 ms later does not.
     */
    public static final int UNACTIVE_TIMEOUT = 30000;

    public static final String API_VERSION = "1";
    public static final String SDK_VERSION = "2.0.0";
    /**
     * Delay before the first UPDATE_LOCATION message that each new looper thread posts to itself.
     */
    public static final int UPDATE_LOCATION_DELAY_MILLIS = 3000;

    /**
     * Message code that the looper handler treats as a request to refresh the location.
     */
    private static final int UPDATE_LOCATION = 1;

    public static final String OPENED_NOTIFICATION = "com.valdedex.r1push.OPENED";
    private static final int ONE_HOUR_MILLIS = 60*60*1000;

    /**
     * Created eagerly, but getInstance sets it up on the first call that passes a context.
     */
    private static R1Push r1Push = new R1Push();

    private Handler handler;
    private Thread handlerLooper;
    /**
     * Static so the static methods updateDataOnServer and checkAndSetId can reach it. getInstance,
     * connect and startUpdateLocations set it.
     */
    private static Context applicationContext;

    private boolean inited;

    private boolean isConnected;

    /**
     * Number of started activities: onStart adds one and onStop takes one away, never going below
     * zero. Zero means nothing is in the foreground.
     */
    private volatile int activitiesCounter;

    /**
     * Time of the most recent onStop, or 0 before any stop. onStart also sets it when it is still
     * 0.
     */
    private long lastActivityStop;

    /**
     * Set when a notification is opened while no activity runs. The next onStart clears it after
     * flushing the queued events.
     */
    private boolean notificationStart;

    /**
     * When false, onStart returns after the session check without counting the activity or
     * starting services.
     */
    private boolean r1PushAvailable = true;

    private String alarm;

    private boolean pushPending;

    /**
     * Queued opened-notification events waiting for the next onStart. Adds and clears lock on this
     * instance.
     */
    private List<HashMap<String, Object>> openedEvents;

    /**
     * In-memory tag set. getTags fills it from the database, and fillTags writes it back as one
     * comma-joined value.
     */
    private HashSet<String> tags;

    private R1PushDBParameter tagsParameter;

    /**
     * Single-thread scheduler that runs the delayed send requested by onParameterChanged.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * Pending delayed send; it is cancelled whenever another parameter change arrives.
     */
    private ScheduledFuture<?> scheduled;

    public boolean isConnected() {
        return isConnected;
    }

    private void updateLocation() {
        LocationHelper.getLocationHelper(applicationContext).updateLocation();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The application context is kept only if none is stored yet. Any failure from R1PushConfig is
     * ignored, and a null context then throws. The first successful call loads the stored tags and
     * registers this instance as a listener for parameter changes.
     */
    public static R1Push getInstance(Context context) {
        if (null == applicationContext && null != context) {
            applicationContext = context.getApplicationContext();
        }

        try{
            R1PushConfig.getInstance(context);
        }catch(Exception e){

        }

        if (context == null){
            throw new IllegalArgumentException("Context can't be null");
        }

        if (!r1Push.inited){
            r1Push.init(context);
            r1Push.inited = true;
            R1PushDBParameter.addChangeListener(r1Push);
        }

        return r1Push;
    }

    /**
     * Loads the tags from the database so that later addTag calls add to the stored set rather
     * than start from an empty one.
     */
    private void init(Context context){
        getTags(context);
    }

    private R1Push() {
    }

    /**
     * Starts the looper thread if needed, marks the instance connected and logs missing
     * permissions. Later calls return early, apart from refreshing the stored context.
     */
    public void connect(Context context) {
        if(null != context)applicationContext = context.getApplicationContext();

        if (isConnected){
            return;
        }
        // A thread that has finished cannot be restarted, so a new one is made. Its handler posts
        // the first location update after UPDATE_LOCATION_DELAY_MILLIS.
        if (handlerLooper == null || !handlerLooper.isAlive()){
            handlerLooper = createThread();
            handlerLooper.start();
        }
        // Set before the permission checks, so a repeated connect does not log them again or start
        // a second push setup.
        isConnected = true;
        if (!checkPermission(Manifest.permission.INTERNET))
            Log.e("{R1Push}", "required permission  " + Manifest.permission.INTERNET + " not set");
        // The missing GET_ACCOUNTS permission is reported only below Jelly Bean.
        if (!checkPermission(Manifest.permission.GET_ACCOUNTS)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            Log.e("{R1Push}", "required permission " + Manifest.permission.GET_ACCOUNTS + " not set");

        // Either location permission is enough to turn location on in the preferences and create
        // the location helper.
        if (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            R1PushPreferences.getInstance(context).setLocationEnable(true);
            LocationHelper.getLocationHelper(context);
        }

        // Push setup needs a non-empty sender id, read through both the given and the stored
        // context, and the default-off flag must not be set.
        if (!TextUtils.isEmpty(R1PushConfig.getInstance(context).getSenderId()) && !TextUtils.isEmpty(R1PushConfig.getInstance(this.applicationContext).getSenderId()) && (!this.applicationContext.getSharedPreferences(R1PushPreferences.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(DEFAULT_PUSH_FALSE, false)))
            R1PushManager.getInstance().init(context);
    }

    /**
     * The handler field is assigned on the new thread after Looper.prepare, so it stays null until
     * that thread has run this far. Code that posts to it must allow for that.
     */
    private Thread createThread(){
        return new Thread(){
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        // A location update runs only while a context is stored; otherwise the
                        // helper's started flag is reset so that a later request can start updates
                        // again.
                        if (msg.what == UPDATE_LOCATION) {
                            if (getApplicationContext()!=null) {
                                updateLocation();
                            }else {
                                LocationHelper.getLocationHelper(applicationContext).resetUpdateStarted();
                            }
                        }
                    }
                };
                handler.sendEmptyMessageDelayed(UPDATE_LOCATION, UPDATE_LOCATION_DELAY_MILLIS);
                Looper.loop();
            }
        };
    }

    /**
     * Returns false when there is no context, no package manager, no package name or no permission
     * name. Otherwise it reports whether the app's own package holds the permission.
     */
    private boolean checkPermission(String permission) {
        if (applicationContext == null)
            return false;

        String packageName = applicationContext.getPackageName();

        PackageManager packageManager = applicationContext.getPackageManager();
        if (packageManager != null && packageName != null && permission != null
                && packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    /**
     * Works only with a sender id and with default-off not set. With a known registration id, or
     * when Play Services is unavailable, the data is sent at once; otherwise the push manager is
     * initialised instead.
     */
    public void sendParameters(Context context) {
        if (!TextUtils.isEmpty(R1PushConfig.getInstance(context).getSenderId()) && !this.applicationContext.getSharedPreferences(R1PushPreferences.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(DEFAULT_PUSH_FALSE, false))
            if (!TextUtils.isEmpty(R1PushConfig.getInstance(context).getGCMRegistationId()) || !Utils.checkPlayServices(context)) {
                updateDataOnServer(context);
            } else {
                R1PushManager.getInstance().init(context);
            }
    }

    /**
     * Builds a JSON body from the stored parameters and PUTs it to the device URL for the
     * configured identifier. Each value that is included is also put in parametersMap. A
     * successful response clears the changed flags and saves them; on an error nothing is saved,
     * so the same values are sent again on the next call.
     */
    private static void updateDataOnServer(Context context) {
        if (context == null)
            return;

        Context applicationContext = context.getApplicationContext();

        R1PushDBHelper helper = R1PushDBHelper.getDBHelper(applicationContext);
        final Map<String, R1PushDBParameter> parametersMap = new HashMap<String, R1PushDBParameter>();

        String identifier = R1PushConfig.getInstance(context).getIdentifier();
        // Without an identifier there is no URL to send to, so nothing happens.
        if (TextUtils.isEmpty(identifier))
            return;

        final String url = "https://api.push-service.example/devices/" + identifier;

        final Request request = new Request(applicationContext, "PUT", url);

        String lang = null;
        String country = null;

        Locale defLocale = Locale.getDefault();
        if (null != defLocale) {
            lang = defLocale.getLanguage();
            country = defLocale.getCountry();
        }

        // jo is the request body. canSend records whether any top-level field was added, and
        // parameterChanged records whether the nested "device" object has content.
        JSONObject jo = new JSONObject();
        boolean canSend = false;

        boolean parameterChanged = false;
        JSONObject deviceJo = new JSONObject();

        try {
            R1PushDBParameter ptype = Utils.getParameter(helper, null, "ptype",
                    "gcm");
            if (ptype != null && (ptype.isChanged())) {
                jo.put("ptype", ptype.getParameterValue());
                canSend = true;

                parametersMap.put(ptype.getParameterName(), ptype);
            }

            R1PushDBParameter os = Utils.getParameter(helper, null, "os", "Android");
            if (os != null && (os.isChanged())) {
                jo.put("os", os.getParameterValue());
                canSend = true;

                parametersMap.put(os.getParameterName(), os);
            }

            R1PushDBParameter model = Utils.getParameter(helper, null, "model", Build.MODEL);
            if (model != null && (model.isChanged())) {
                deviceJo.put("model", model.getParameterValue());
                parameterChanged = true;

                parametersMap.put(model.getParameterName(), model);
            }

            // Accepted values, ignoring case and surrounding spaces, are true, false and system.
            // With Play Services, false maps to "api", true maps to false and system maps to
            // "system"; without Play Services all three map to "system". Any other value is
            // skipped and stays flagged.
            R1PushDBParameter pushEnabledParam = Utils.getParameter(helper, null, "push_enabled",null);
            if(pushEnabledParam!=null && (pushEnabledParam.isChanged()) && pushEnabledParam.getParameterValue() != null){
                String pushEnabled =  pushEnabledParam.getParameterValue().trim();
                if("true".equalsIgnoreCase(pushEnabled)||"false".equalsIgnoreCase(pushEnabled)||"system".equalsIgnoreCase(pushEnabled)){
                    if(Utils.checkPlayServices(applicationContext)){
                        if("false".equalsIgnoreCase(pushEnabled)){
                            jo.put("disabled", "api");
                        }else if("true".equalsIgnoreCase(pushEnabled)){
                            jo.put("disabled", false);
                        }else{
                            jo.put("disabled", "system");
                        }
                    }else{
                        jo.put("disabled", "system");
                    }
                    canSend = true;
                    parametersMap.put(pushEnabledParam.getParameterName(), pushEnabledParam);
                }
            }

            R1PushDBParameter os_ver = Utils.getParameter(helper, null, "os_ver",
                    String.valueOf(Build.VERSION.SDK_INT));
            if (os_ver != null && (os_ver.isChanged())) {
                deviceJo.put("os_ver", os_ver.getParameterValue());
                parameterChanged = true;

                parametersMap.put(os_ver.getParameterName(), os_ver);
            }

            // Any Throwable from the advertising-id lookup, including a missing library class,
            // switches to the Android ID fallback below.
            boolean googleDetected = true;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient
                        .getAdvertisingIdInfo(applicationContext);
                String id = null;
                if (info != null) {
                    id = info.getId();
                }

                // The advertiser id is compared with the stored value instead of using the changed
                // flag. The new value is set in memory here and saved only after a successful
                // send.
                if (id != null && id.length() > 0){
                    R1PushDBParameter advParam = Utils.getParameter(helper, null, "advertiser_id");
                    if (advParam != null && !id.equals(advParam.getParameterValue())){
                        parameterChanged = true;
                        deviceJo.put("id", id);

                        advParam.setParameterValue(id);

                        parametersMap.put(advParam.getParameterName(), advParam);
                    }
                }

                // The limit-tracking setting is stored as the string "true" or "false", so a flip
                // in either direction differs from the stored string and is sent as ad_opt_out.
                boolean limitTracking = info.isLimitAdTrackingEnabled();
                R1PushDBParameter limitParam = Utils.getParameter(helper, null, "limit_tracking");
                if (limitParam != null && !String.valueOf(limitTracking).equals(limitParam.getParameterValue())){
                    deviceJo.put("ad_opt_out",  limitTracking);
                    parameterChanged = true;

                    limitParam.setParameterValue(String.valueOf(limitTracking));

                    parametersMap.put(limitParam.getParameterName(), limitParam);
                }
            } catch (Throwable e) {
                googleDetected = false;
            }
            // without Google Play advertising info fall back to the Android ID
            if(googleDetected == false){
                // The Android ID goes into the same "advertiser_id" parameter and the same "id"
                // field of the device object.
                if(checkAndSetId(helper, parametersMap, deviceJo)){
                    parameterChanged = true;
                }
            }
            if (lang != null && lang.length() > 0) {
                R1PushDBParameter lParam = Utils.getParameter(helper, null, "language", lang);
                if (lParam != null && lParam.isChanged() && !TextUtils.isEmpty(lParam.getParameterName())) {
                    deviceJo.put("lang", lParam.getParameterValue());
                    parameterChanged = true;

                    parametersMap.put(lParam.getParameterName(), lParam);
                }
            }
            if (country != null && country.length() > 0) {
                R1PushDBParameter ctParam = Utils.getParameter(helper, null, "country", country);
                if (ctParam != null && ctParam.isChanged() && !TextUtils.isEmpty(ctParam.getParameterName())) {
                    deviceJo.put("country", ctParam.getParameterValue());
                    parameterChanged = true;

                    parametersMap.put(ctParam.getParameterName(), ctParam);
                }
            }

            // An empty registration id is logged and left out, so the parameter stays flagged for
            // the next attempt.
            R1PushDBParameter regParam = Utils.getParameter(helper, null, "push_id",
                    R1PushConfig.getInstance(context).getGCMRegistationId());
            if (regParam != null && regParam.isChanged() && !TextUtils.isEmpty(regParam.getParameterName())) {
                if (TextUtils.isEmpty(regParam.getParameterValue())){
                    Log.e("{R1Emitter}", "R1Connect: Not set registration id");
                }else {
                    jo.put("push_id", regParam.getParameterValue());
                    canSend = true;

                    parametersMap.put(regParam.getParameterName(), regParam);
                }
            }

            // Tags are stored comma-joined. "a,,b" becomes ["a","b"], and an empty value sends an
            // empty array.
            R1PushDBParameter tagParam = Utils.getParameter(helper, null, "tags","");
            if (tagParam != null && tagParam.isChanged()){
                String tagsVal = tagParam.getParameterValue();
                JSONArray tags = new JSONArray();
                if (tagsVal!= null) {
                    String[] tagsArr = tagsVal.split(",");
                    for (String tag : tagsArr){
                        if (!TextUtils.isEmpty(tag)){
                            tags.put(tag);
                        }
                    }
                }

                canSend = true;
                jo.put("tags", tags);
                parametersMap.put(tagParam.getParameterName(), tagParam);
            }


            // The "device" object is added only when at least one device field changed.
            R1PushDBParameter tzParam = null;
            if (parameterChanged == true) {
                canSend = true;
                jo.put("device", deviceJo);
            }

            // Offset in hours, including daylight saving. For example, 3600000 + 3600000 ms gives
            // 2.0, and 19800000 + 0 ms gives 5.5.
            float offset = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(
                    Calendar.DST_OFFSET))
                    / (60f * 60f * 1000f);

            tzParam = Utils.getParameter(helper, null, "timezone", String.valueOf(offset));
            if (tzParam != null && tzParam.isChanged()) {
                float tz = 0;
                try {
                    // The value is read as a float, then as an integer. If neither parses, tz
                    // stays 0 but is still sent.
                    tz = Float.parseFloat(tzParam.getParameterValue());
                } catch (NumberFormatException e) {
                    try {
                        tz = Integer.parseInt(tzParam.getParameterValue());
                    } catch (NumberFormatException ex) {
                    }
                }

                jo.put("tz", tz);
                canSend = true;
                parametersMap.put(tzParam.getParameterName(), tzParam);
            }

            JSONObject userJo = new JSONObject();
            boolean userParameterChanged = false;

            // The user id comes from the emitter and is compared with the stored value. It is sent
            // only when it is non-empty and different.
            R1PushDBParameter userIdParam = Utils.getParameter(helper, null, "user_id", null);
            String user_id = R1Emitter.getInstance().getApplicationUserId();
            String lastSetUserId = null;
            if(null != userIdParam)lastSetUserId = userIdParam.getParameterValue();
            if(!TextUtils.isEmpty(user_id)&&!user_id.equals(lastSetUserId)){
                userIdParam.setParameterValue(user_id);
                userJo.put("user_id", userIdParam.getParameterValue());
                userParameterChanged = true;
                parametersMap.put(userIdParam.getParameterName(), userIdParam);
            }

            // Location is stored as "lat,lon" and needs exactly two parts. A part that fails to
            // parse becomes 0, and a pair with either coordinate equal to 0 is skipped, so
            // "52.5,0" is not sent while "52.5,13.4" becomes [52.5,13.4].
            R1PushDBParameter locParam = Utils.getParameter(helper, null, "location", null);
            if (locParam != null && locParam.isChanged() && !TextUtils.isEmpty(locParam.getParameterValue())){
                String[] coordinates = locParam.getParameterValue().split(",");

                if (coordinates.length == 2) {
                    JSONArray locJo = new JSONArray();

                    double lat = 0;
                    try {
                        lat = Double.parseDouble(coordinates[0]);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }

                    double lon = 0;
                    try {
                        lon = Double.parseDouble(coordinates[1]);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }

                    if (Double.compare(lat, 0) != 0 && Double.compare(lon, 0) != 0) {
                        locJo.put(lat);
                        locJo.put(lon);

                        userJo.put("loc", locJo);
                        userParameterChanged = true;
                        parametersMap.put(locParam.getParameterName(), locParam);
                    }
                }
            }

            if (userParameterChanged == true){
                jo.put("user", userJo);
                canSend = true;
            }
            JSONObject appJO = new JSONObject();
            boolean appParamsChanged = false;

            String appId = null;
            try{
                ApplicationInfo info = applicationContext.getApplicationInfo();
                appId = info.packageName;
            }catch(Exception e){

            }
            // The package name is stored under the parameter key "bunble_id" and sent as
            // "bundle_id" inside the "app" object.
            R1PushDBParameter bundleId = Utils.getParameter(helper, null, "bunble_id", appId);
            if(null != bundleId){
                if (bundleId.isChanged()){
                    appJO.put("bundle_id", bundleId.getParameterValue());
                    appParamsChanged = true;
                    parametersMap.put(bundleId.getParameterName(), bundleId);
                }
            }
            // The SDK version is sent when it is flagged or when the stored value differs from
            // SDK_VERSION, so a new SDK version is reported once.
            R1PushDBParameter sdkVer = Utils.getParameter(helper, null, "sdk_ver");
            if(null != sdkVer && (sdkVer.isChanged() || !SDK_VERSION.equals(sdkVer.getParameterValue()))){
                appJO.put("sdk_ver", SDK_VERSION);
                sdkVer.setParameterValue(SDK_VERSION);

                parametersMap.put(sdkVer.getParameterName(), sdkVer);
                appParamsChanged= true;
            }

            if (appParamsChanged == true){
                jo.put("app", appJO);
                canSend = true;
            }

            // UTF-8 is tried first and the platform default encoding second. If both fail, nothing
            // is sent.
            boolean stringEntityCreated = true;
            try {
                StringEntity entity = new StringEntity(jo.toString(), "UTF-8");
                request.setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                stringEntityCreated = false;

                try{
                    StringEntity entity = new StringEntity(jo.toString());
                    request.setEntity(entity);
                    stringEntityCreated= true;
                }catch(UnsupportedEncodingException ex){
                    ex.printStackTrace();
                }

            }
            // The request goes out only when a body exists and at least one field was added; an
            // unchanged state sends nothing.
            if (stringEntityCreated && canSend) {
                RequestQueryHandler.getRequestHandler().send(applicationContext, request, new OnRequestFinishListener() {
                    @Override
                    public void onFinsihOk() {
                        // Clearing the flags and saving here makes these values count as sent, so
                        // the next call skips them until they change again.
                        Collection<R1PushDBParameter> values = parametersMap.values();

                        if (values != null){
                            Iterator<R1PushDBParameter> it = values.iterator();
                            if (it != null){
                                while (it.hasNext()){
                                    R1PushDBParameter param = it.next();
                                    param.setChanged(false);
                                    param.insertOrUpdate(R1PushDBHelper.getDBHelper(applicationContext));
                                }
                            }
                        }
                    }

                    @Override
                    public void onFinsihError() {
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fallback id used when the advertising id cannot be read. The Android ID is written to
     * "device.id" and kept in the "advertiser_id" parameter when it differs from the stored value.
     * It uses the static context, so that context must be set beforehand.
     */
    private static boolean checkAndSetId(R1PushDBHelper helper, final Map<String, R1PushDBParameter> parametersMap, JSONObject deviceJo) throws JSONException{
        boolean parameterChanged = false;
        String androidId = Settings.Secure.getString(applicationContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        R1PushDBParameter advParam = Utils.getParameter(helper, null, "advertiser_id");
        if (advParam != null && androidId != null && (advParam.getParameterValue() == null || !androidId.equals(advParam.getParameterValue()))){
            parameterChanged = true;
            deviceJo.put("id", androidId);


            advParam.setParameterValue(androidId);

            parametersMap.put(advParam.getParameterName(), advParam);
        }
        return parameterChanged;
    }

    public void setIntentReceiver(Class<?> receiverClass){
        R1PushManager.getInstance().setIntentReceiver(receiverClass);
    }

    /**
     * Resuming within 30 s, or starting from a notification, only flushes the queued events.
     * Otherwise a start with no running activity emits "Application Opened". Before any stop,
     * lastActivityStop is 0, so the first start always counts as a new session.
     */
    public void onStart() {
        boolean sessionEnd
                = System.currentTimeMillis() - lastActivityStop > UNACTIVE_TIMEOUT;

        if (notificationStart || !sessionEnd) { // if notification opened or we was on background less then 30 sec we do not need to send opened event
            sendPendingEvents();
        }else {
            // in other cases we must send opened event
            if (activitiesCounter == 0){
                openedEvent();
            }
            // Recording the time here means a second activity that starts within 30 s of the first
            // start is not treated as a new session.
            if (lastActivityStop == 0){
                lastActivityStop = System.currentTimeMillis();
            }
        }

        alarm = null;

        // When push is unavailable the activity is not counted, so onStop's floor at zero keeps
        // the counter consistent.
        if(!r1PushAvailable)return;

        if (!isConnected){
            connect(applicationContext);
        }

        activitiesCounter ++;
        if (notificationStart){
            notificationStart = false;
        }
        LocationService.startService(applicationContext);

        // Every activity start also asks the service to send parameters; only changed values go
        // out.
        R1ConnectService.startService(applicationContext, R1ConnectService.SEND_PARAMETERS);
    }

    /**
     * Drops the activity count and records the stop time for the next session check. When the last
     * activity stops, the location service is stopped unless background location is enabled and
     * push is available.
     */
    public void onStop() {
        if (activitiesCounter > 0)
            activitiesCounter --;

        lastActivityStop = System.currentTimeMillis();

        if(!LocationPreferences.getLocationPreferences(applicationContext).isBackgroundEnabled()||!r1PushAvailable){
            if (activitiesCounter ==0)LocationService.stopService(applicationContext);
        }
    }

    /**
     * Runs the task on the looper thread after the delay, so the handler must already exist.
     */
    public void delay(Runnable run, int delay) {
        handler.postDelayed(run, delay);
    }

    @Override
    public void onParameterChanged(long paramId, String paramName, String paramValue) {
        if (scheduled != null)
            scheduled.cancel(false);
        scheduled = executor.schedule(new Runnable() {

            @Override
            public void run() {
                R1ConnectService.startService(applicationContext, R1ConnectService.SEND_PARAMETERS);
            }
        }, 2L, TimeUnit.SECONDS);
    }


    /**
     * Tags are cut to 128 characters, so two long tags with the same first 128 characters count as
     * one. A new tag rewrites the whole stored value; a duplicate changes nothing.
     */
    public void addTag(String tag) {
        if (tag != null && tag.length() > 128){
            tag = tag.substring(0, 128);
        }
        if (tags == null){
            tags = new HashSet<String>();
        }
        if (!tags.contains(tag)){
            tags.add(tag);
            fillTags();
        }
    }

    /**
     * Removing a tag that is absent, or calling this before any tags were loaded, does nothing.
     */
    public void removeTag(String tag) {
        if (tags != null) {
            if (tags.contains(tag)) {
                tags.remove(tag);
                fillTags();
            }
        }
    }

    /**
     * Loads the tags lazily from the database the first time. An empty or missing value gives an
     * empty set. The result is a new array built from the set.
     */
    public String[] getTags(Context context) {
        if (tags == null){
            R1PushDBHelper dbHelper = R1PushDBHelper.getDBHelper(context);
            tagsParameter = R1PushDBParameter.getMobileConnectDBParameter(dbHelper, "parameter_name=?", new String[]{"tags"}, -1);
            if (tagsParameter == null){
                tagsParameter = new R1PushDBParameter();
                tagsParameter.setParameterName("tags");
            }

            if (!TextUtils.isEmpty(tagsParameter.getParameterValue())){
                tags = new HashSet<String>(Arrays.asList(tagsParameter.getParameterValue().split(",")));
            }else {
                tags = new HashSet<String>();
            }
        }

        String[] array = new String[tags.size()];
        tags.toArray(array);
        return array;
    }

    /**
     * Joins the set with commas, for example {"a","b"} becomes "a,b" or "b,a" because HashSet
     * order is not fixed. It marks the parameter changed so the next send includes the tags, then
     * saves it.
     */
    private void fillTags() {
        tagsParameter = Utils.getParameter(R1PushDBHelper.getDBHelper(applicationContext), null, "tags","");
        if (tagsParameter == null){
            tagsParameter = new R1PushDBParameter();
            tagsParameter.setParameterName("tags");
        }

        if (tags != null && tags.size() > 0){
            Iterator<String> it = tags.iterator();
            StringBuilder sb = new StringBuilder();

            int i = 0;
            while (it.hasNext()){
                if (i > 0){
                    sb.append(",");
                }
                sb.append(it.next());
                i++;
            }

            tagsParameter.setParameterValue(sb.toString());
        }else {
            tagsParameter.setParameterValue("");
        }
        tagsParameter.setChanged(true);

        tagsParameter.insertOrUpdate(R1PushDBHelper.getDBHelper(applicationContext));
    }

    /**
     * Acts only when no activity is running and the intent has a non-empty "alert" extra. The MD5
     * of the alert is queued under "push", and notificationStart makes the next onStart flush this
     * queue instead of emitting a plain opened event.
     */
    public void notificationOpenedEvent(Intent intent) {
        if(activitiesCounter==0){
            String alertMessage = intent.getStringExtra("alert");

            if(!TextUtils.isEmpty(alertMessage)){
                notificationStart = true;
                HashMap<String, Object> parameters = new HashMap<String, Object>();
                String md5 = Utils.md5(alertMessage);
                if(!TextUtils.isEmpty(md5)){
                    parameters.put("push", md5);

                    if (openedEvents == null)
                        openedEvents = new ArrayList<HashMap<String, Object>>();

                    synchronized (this){
                        openedEvents.add(parameters);
                    }

                }
            }
        }
    }

    /**
     * Emits the opened event with no parameters; onStart calls it for a new session.
     */
    public void openedEvent() {

        R1Emitter.getInstance().emitEvent("Application Opened");

    }

    /**
     * Right after a new thread starts, its handler may still be null and this message is skipped,
     * but that thread posts its own update after 3000 ms.
     */
    public void startUpdateLocations(Context context) {
        if (null == applicationContext && null != context) {
            applicationContext = context.getApplicationContext();
        }

        if(null == handlerLooper || !handlerLooper.isAlive()){
            handlerLooper = createThread();
            handlerLooper.start();
        }
        if(null != handler)
            handler.sendEmptyMessageDelayed(UPDATE_LOCATION, 1000L);
    }

    /**
     * Emits one "Application Opened" event per queued notification, with its parameters, then
     * empties the queue so each is sent once.
     */
    public void sendPendingEvents(){
        if (openedEvents != null){
            for (HashMap<String, Object> map : openedEvents)
                R1Emitter.getInstance().emitEvent("Application Opened", map);

            synchronized (this){
                openedEvents.clear();
            }
        }
    }
}
