/*
 * Keeps one process-wide push client that records device, app, user and tag parameters and sends
 * only the changed ones to a per-device endpoint with a PUT. getInstance builds the singleton
 * once, loads tags from the parameter database and registers it as a change listener. Each stored
 * parameter change then schedules a service start two seconds later, which leads to
 * sendParameters; that method either starts push registration or calls updateDataOnServer.
 * updateDataOnServer builds a JSON body from flagged parameters and clears their flags only after
 * the server answers OK. onStart and onStop keep a visible-activity count that drives open events
 * and starting or stopping the location service, and a background looper thread serves delayed
 * location updates.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.R1Helper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationHelper;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.location.LocationService;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.utils.R1ConnectIdHelper;
import com.valdedex.emitter.utils.Utils;
import com.valdedex.geofence_sdk.R1Utils;
import com.valdedex.utils.R1PrefStorage;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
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

/**
 * Singleton that also listens for parameter database changes; all state lives in the one instance
 * plus the static application context.
 */
public class R1Push implements R1PushDBParameter.OnChangeListener {

    /**
     * Message code that the looper thread's handler answers by calling updateLocation; it ignores
     * any other code.
     */
    private static final int UPDATE_LOCATION = 1;
    /**
     * Created eagerly; with the private constructor, getInstance is the only way to reach it.
     */
    private static R1Push r1Push = new R1Push();
    private Thread handlerLooper;
    /**
     * Volatile because the looper thread assigns it while startUpdateLocations spins waiting for
     * it on another thread.
     */
    private volatile Handler handler;
    public static final int UPDATE_LOCATION_DELAY_MILLIS = 3000;
    public static final String API_VERSION = "1";
    /**
     * Context of application
     */
    private static Context context;
    /**
     * Is R1Push is inited
     */
    private boolean inited;
    /**
     * Count of activities that are displayed on the screen
     */
    private volatile int activitiesCounter;
    /**
     * Epoch millis of the last onStop, or 0 before any stop, so the first onStart sees a gap far
     * beyond the inactivity timeout.
     */
    private long lastActivityStop;
    /**
     * Gap in millis after the last stop beyond which onStart treats the return as a new launch.
     */
    public static final int UNACTIVE_TIMEOUT = 30000;
    /**
     * Constants for Intent
     */
    public static final String OPENED_NOTIFICATION = "com.valdedex.r1push.OPENED";
    /**
     * Set by connect before its checks run; while false, onStart calls connect.
     */
    private boolean isConnected;
    /**
     * Whether the application was started from a notification
     */
    private boolean notificationStart;
    /**
     * Starts true; when false, onStart returns before counting the activity or starting services,
     * and onStop stops location once no activity remains.
     */
    private boolean r1PushAvailable = true;
    /**
     * In-memory tag set, null until getTags, addTag or setTags creates it; fillTags writes it back
     * as one comma-joined string.
     */
    private HashSet<String> tags;
    private R1PushDBParameter tagsParameter;
    /**
     * Divides millisecond zone offsets into hours, e.g. 19800000 / 3600000 = 5.5.
     */
    private static final int ONE_HOUR_MILLIS = 3600000; // 1000 * 60 * 60


    private String alarm;
    private boolean pushPending;
    /**
     * Timer for send parameters
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Last pending send, kept so the next parameter change can cancel it.
     */
    private ScheduledFuture<?> scheduled;
    private Intent lastOpenedNotificationIntent;

    /**
     * Runs on the looper thread when UPDATE_LOCATION arrives and asks the location helper for a
     * fresh fix.
     */
    private void updateLocation() {
        LocationHelper.getLocationHelper(context).updateLocation();
    }


    private R1Push() {
    }

    /**
     * Keeps the application context from the first non-null context and loads the config,
     * swallowing config errors. It throws on a null context only after those steps. The first
     * valid call loads tags and registers the listener; inited is set after init, so later calls
     * return the same instance without repeating set-up.
     */
    public static R1Push getInstance(Context context) {
        if (R1Push.context == null && context != null) {
            R1Push.context = context.getApplicationContext();
        }

        try {
            R1PushConfig.getInstance(context);
        } catch (Exception ex) {
        }

        if (context == null) {
            throw new IllegalArgumentException("Context can't be null");
        }

        if (!r1Push.inited) {
            r1Push.init(context);
            r1Push.inited = true;
            // After registration, onParameterChanged fires on every stored parameter change,
            // including the tag writes made by fillTags.
            R1PushDBParameter.addChangeListener(r1Push);

        }
        return r1Push;
    }

    /**
     * Loading tags here ensures the tag set is non-null after the first getInstance.
     */
    private void init(Context context) {
        getTags(context);
    }

    public Context getApplicationContext() {
        return context;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Refreshes the stored context even when already connected, then returns early if connected.
     * Otherwise it starts the looper thread if it is missing or dead, logs missing permissions,
     * and enables location when a location permission is granted. It starts push registration only
     * when a sender id exists, isPushEnabled is true, isPushEnabledNotDefaultValue is false and
     * Play Services is available.
     */
    public void connect(Context context) {
        if (context != null) {
            R1Push.context = context.getApplicationContext();
        }

        if (isConnected) {
            return;
        }

        if (handlerLooper == null || !handlerLooper.isAlive()) {
            handlerLooper = createThread();
            handlerLooper.start();
        }
        // Set before the permission and Play Services checks, so a failed check below still leaves
        // the client connected, and later calls stop at the early return.
        isConnected = true;

        if (!checkPermission(android.Manifest.permission.INTERNET)) {
            Log.e("{R1Push}", "required permission  android.permission.INTERNET not set");
        }

        // Missing GET_ACCOUNTS is reported only below API 16; on newer systems it is not logged.
        if (!checkPermission(android.Manifest.permission.GET_ACCOUNTS)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Log.e("{R1Push}", "required permission android.permission.GET_ACCOUNTS not set");
            }
        }

        // Either coarse or fine location permission is enough to switch location on in the
        // preferences and create the location helper.
        if (checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) || checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            R1PushPreferences.getInstance(context).setLocationEnable(true);
            LocationHelper.getLocationHelper(context);
        }

        String senderId = R1PushConfig.getInstance(R1Push.context).getSenderId();
        if (!TextUtils.isEmpty(senderId)) {
            if (R1PushPreferences.getInstance(context).isPushEnabled() &&
                    !R1PushPreferences.getInstance(context).isPushEnabledNotDefaultValue()) {
                // Without Play Services, connect ends here and no registration is started.
                if (!Utils.checkPlayServices(context)) {
                    return;
                }
                R1PushManager.getInstance().init(context);
            }
        }

    }

    /**
     * Builds a thread that prepares a Looper, creates the shared handler on it and then loops.
     * Messages posted through the handler therefore run on this thread rather than on the
     * caller's.
     */
    private Thread createThread() {

        return new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler() {
                    public void handleMessage(Message message) {
                        if (message.what == UPDATE_LOCATION) {
                            if (context != null) {
                                updateLocation();
                            } else {
                                // With no context, the helper's started state is reset instead of
                                // requesting an update.
                                LocationHelper.getLocationHelper(context).resetUpdateStarted();
                            }
                        }
                    }
                };
                Looper.loop();
                handler.sendEmptyMessageDelayed(UPDATE_LOCATION, UPDATE_LOCATION_DELAY_MILLIS);
            }
        };
    }

    /**
     * Returns false when the context, package manager, package name or permission name is null;
     * otherwise it asks PackageManager whether this package holds the permission.
     */
    private boolean checkPermission(String permissionName) {

        if (context == null) {
            return false;
        }

        String pkgName = context.getPackageName();
        PackageManager pkgMan = context.getPackageManager();
        if (pkgMan == null || pkgName == null || permissionName == null) {
            return false;
        }
        return (pkgMan.checkPermission(permissionName, pkgName)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Does nothing without a sender id. It proceeds when push is enabled, the non-default flag is
     * set, or a registration id already exists. With no registration id and Play Services present,
     * it starts registration; in every other case it sends data, e.g. an empty id without Play
     * Services still reaches updateDataOnServer, where push_id is then logged as unset.
     */
    public void sendParameters(Context context) {
        String senderId = R1PushConfig.getInstance(context).getSenderId();
        if (!TextUtils.isEmpty(senderId)) {
            String registrationId = R1PushConfig.getInstance(context).getGCMRegistationId();
            boolean hasRegistrationId = !TextUtils.isEmpty(registrationId);

            if (R1PushPreferences.getInstance(context).isPushEnabled() ||
                    R1PushPreferences.getInstance(context).isPushEnabledNotDefaultValue() ||
                    hasRegistrationId) {
                if (TextUtils.isEmpty(registrationId) && Utils.checkPlayServices(context)) {
                    R1PushManager.getInstance().init(context);
                } else {
                    updateDataOnServer(context);
                }
            }
        }


    }

    /**
     * Builds one PUT body from stored parameters. Each one is looked up by name with its current
     * value passed along and is added only when its changed flag is set. Top-level fields are
     * ptype, os, disabled, rich_push, push_id, tags and tz; the nested device, user and app
     * objects are added only when one of their fields was added. Every sent parameter goes into
     * parametersMap so its flag can be cleared on success; after a failure the flags stay set and
     * the same fields are sent again.
     */
    private static void updateDataOnServer(Context contextFromSdk) {

        if (contextFromSdk == null) {
            return;
        }

        final Context context = contextFromSdk.getApplicationContext();
        R1PushDBHelper helper = R1PushDBHelper.getDBHelper(context);
        final Map<String, R1PushDBParameter> parametersMap = new HashMap<String, R1PushDBParameter>();

        String identifier = R1PushConfig.getInstance(contextFromSdk).getIdentifier();
        // Without an identifier there is no device URL, so nothing is built or sent.
        if (TextUtils.isEmpty(identifier)) {
            return;
        }
        String url = "https://api.mobilepush.example/devices/" + identifier;

        Request request = new Request(context, "PUT", url);

        String language = null;
        String country = null;
        // Language and country come from the default locale; each is used below only when
        // non-empty.
        Locale locale = Locale.getDefault();
        if (locale != null) {
            language = locale.getLanguage();
            country = locale.getCountry();
        }

        JSONObject requestEntity = new JSONObject();
        // Stays true unless some field is added; an empty body sends no request at all.
        boolean requestPostEmpty = true;
        try {
            R1PushDBParameter ptype = Utils.getParameter(helper, null, "ptype", "gcm");
            if (ptype != null) {
                if (ptype.isChanged()) {
                    requestEntity.put("ptype", ptype.getParameterValue());
                    parametersMap.put(ptype.getParameterName(), ptype);
                    requestPostEmpty = false;
                }
            }

            R1PushDBParameter os = Utils.getParameter(helper, null, "os", "Android");
            if (os != null) {
                if (os.isChanged()) {
                    requestEntity.put("os", os.getParameterValue());
                    parametersMap.put(os.getParameterName(), os);
                    requestPostEmpty = false;
                }
            }


            // Device fields are gathered separately and attached as "device" only when
            // isDeviceUpdated becomes true.
            JSONObject device = new JSONObject();
            boolean isDeviceUpdated = false;
            R1PushDBParameter model = Utils.getParameter(helper, null, "model", android.os.Build.MODEL);
            if (model != null) {
                if (model.isChanged()) {
                    device.put("model", model.getParameterValue());
                    parametersMap.put(model.getParameterName(), model);
                    isDeviceUpdated = true;
                }
            }

            // push_enabled is trimmed and compared case-insensitively, so " TRUE " counts as true.
            // "false" maps to "api", "true" to false and "system" to "system", and without Play
            // Services every accepted value maps to "system". Any other value, e.g. "yes", is left
            // out and keeps its changed flag.
            R1PushDBParameter pushEnabled = Utils.getParameter(helper, null, "push_enabled", null);
            if (pushEnabled != null) {
                if (pushEnabled.isChanged()) {
                    if (pushEnabled.getParameterValue() != null) {

                        String pushEnabledValue = pushEnabled.getParameterValue();
                        pushEnabledValue = pushEnabledValue.trim();

                        if ("true".equalsIgnoreCase(pushEnabledValue) ||
                                "false".equalsIgnoreCase(pushEnabledValue) ||
                                "system".equalsIgnoreCase(pushEnabledValue)) {
                            if (Utils.checkPlayServices(context)) {
                                if ("false".equalsIgnoreCase(pushEnabledValue)) {
                                    requestEntity.put("disabled", "api");
                                } else if ("true".equalsIgnoreCase(pushEnabledValue)) {
                                    requestEntity.put("disabled", false);
                                } else {
                                    requestEntity.put("disabled", "system");
                                }

                            } else {
                                requestEntity.put("disabled", "system");
                            }
                            parametersMap.put(pushEnabled.getParameterName(), pushEnabled);
                            requestPostEmpty = false;
                        }


                    }
                }
            }


            R1PushDBParameter os_ver = Utils.getParameter(helper, null, "os_ver", String.valueOf(android.os.Build.VERSION.SDK_INT));
            if (os_ver != null) {
                if (os_ver.isChanged()) {
                    device.put("os_ver", os_ver.getParameterValue());
                    parametersMap.put(os_ver.getParameterName(), os_ver);
                    isDeviceUpdated = true;
                }
            }


            // The advertising id is compared directly with the stored advertiser_id rather than
            // through the changed flag. When it is null, the aid is used as a fallback. A new
            // value is written into the parameter and sent as device "id". The whole step is
            // skipped when all advertising ids are disabled.
            String advertisingId = R1ConnectIdHelper.getAdvId(context);
            String aid = R1ConnectIdHelper.getAid(context);

            if (!R1Emitter.getInstance().isDisableAllAdvertisingIds()) {
                R1PushDBParameter advertisingIdParameter = Utils.getParameter(helper, null, "advertiser_id");
                if (advertisingIdParameter != null) {
                    if (advertisingId != null) {
                        if (!advertisingId.equals(advertisingIdParameter.getParameterValue())) {
                            device.put("id", advertisingId);
                            advertisingIdParameter.setParameterValue(advertisingId);
                            parametersMap.put(advertisingIdParameter.getParameterName(), advertisingIdParameter);
                            isDeviceUpdated = true;
                        }
                    } else {
                        if (aid != null && !aid.equals(advertisingIdParameter.getParameterValue())) {
                            device.put("id", aid);
                            advertisingIdParameter.setParameterValue(aid);
                            parametersMap.put(advertisingIdParameter.getParameterName(), advertisingIdParameter);
                            isDeviceUpdated = true;
                        }

                    }
                }
            }

            // The opt-out flag is stored as the string "true" or "false" and sent as a boolean
            // only when it differs from the stored string.
            boolean adOptOut = R1ConnectIdHelper.getOptOut(context);
            R1PushDBParameter adOptOutParameter = Utils.getParameter(helper, null, "limit_tracking");
            if (adOptOutParameter != null) {
                if (!String.valueOf(adOptOut).equals(adOptOutParameter.getParameterValue())) {
                    device.put("ad_opt_out", adOptOut);
                    adOptOutParameter.setParameterValue(String.valueOf(adOptOut));
                    parametersMap.put(adOptOutParameter.getParameterName(), adOptOutParameter);
                    isDeviceUpdated = true;
                }
            }


            // rich_push is sent only as 1 when its value is "1"; a changed flag with any other
            // value is not sent and stays set.
            R1PushDBParameter enableRichPush = Utils.getParameter(helper, null, "rich_push", "1");
            if (enableRichPush != null) {
                if (enableRichPush.isChanged()) {
                    String value = enableRichPush.getParameterValue();
                    if (value != null && value.equals("1")) {
                        requestEntity.put("rich_push", 1);
                        parametersMap.put(enableRichPush.getParameterName(), enableRichPush);
                        requestPostEmpty = false;
                    }
                }
            }

            if (language != null && language.length() > 0) {
                R1PushDBParameter languageParameter = Utils.getParameter(helper, null, "language", language);
                if (languageParameter != null) {
                    if (languageParameter.isChanged()) {
                        if (!TextUtils.isEmpty(languageParameter.getParameterName())) {
                            device.put("lang", languageParameter.getParameterValue());
                            parametersMap.put(languageParameter.getParameterName(), languageParameter);
                            isDeviceUpdated = true;
                        }

                    }
                }
            }

            if (country != null && country.length() > 0) {
                R1PushDBParameter countryParameter = Utils.getParameter(helper, null, "country", country);
                if (countryParameter != null) {
                    if (countryParameter.isChanged()) {
                        if (!TextUtils.isEmpty(countryParameter.getParameterName())) {
                            device.put("country", countryParameter.getParameterValue());
                            parametersMap.put(countryParameter.getParameterName(), countryParameter);
                            isDeviceUpdated = true;
                        }

                    }
                }
            }

            // The default is the current registration id. An empty value is logged and left out,
            // so its changed flag stays set for the next attempt.
            R1PushDBParameter pushId = Utils.getParameter(helper, null, "push_id", R1PushConfig.getInstance(contextFromSdk).getGCMRegistationId());
            if (pushId != null) {
                if (pushId.isChanged()) {
                    if (!TextUtils.isEmpty(pushId.getParameterName())) {
                        if (TextUtils.isEmpty(pushId.getParameterValue())) {
                            Log.e("{R1Emitter}", "R1Connect: Not set registration id");
                        } else {
                            requestEntity.put("push_id", pushId.getParameterValue());
                            parametersMap.put(pushId.getParameterName(), pushId);
                            requestPostEmpty = false;
                        }
                    }
                }
            }


            // Tags are stored comma-joined; empty pieces are dropped, e.g. "a,,b" becomes
            // ["a","b"]. An empty string still sends an empty array, which is how a cleared tag
            // set reaches the server.
            R1PushDBParameter tags = Utils.getParameter(helper, null, "tags", "");
            if (tags != null) {
                if (tags.isChanged()) {
                    String tagsValue = tags.getParameterValue();
                    JSONArray tagsJsonArray = new JSONArray();
                    if (tagsValue != null) {
                        String[] tagsArray = tagsValue.split(",");
                        String tag;
                        for (int i = 0; i < tagsArray.length; i++) {
                            tag = tagsArray[i];
                            if (!TextUtils.isEmpty(tag)) {
                                tagsJsonArray.put(tag);
                            }
                        }
                    }

                    requestEntity.put("tags", tagsJsonArray);
                    parametersMap.put(tags.getParameterName(), tags);
                    requestPostEmpty = false;
                }
            }


            if (isDeviceUpdated) {
                requestEntity.put("device", device);
                requestPostEmpty = false;
            }

            // Zone plus DST offset in hours, e.g. UTC+5:30 with no DST gives 19800000 / 3600000 =
            // 5.5, stored as "5.5".
            float timeZoneOffcet = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) +
                    Calendar.getInstance().get(Calendar.DST_OFFSET)) / (float) ONE_HOUR_MILLIS;

            R1PushDBParameter timeZone = Utils.getParameter(helper, null, "timezone", timeZoneOffcet + "");
            if (timeZone != null) {
                if (timeZone.isChanged()) {
                    // A value that parses as neither float nor int is sent as 0.
                    float timeZoneValue = 0;
                    try {
                        timeZoneValue = Float.parseFloat(timeZone.getParameterValue());
                    } catch (NumberFormatException ex) {
                        try {
                            timeZoneValue = Integer.parseInt(timeZone.getParameterValue());
                        } catch (NumberFormatException ex2) {
                        }
                    }
                    requestEntity.put("tz", timeZoneValue);
                    parametersMap.put(timeZone.getParameterName(), timeZone);
                    requestPostEmpty = false;
                }
            }

            JSONObject user = new JSONObject();
            boolean isUserUpdated = false;
            // The user id is taken from the emitter and sent when it is non-empty and differs from
            // the stored one; the stored row is updated only on success.
            R1PushDBParameter userIdParams = Utils.getParameter(helper, null, "user_id", null);
            String applicationUserId = R1Emitter.getInstance().getApplicationUserId();
            String dataBaseUserId = null;
            if (userIdParams != null) {
                dataBaseUserId = userIdParams.getParameterValue();
            }
            if (!TextUtils.isEmpty(applicationUserId)) {
                if (!applicationUserId.equals(dataBaseUserId)) {
                    userIdParams.setParameterValue(applicationUserId);
                    user.put("user_id", userIdParams.getParameterValue());
                    parametersMap.put(userIdParams.getParameterName(), userIdParams);
                    isUserUpdated = true;
                }
            }

            // Location is stored as "lon,lat" and must split into exactly two parts. A part that
            // fails to parse becomes 0, and the point is sent only if both are non-zero. For
            // example, "12.5,41.9" sends [12.5,41.9], while "12.5,abc" gives lat 0 and nothing is
            // sent.
            R1PushDBParameter location = Utils.getParameter(helper, null, "location", null);
            if (location != null) {
                if (location.isChanged()) {
                    if (!TextUtils.isEmpty(location.getParameterValue())) {

                        String locationValue = location.getParameterValue();
                        double lon = 0;
                        double lat = 0;

                        String[] locationArray = locationValue.split(",");
                        if (locationArray.length == 2) {
                            JSONArray loc = new JSONArray();
                            try {
                                lon = Double.parseDouble(locationArray[0]);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                            try {
                                lat = Double.parseDouble(locationArray[1]);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }

                            if (Double.compare(lon, 0) != 0 && Double.compare(lat, 0) != 0) {
                                loc.put(lon);
                                loc.put(lat);
                                user.put("loc", loc);
                                parametersMap.put(location.getParameterName(), location);
                                isUserUpdated = true;
                            }
                        }

                    }
                }
            }

            if (isUserUpdated) {
                requestEntity.put("user", user);
                requestPostEmpty = false;
            }


            JSONObject app = new JSONObject();
            boolean isAppUpdated = false;
            // Stays null if reading the application info throws.
            String packageName = null;
            try {
                ApplicationInfo info = context.getApplicationInfo();
                packageName = info.packageName;
            } catch (Exception ex) {
            }
            R1PushDBParameter bundle_id = Utils.getParameter(helper, null, "bunble_id", packageName);
            if (bundle_id != null) {
                if (bundle_id.isChanged()) {
                    app.put("bundle_id", bundle_id.getParameterValue());
                    parametersMap.put(bundle_id.getParameterName(), bundle_id);
                    isAppUpdated = true;
                }
            }

            // Sent when flagged or when the stored value differs from the constant. The row is
            // saved at once with the flag cleared, before the request runs; only then is the
            // in-memory value set, and onFinsihOk saves it.
            R1PushDBParameter sdkVersion = Utils.getParameter(helper, null, "sdk_ver");
            if (sdkVersion != null) {
                if (sdkVersion.isChanged() || !"2.5.0".equals(sdkVersion.getParameterValue())) {
                    app.put("sdk_ver", "2.5.0");
                    sdkVersion.setChanged(false);
                    sdkVersion.insertOrUpdate(helper);
                    // The new version is kept once the server took it
                    sdkVersion.setParameterValue("2.5.0");
                    parametersMap.put(sdkVersion.getParameterName(), sdkVersion);
                    isAppUpdated = true;
                }
            }


            if (isAppUpdated) {
                requestEntity.put("app", app);
                requestPostEmpty = false;
            }

            // Encodes the body as UTF-8. If that charset is rejected, it retries with the default
            // encoding; valid ends false only when both attempts fail.
            boolean valid = true;
            try {
                request.setEntity(new StringEntity(requestEntity.toString(), "UTF-8"));
            } catch (UnsupportedCharsetException e) {
                valid = false;
                try {
                    request.setEntity(new StringEntity(requestEntity.toString()));
                    valid = true;
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }

            if (valid && !requestPostEmpty) {
                RequestQueryHandler.getRequestHandler().send(context, request, new OnRequestFinishListener() {
                    @Override
                    public void onFinsihOk() {
                        // Clears the flag and saves each sent parameter, so it is not sent again
                        // until it changes.
                        Collection<R1PushDBParameter> values = parametersMap.values();
                        if (values != null) {
                            Iterator<R1PushDBParameter> iterator = values.iterator();
                            if (iterator != null) {
                                while (iterator.hasNext()) {
                                    R1PushDBParameter value = iterator.next();
                                    value.setChanged(false);
                                    value.insertOrUpdate(R1PushDBHelper.getDBHelper(context));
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
     * Sets the class which will receive intents from the notifications.
     */
    public void setIntentReceiver(Class<?> className) {
        R1PushManager.getInstance().setIntentReceiver(className);
    }

    /**
     * needToSend is true when more than 30 s have passed since the last stop, e.g. a stop at t and
     * a start at t+10 s gives false, while t+45 s gives true. An open event is emitted only when
     * no activity is counted and the start did not come from a notification. The method then
     * counts the activity, clears the notification flag and starts the location and parameter
     * services.
     */
    public void onStart() {

        boolean needToSend = System.currentTimeMillis() - lastActivityStop > UNACTIVE_TIMEOUT;
        //if the application is not started from notification (these session are counted via push)
        //and if the time between now and the last destroy of any activity is more then 30 sec.

        if (!notificationStart && needToSend) {
            if (activitiesCounter == 0) {
                openedEvent();
            }
            // On the very first start there has been no stop yet, so the current time is recorded
            // as the reference.
            if (lastActivityStop == 0l) {
                lastActivityStop = System.currentTimeMillis();
            }
        }

        alarm = null;
        if (!r1PushAvailable) {
            return;
        }
        //if connect isn't set (for example AutoConnect was disabled)
        if (!isConnected) {
            // Covers apps that never called connect themselves; the stored context is passed so
            // connect keeps it.
            connect(context);
        }

        activitiesCounter++;
        if (notificationStart) {
            notificationStart = false;
        }

        LocationService.startService(context);
        R1ConnectService.startService(context, R1ConnectService.SEND_PARAMETERS);

    }

    /**
     * Decrements the count without going below zero and records the stop time that onStart
     * compares against. When the last activity stops, location updates also stop if background
     * location is off or the client is unavailable.
     */
    public void onStop() {
        if (activitiesCounter > 0) {
            activitiesCounter--;
        }

        lastActivityStop = System.currentTimeMillis();

        //Stop service when no activity is shown and background location is disabled
        if (!LocationPreferences.getLocationPreferences(context).isBackgroundEnabled() ||
                //or when location is not available
                !r1PushAvailable) {

            //stop updates
            if (activitiesCounter == 0) {
                LocationService.stopService(context);
            }
        }
    }

    /**
     * Posts to the looper thread's handler, which is null until connect or startUpdateLocations
     * has started that thread.
     */
    public void delay(Runnable runnable, int delay) {
        handler.postDelayed(runnable, delay);
    }

    @Override
    public void onParameterChanged(long id, String paramName, String paramValue) {
        if (scheduled != null) {
            scheduled.cancel(false);
        }

        scheduled = executor.schedule(new Runnable() {
            @Override
            public void run() {
                R1ConnectService.startService(context, R1ConnectService.SEND_PARAMETERS);
            }
        }, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Cuts the tag to 128 characters, ignores null, and skips duplicates, checked after cutting. A
     * new tag is persisted through fillTags, which in turn triggers a send.
     */
    public synchronized void addTag(String tag) {

        if (tag != null) {
            if (tag.length() > 128) {
                tag = tag.substring(0, 128);
            }
        }

        if (tags == null) {
            tags = new HashSet<String>();
        }

        if (tag != null && !tags.contains(tag)) {
            tags.add(tag);
            fillTags();
        }

    }

    /**
     * No-op when the set was never loaded, the tag is null, or the tag is absent; otherwise the
     * remaining set is persisted.
     */
    public synchronized void removeTag(String tag) {
        if (tags == null || tag == null) {
            return;
        }
        if (tags.contains(tag)) {
            tags.remove(tag);
            fillTags();
        }

    }

    /**
     * Replaces the whole set: a null list clears it, null entries are skipped, and each entry is
     * cut to 128 characters. It always persists, even when the result equals the old set.
     */
    public synchronized void setTags(List<String> tags) {

        if (this.tags == null) {
            this.tags = new HashSet<String>();
        }
        this.tags.clear();
        if (tags != null) {
            String tagStr;
            for (String tag : tags) {
                tagStr = tag;

                if (tag != null) {
                    if (tag.length() > 128) {
                        tagStr = tag.substring(0, 128);
                    }
                }

                if (tagStr != null) {
                    this.tags.add(tagStr);
                }
            }
        }

        fillTags();
    }

    /**
     * Loads the set lazily from the database on the first call by splitting the stored comma
     * string, which collapses duplicates; an empty value gives an empty set. It returns a new
     * array each time, so callers cannot change the set through it.
     */
    public String[] getTags(Context context) {
        if (tags == null) {
            tagsParameter = R1PushDBParameter.getMobileConnectDBParameter(R1PushDBHelper.getDBHelper(context), "parameter_name=?", new String[]{"tags"}, -1);
            if (tagsParameter == null) {
                tagsParameter = new R1PushDBParameter();
                tagsParameter.setParameterName("tags");
            }

            if (!TextUtils.isEmpty(tagsParameter.getParameterValue())) {
                String[] tagsValue = tagsParameter.getParameterValue().split(",");
                tags = new HashSet<String>(Arrays.asList(tagsValue));
            } else {
                tags = new HashSet<String>();
            }

        }
        String[] tagsArray = new String[tags.size()];
        tags.toArray(tagsArray);
        return tagsArray;
    }

    /**
     * Joins the set with commas in HashSet iteration order, e.g. {"a","b"} may give "a,b" or
     * "b,a"; an empty or missing set gives "". The result is saved with the changed flag set.
     */
    private void fillTags() {
        tagsParameter = Utils.getParameter(R1PushDBHelper.getDBHelper(context), null, "tags", "");

        if (tagsParameter == null) {
            tagsParameter = new R1PushDBParameter();
            tagsParameter.setParameterName("tags");
        }

        if (tags != null && tags.size() > 0) {
            Iterator<String> iterator = tags.iterator();
            StringBuilder valueBuilder = new StringBuilder();
            int i = 0;
            while (iterator.hasNext()) {
                if (i > 0) {
                    valueBuilder.append(",");
                }
                valueBuilder.append(iterator.next());
                i++;
            }
            tagsParameter.setParameterValue(valueBuilder.toString());

        } else {
            tagsParameter.setParameterValue("");
        }

        // The flag makes updateDataOnServer include tags, and the save fires onParameterChanged,
        // which schedules the send.
        tagsParameter.setChanged(true);
        tagsParameter.insertOrUpdate(R1PushDBHelper.getDBHelper(context));

    }

    /**
     * Acts only when no activity is visible and the alert is non-empty. It marks notificationStart
     * so the next onStart skips its own open event. It emits "Push Open" and "Application Opened"
     * with the alert's md5 under the current session id, falling back to the last stored one; with
     * no session id, nothing is emitted. The listener is called in every case.
     */
    public void notificationOpenedEvent(Intent notificationIntent) {
        HashMap<String, Object> attributes;
        if (activitiesCounter == 0) {
            String alert = notificationIntent.getStringExtra("alert");
            if (!TextUtils.isEmpty(alert)) {
                notificationStart = true;
                attributes = new HashMap<String, Object>();
                String md5 = Utils.md5(alert);
                if (!TextUtils.isEmpty(md5) && context != null) {
                    attributes.put("push", md5);
                    String lastSendSessionId = R1Helper.getInstance(context).getSessionId();
                    if (TextUtils.isEmpty(lastSendSessionId)) {
                        SharedPreferences pref = context.getSharedPreferences("r1_emitter_pref", Context.MODE_PRIVATE);
                        lastSendSessionId = pref.getString("com.valdedex.emitter.last_session_id", null);
                    }
                    if (!TextUtils.isEmpty(lastSendSessionId)) {
                        R1Helper.getInstance(context).emit("Push Open", attributes, System.currentTimeMillis(), lastSendSessionId);
                        R1Helper.getInstance(context).emit("Application Opened", attributes, System.currentTimeMillis(), lastSendSessionId);
                        R1Emitter.getInstance().send();
                    }

                }
            }
        }
        if (listener != null) {
            listener.opened();
        }
    }

    /**
     * Records the launch time in shared storage and emits the plain "Application Opened" event;
     * onStart calls it for launches that did not come from a notification.
     */
    public void openedEvent() {
        R1PrefStorage.getInstance().storeTag("last_launch_time", R1Utils.getFormattedTime());

        R1Emitter.getInstance().emitEvent("Application Opened");
    }

    private OnOpenListener listener;

    /**
     * Adopts the given context only when none is stored. It starts the looper thread if needed,
     * spins until the new thread has assigned the handler, then posts UPDATE_LOCATION with a 1 s
     * delay.
     */
    public void startUpdateLocations(Context contextFromPush) {
        if (context == null && contextFromPush != null) {
            context = contextFromPush.getApplicationContext();
        }

        if (handlerLooper == null || !handlerLooper.isAlive()) {
            handlerLooper = createThread();
            handlerLooper.start();
            // The new thread makes its handler as it starts: the request waits for it
            while (handler == null) {
                Thread.yield();
            }
        }
        if (handler != null) {
            handler.sendEmptyMessageDelayed(UPDATE_LOCATION, 1000);
        }
    }

    /**
     * Overwrites any earlier intent; only the latest one is kept.
     */
    public void storeLastNotificationIntent(Intent lastNotificationIntent) {
        this.lastOpenedNotificationIntent = lastNotificationIntent;
    }

    public Intent getLastNotificationIntent() {
        return this.lastOpenedNotificationIntent;
    }

    /**
     * Holds a single listener; setting a new one replaces the old, and null stops callbacks.
     */
    public void setOnOpenListener(OnOpenListener listener) {
        this.listener = listener;
    }

    /**
     * Called at the end of every notificationOpenedEvent, whether or not events were emitted.
     */
    public interface OnOpenListener {
        public void opened();
    }
}
