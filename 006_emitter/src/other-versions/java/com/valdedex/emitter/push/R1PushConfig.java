/*
 * Holds push configuration in a process-wide singleton: sender ID, app ID, client key, push
 * registration ID, device identifier and notification icon id. getInstance must run before the
 * other methods, because it sets the static application context, preferences and DB helper they
 * use, and it loads default properties on the first call. Sender ID, app ID, client key and
 * registration ID are mirrored into DB parameters. Each parameter is marked changed when the new
 * value differs from the stored one. The device identifier lives in SharedPreferences and is
 * written on a single background thread.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.utils.PropertiesLoader;
import com.valdedex.emitter.utils.Utils;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Config that store information like API_SERVER host and endpoint link.
 * Stores configs like Sender ID, credentials and device identifier
 *
 */
public class R1PushConfig {
    public static final String API_SERVER = "https://api.push-service.example";
    public static final String DEVICES = "/devices/";
    public static final String USER_AGENT = "Android R1Push";
    public static final int CONNECT_TIMEOUT = 20000;
    public static final int READ_TIMEOUT = 30000;

    /**
     * Created eagerly and returned by every getInstance call. The context, preferences and helper
     * are static, so they are shared no matter which context a caller passes.
     */
    private static R1PushConfig config = new R1PushConfig();
    private int resId = -1;
    private String senderId;
    private String appId;
    private String clientKey;
    private String identifier;
    private boolean defaultLoaded;

    private static Context applicationContext;
    private static R1PushDBHelper helper;

    private String gcmRegistrationId;
    private static final String UNIQUE_IDENTIFIER = "com.valdedex.mobileconnect.android_id";
    private static SharedPreferences sharedPreferences;
    /**
     * A single thread runs identifier writes one at a time in submission order, so the value from
     * the last setIdentifier call is the one left in preferences.
     */
    private static Executor preferenceSaver = Executors.newSingleThreadExecutor();

    public static R1PushConfig getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context MUST BE not null");
        }
        // Only the first context's application context is kept, and later calls reuse it.
        if( applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
        if (sharedPreferences == null && applicationContext != null) {
            sharedPreferences = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        if (!inited) {
            inited = true;
            config.loadDefaultIfNeed(context);
        }
        if (helper == null) {
            helper = R1PushDBHelper.getDBHelper(applicationContext);
        }
        return config;
    }

    /**
     * With skip true, or a null id, only the in-memory field changes. Example: stored "A", new "B"
     * writes "B", marks the parameter changed, and resets the registration ID to "", which also
     * marks push_id changed.
     */
    public void setSenderId(String senderId, boolean skip) {
            this.senderId = senderId;
            if( senderId != null && skip == false) {
                R1PushDBParameter param = Utils.getParameter(helper, null, "sender_id", null);
                if( param != null ) {
                    String paramValue = param.getParameterValue();
                    param.setParameterValue(senderId);

                    if( !senderId.equals(paramValue)) {
                        param.setChanged(true);
                        R1PushConfig.getInstance(applicationContext).setGCMRegistrationId("");
                    }
                    param.insertOrUpdate(helper);
                }
            }
    }

    /**
     * A non-empty DB value overrides the in-memory field. Otherwise the field is returned, which
     * is null if it was never set.
     */
    public String getSenderId() {
        R1PushDBParameter param = Utils.getParameter(helper, null, "sender_id", null);
        if( param != null && !TextUtils.isEmpty(param.getParameterValue())) {
            senderId = param.getParameterValue();
        }
        return senderId;
    }

    private void setAppId(String appId, boolean skip) {
        this.appId = appId;
        if( appId != null && skip == false) {
            R1PushDBParameter param = Utils.getParameter(helper, null, "app_id", null);
            if( param != null ) {
                String paramValue = param.getParameterValue();
                param.setParameterValue(appId);

                if(!appId.equals(paramValue)) {
                    param.setChanged(true);
                }
                param.insertOrUpdate(helper);
            }
        }
    }

    /**
     * Unlike getSenderId, the DB is consulted only once applicationContext has been set.
     */
    public String getAppId() {
        if( applicationContext != null) {
            R1PushDBParameter param = Utils.getParameter(helper, null, "app_id", null);
            if( param != null && !TextUtils.isEmpty(param.getParameterValue())) {
                appId = param.getParameterValue();
            }
        }
        return appId;
    }

    /**
     * The old values are read before the setters so the comparison sees the previously stored
     * credentials. The emitter is started even when skip is true. The identifier is reset only
     * when both values differ. For example, old ("a","k") and new ("a","k2") keep the identifier
     * but still start SEND_PARAMETERS.
     */
    public void setCredentials(Context context, String appId, String clientKey, boolean skip) {
        String oldAppID = getAppId();
        String oldClientKey = getClientKey();
        setAppId(appId, skip);
        setClientId(clientKey, skip);
        R1Emitter.getInstance().startWithEmitterId(context, appId, skip);
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(clientKey)) {
            if (!skip) {
                if (!appId.equals(oldAppID) && !clientKey.equals(oldClientKey)) {
                    // Clearing the identifier makes the next getIdentifier call fall back to
                    // preferences and, if nothing is stored there, generate a new UUID.
                    R1PushConfig.getInstance(context).setIdentifier(null);
                    Utils.setAllChanged(context);
                }
                R1ConnectService.startService(context, R1ConnectService.SEND_PARAMETERS);
            }
        }
    }

    private void setClientId(String clientKey, boolean skip) {
        this.clientKey = clientKey;
        if( clientKey != null && skip == false) {
            R1PushDBParameter param = Utils.getParameter(helper, null, "client_key", null);
            if( param != null ) {
                String paramValue = param.getParameterValue();
                param.setParameterValue(clientKey);

                if(!clientKey.equals(paramValue)) {
                    param.setChanged(true);
                }
                param.insertOrUpdate(helper);
            }
        }
    }

    public String getClientKey() {
        if( applicationContext != null) {
            R1PushDBParameter param = Utils.getParameter(helper, null, "client_key", null);
            if( param != null && !TextUtils.isEmpty(param.getParameterValue())) {
                clientKey = param.getParameterValue();
            }
        }
        return clientKey;
    }

    /**
     * The flag belongs to the singleton, so default properties load at most once per process.
     */
    public void loadDefaultIfNeed(Context context) {
        if(!defaultLoaded) {
            PropertiesLoader.loadDefaultProperties(context);
            defaultLoaded = true;
        }
    }

    public static final String PREFS_NAME = "r1_push_prefs";
    private static boolean inited;

    /**
     * Sets Resource id of notification icon, that displayed in low section on notification bar
     * @param id notification small icon
     */
    public void setNotificationIconResourceId(int id) {
        resId = id;
    }

    /**
     * get notification small icon resource id
     * @return resource Id
     */
    public int getNotificationResourceId() {
        return resId;
    }

    /**
     * Resolution order: the cached field, then preferences, then a new uppercase random UUID saved
     * through setIdentifier. If applicationContext is unset, the cached field is returned as is,
     * possibly null.
     */
    public synchronized String getIdentifier() {
        if(applicationContext != null ) {
            SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The stored value is read only while none is held, because a new one is stored later.
            if (prefs != null && identifier == null) {
                identifier = prefs.getString(UNIQUE_IDENTIFIER, null);
            }
            if (identifier == null) {
                // Produces the standard 36-character hyphenated UUID form in upper case, such as
                // "3F2504E0-4F89-11D3-9A0C-0305E82C3301".
                identifier = UUID.randomUUID().toString().toUpperCase();
                setIdentifier(identifier);
            }
        }
        return identifier;
    }

    /**
     * Only the field is updated before returning. The preferences write runs later on the executor
     * thread. A null identifier is passed to putString, which removes the key.
     */
    public synchronized void setIdentifier(final String identifier) {
        this.identifier = identifier;
        preferenceSaver.execute(new Runnable() {
            @Override
            public void run() {
                // sharedPreferences is set in getInstance. While it is null, the queued write does
                // nothing.
                if (sharedPreferences != null) {
                    SharedPreferences.Editor e = sharedPreferences.edit();
                    if( e != null ) {
                        e.putString(UNIQUE_IDENTIFIER, identifier);
                        e.commit();
                    }
                }
            }
        });
    }

    /**
     * Once the registration ID is cached, later calls skip the DB. setGCMRegistrationId keeps this
     * cache in step, so "" set by setSenderId is returned as "" rather than re-read.
     */
    public String getGCMRegistationId() {
        if (applicationContext != null) {
            if (gcmRegistrationId == null) {
                R1PushDBParameter param = Utils.getParameter(helper, null, "push_id", null);
                if( param != null && !TextUtils.isEmpty(param.getParameterValue())) {
                    gcmRegistrationId = param.getParameterValue();
                }
            }
        }
        return gcmRegistrationId;
    }

    public void setGCMRegistrationId(String id) {
        if( applicationContext != null && id != null ) {
            R1PushDBParameter param = Utils.getParameter(helper, null, "push_id", null);
            if( param != null ) {
                String paramValue = param.getParameterValue();
                param.setParameterValue(id);

                if( !id.equals(paramValue)) {
                    param.setChanged(true);
                }
                param.insertOrUpdate(helper);
            }
        }
        // The field is assigned even for null, which clears the cache so the next getter call
        // reads push_id from the DB again.
        gcmRegistrationId = id;
    }
}
