/*
 * Holds process-wide push configuration: one eagerly created instance, plus a static context,
 * preferences and database helper that getInstance fills in on first use. The sender id, app id,
 * client key and registration id each live both in a field and in a database parameter. Setters
 * write through to the database and flag the parameter as changed when the value differs. Getters
 * prefer a non-empty database value over the field. Values set fromProperties stay in memory only.
 * Setting credentials also passes the app id to R1Emitter.startWithEmitterId and starts
 * R1ConnectService.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.utils.PropertiesLoader;
import com.valdedex.emitter.utils.R1ConnectIdHelper;
import com.valdedex.emitter.utils.Utils;

public class R1PushConfig {
  public static final String PREFS_NAME = "r1_push_prefs";
  public static final String API_SERVER = "https://api.pushservice.example";
  public static final String DEVICES = "/devices/";
  public static final String USER_AGENT = "Android R1Push";
  /**
   * Timeouts are in milliseconds: 20 s to connect and 30 s to read.
   */
  public static final int CONNECT_TIMEOUT = 20 * 1000;
  public static final int READ_TIMEOUT = 30 * 1000;

  private static R1PushConfig config = new R1PushConfig();
  private static Context applicationContext;
  private boolean defaultLoaded;
  /**
   * -1 means no notification icon is set, and R1PushNotificationBuilder then uses the application
   * icon.
   */
  private int resId = -1;
  private String senderId;
  private String appId, clientKey;
  private String gcmRegistrationId;
  private static SharedPreferences sharedPreferences;
  private static boolean inited;
  private String identifier;
  private static R1PushDBHelper helper;


  /**
   * Throws IllegalArgumentException for a null context. Default properties load once per process,
   * guarded by the static inited flag. That load runs before helper is assigned, so on the very
   * first call it runs with helper still null.
   */
  public static R1PushConfig getInstance(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Context MUST BE not null");
    }
    if (applicationContext == null) {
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
   * The value is written to the database only when it is non-null and not fromProperties. A new
   * sender id that differs from the stored one also resets the registration id to "", which flags
   * push_id as changed.
   */
  public void setSenderId(String sender_id, boolean fromProperties) {
    this.senderId = sender_id;
    if (sender_id != null && !fromProperties) {
      R1PushDBParameter parameter = Utils.getParameter(helper, null, "sender_id", null);
      if (parameter != null) {
        String senderIdFromDatabase = parameter.getParameterValue();
        parameter.setParameterValue(sender_id);
        if (!sender_id.equals(senderIdFromDatabase)) {
          parameter.setChanged(true);
          R1PushConfig.getInstance(applicationContext).setGCMRegistrationId("");
        }
        parameter.insertOrUpdate(helper);
      }
    }
  }

  /**
   * Unlike getAppId and getClientKey, this reads the database even when no application context has
   * been captured.
   */
  public String getSenderId() {
    R1PushDBParameter parameter = Utils.getParameter(helper, null, "sender_id", null);
    if (parameter != null && !TextUtils.isEmpty(parameter.getParameterValue())) {
      senderId = parameter.getParameterValue();
    }
    return senderId;
  }

  private void setAppId(String appId, boolean fromProperties) {
    this.appId = appId;
    if (appId != null && !fromProperties) {
      R1PushDBParameter parameter = Utils.getParameter(helper, null, "app_id", null);
      if (parameter != null) {
        String appIdFromDatabase = parameter.getParameterValue();
        parameter.setParameterValue(appId);
        if (!appId.equals(appIdFromDatabase)) {
          parameter.setChanged(true);
        }
        parameter.insertOrUpdate(helper);
      }
    }
  }

  public String getAppId() {
    if (applicationContext != null) {
      R1PushDBParameter parameter = Utils.getParameter(helper, null, "app_id", null);
      if (parameter != null && !TextUtils.isEmpty(parameter.getParameterValue())) {
        appId = parameter.getParameterValue();
      }
    }
    return appId;
  }

  /**
   * The old app id and client key are read before the setters overwrite them. Every parameter is
   * flagged only when both values differ from before. For example, old "A"/"K" and new "A"/"K2"
   * flags only client_key, inside setClientId, but the send service starts either way.
   */
  public void setCredentials(Context context, String appId, String clientKey, boolean fromProperties) {
    String oldAppId = getAppId();
    String oldClientKey = getClientKey();
    setAppId(appId, fromProperties);
    setClientId(clientKey, fromProperties);
    // This runs on every call, including calls with values from properties.
    R1Emitter.getInstance().startWithEmitterId(context, appId, fromProperties);
    if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(clientKey) && !fromProperties) {
      if (!appId.equals(oldAppId) && !clientKey.equals(oldClientKey)){
        Utils.setAllChanged(context);
      }
      R1ConnectService.startService(context, R1ConnectService.SEND_PARAMETERS);
    }
  }

  private void setClientId(String clientKey, boolean fromProperties) {
    this.clientKey = clientKey;
    if (clientKey != null && !fromProperties) {
      R1PushDBParameter parameter = Utils.getParameter(helper, null, "client_key", null);
      if (parameter != null) {
        String clientKeyFromDatabase = parameter.getParameterValue();
        parameter.setParameterValue(clientKey);
        if (!clientKey.equals(clientKeyFromDatabase)) {
          parameter.setChanged(true);
        }
        parameter.insertOrUpdate(helper);
      }
    }
  }

  public String getClientKey() {
    if (applicationContext != null) {
      R1PushDBParameter parameter = Utils.getParameter(helper, null, "client_key", null);
      if (parameter != null && !TextUtils.isEmpty(parameter.getParameterValue())) {
        clientKey = parameter.getParameterValue();
      }
    }
    return clientKey;
  }

  public void loadDefaultIfNeed(Context context) {
    if (!defaultLoaded) {
      PropertiesLoader.loadDefaultProperties(context);
      defaultLoaded = true;
    }
  }

  public void setNotificationIconResourceId(int resId) {
    this.resId = resId;
  }

  public int getNotificationResourceId() {
    return resId;
  }

  /**
   * Synchronized, so the identifier is computed at most once. It stays null until a context has
   * been captured.
   */
  public synchronized String getIdentifier() {
    if (applicationContext != null && identifier == null) {
      identifier = R1ConnectIdHelper.getR1Daid(applicationContext);
    }
    return identifier;
  }

  /**
   * Caches the first non-empty database value. Once the field is non-null, including "" after a
   * sender id change, the database is not read again.
   */
  public String getGCMRegistationId() {
    if (applicationContext != null && gcmRegistrationId == null) {
      R1PushDBParameter parameter = Utils.getParameter(helper, null, "push_id", null);
      if (parameter != null && !TextUtils.isEmpty(parameter.getParameterValue())) {
        gcmRegistrationId = parameter.getParameterValue();
      }
    }
    return gcmRegistrationId;
  }

  /**
   * The field is updated even when no database write happens, for example for a null id or when no
   * context has been captured.
   */
  public void setGCMRegistrationId(String gcmRegistrationId) {
    if (applicationContext != null && gcmRegistrationId != null) {
      R1PushDBParameter parameter = Utils.getParameter(helper, null, "push_id", null);
      if (parameter != null){
        String pushIdFromDatabase = parameter.getParameterValue();
        parameter.setParameterValue(gcmRegistrationId);
        if (!gcmRegistrationId.equals(pushIdFromDatabase)) {
          parameter.setChanged(true);
        }
        parameter.insertOrUpdate(helper);
      }
    }
    this.gcmRegistrationId = gcmRegistrationId;
  }

}
