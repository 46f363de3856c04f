/*
 * Tracks whether push notifications are enabled, plus an in-memory location flag, in a singleton.
 * pushEnable and pushDisable record the first choice ever made under DEFAULT_PUSH_FALSE in
 * SharedPreferences. They write the push_enabled DB parameter as "true" or "false" when the Play
 * Services check passes, or as "system" otherwise. isPushEnabled reads that parameter back.
 * getInstance must be called first, because it sets the static context, preferences and helper
 * used by every other method.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.utils.Utils;

/**
 * Class to store R1Push preferences. Have ability to turn on and off push notification.
 *
 */
public class R1PushPreferences {
    public static final String PREFS_NAME = "r1_mobile_connect_prefs";
    private static final String PUSH_ENABLED = "com.valdedex.mobileconnect.push_enabled";
    private static final String DEFAULT_PUSH_FALSE = "com.valdedex.mobileconnect.default_push_false";
    private static R1PushPreferences preferences = new R1PushPreferences();
    /**
     * Static and starting at true. This value is returned by isPushEnabled whenever no
     * push_enabled parameter is found.
     */
    private static boolean pushEnabled = true;
    /**
     * Held only in memory and never persisted, so it is false again in a new process.
     */
    private boolean locationEnable;
    private static SharedPreferences sharedPreferences;
    private static R1PushDBHelper helper;
    private static Context applicationContext;

    private String userId;

    public static R1PushPreferences getInstance(Context context) {
        if( context == null ) {
            throw new IllegalArgumentException("Context MUST BE not null");
        }
        if( applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
        if( sharedPreferences == null ) {
            sharedPreferences = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        if( helper  == null ) {
            helper = R1PushDBHelper.getDBHelper(context);
        }
        return preferences;
    }



    public void pushEnable() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Written only when absent, so it keeps the first call's choice. For example, pushDisable
        // then pushEnable leaves it true.
        if(!prefs.contains(DEFAULT_PUSH_FALSE) ) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(DEFAULT_PUSH_FALSE, false);
            e.commit();
        }
        R1PushDBParameter param = Utils.getParameter(helper, null, "push_enabled", null);
        if( param != null ) {
            String paramValue = param.getParameterValue();
            // A move from disabled, "system" or unset to enabled is marked as a change.
            if( "false".equalsIgnoreCase(paramValue) || "system".equalsIgnoreCase(paramValue) || paramValue == null) {
                param.setChanged(true);
            }

            if( Utils.checkPlayServices(applicationContext) ) {
                param.setParameterValue("true");
            } else {
                // Without Play Services the value becomes "system". If it was already "system",
                // the changed flag set above is cleared, so no change is reported for "system" to
                // "system".
                if( "system".equalsIgnoreCase(paramValue)) {
                    param.setChanged(false);
                }
                param.setParameterValue("system");
            }
            param.insertOrUpdate(helper);
        }
        // Set whether or not the DB parameter exists, so it answers isPushEnabled when no
        // parameter is found.
        pushEnabled = true;
    }

    public void pushDisable() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(!prefs.contains(DEFAULT_PUSH_FALSE) ) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(DEFAULT_PUSH_FALSE, true);
            e.commit();
        }
        R1PushDBParameter param = Utils.getParameter(helper, null, "push_enabled", null);
        if( param != null ) {
            String paramValue = param.getParameterValue();
            // Mirrors pushEnable: a move from enabled, "system" or unset is marked as a change.
            if( "true".equalsIgnoreCase(paramValue) || "system".equalsIgnoreCase(paramValue) || paramValue == null) {
                param.setChanged(true);
            }
            if( Utils.checkPlayServices(applicationContext) ) {
                param.setParameterValue("false");
            } else {
                if( "system".equalsIgnoreCase(paramValue)) {
                    param.setChanged(false);
                }
                param.setParameterValue("system");
            }
            param.insertOrUpdate(helper);
        }
        pushEnabled = false;
    }

    public boolean isPushEnabled() {
        R1PushDBParameter param = Utils.getParameter(helper, null, "push_enabled", null);
        if( param != null ) {
            String paramValue = param.getParameterValue();
            // A parameter with no value counts as enabled without updating the static flag.
            // "system" counts as disabled, so calling pushEnable without Play Services still reads
            // back false.
            if( paramValue == null ) {
                return true;
            }
            if( "false".equalsIgnoreCase(paramValue) || "system".equalsIgnoreCase(paramValue)) {
                pushEnabled = false;
            } else {
                pushEnabled = true;
            }
        }
        return pushEnabled;
    }

    public void setLocationEnable(boolean enabled) {
        this.locationEnable = enabled;
    }

    public boolean isLocationEnable() {
        return locationEnable;
    }
}
