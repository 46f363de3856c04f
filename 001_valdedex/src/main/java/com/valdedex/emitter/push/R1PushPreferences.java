/*
 * A singleton that holds the push on/off choice and a location flag. The push choice is stored as
 * a push_enabled database parameter whose value is "true", "false" or "system". "system" is
 * written instead of true or false whenever Utils.checkPlayServices returns false. The static
 * pushEnabled field mirrors the last known state and is the answer when no parameter can be read.
 * Change flags on the parameter mark it for sending.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.utils.Utils;

public class R1PushPreferences {
    public static final String PREFS_NAME = "r1_mobile_connect_prefs";
    private static final String PUSH_ENABLED = "com.valdedex.mobileconnect.push_enabled";
    private static R1PushPreferences preferences;
    private static SharedPreferences sharedPreferences;
    private static Context applicationContext;
    private static R1PushDBHelper helper;

    private boolean pushEnabledNotDefaultValue;
    /**
     * Starts as enabled until pushEnable, pushDisable or a database read sets it.
     */
    private static boolean pushEnabled = true;
    private boolean locationEnable;
    private boolean cookieMapping;
    private String userId;

    static {
        preferences = new R1PushPreferences();
    }

    /**
     * Throws IllegalArgumentException for a null context. Later calls keep the context,
     * preferences and helper captured by the first call.
     */
    public static R1PushPreferences getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context MUST BE not null");
        }
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
        if (sharedPreferences == null) {
            sharedPreferences = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        if (helper == null) {
            helper = R1PushDBHelper.getDBHelper(context);
        }
        return preferences;
    }

    public void pushEnable() {
        R1PushDBParameter parameter = Utils.getParameter(helper, null, "push_enabled", null);
        if (parameter != null) {
            String enabledFromDB = parameter.getParameterValue();
            // A change is flagged when the stored value was null, "false" or "system". A stored
            // "true" with the check passing stays unflagged.
            if (enabledFromDB == null || "false".equalsIgnoreCase(enabledFromDB) || "system".equalsIgnoreCase(enabledFromDB)) {
                parameter.setChanged(true);
            }
            if (Utils.checkPlayServices(applicationContext)) {
                parameter.setParameterValue("true");
            } else {
                // Going from "system" to "system" is not a change, so the flag set above is
                // cleared. For example, a stored "system" with the check failing ends unflagged.
                if ("system".equalsIgnoreCase(enabledFromDB)) {
                    parameter.setChanged(false);
                }
                parameter.setParameterValue("system");
            }
            parameter.insertOrUpdate(helper);
        }
        pushEnabled = true;
        // Records that an explicit choice was made, as distinct from the default of true.
        pushEnabledNotDefaultValue = true;
    }

    public void pushDisable() {
        R1PushDBParameter parameter = Utils.getParameter(helper,null, "push_enabled",null);
        if (parameter != null) {
            String enabledFromDB = parameter.getParameterValue();
            // Mirrors pushEnable: a change is flagged when the stored value was null, "true" or
            // "system".
            if (enabledFromDB == null || "true".equalsIgnoreCase(enabledFromDB) || "system".equalsIgnoreCase(enabledFromDB)) {
                parameter.setChanged(true);
            }
            if (Utils.checkPlayServices(applicationContext)) {
                parameter.setParameterValue("false");
            } else {
                if ("system".equalsIgnoreCase(enabledFromDB)) {
                    parameter.setChanged(false);
                }
                parameter.setParameterValue("system");
            }
            parameter.insertOrUpdate(helper);
        }
        // This is set even when no parameter came back and the database write was skipped.
        pushEnabled = false;
        pushEnabledNotDefaultValue = true;
    }

    /**
     * The database value wins. Null means enabled and leaves the field untouched. "false" or
     * "system" means disabled, and anything else means enabled; both of these cases also update
     * the static field. The in-memory value is returned only when no parameter is found.
     */
    public boolean isPushEnabled() {
        R1PushDBParameter parameter = Utils.getParameter(helper,null, "push_enabled",null);
        if (parameter != null) {
            String enabledFromDB = parameter.getParameterValue();
            if (enabledFromDB == null) {
                return true;
            } else {
                if ("false".equalsIgnoreCase(enabledFromDB) || "system".equalsIgnoreCase(enabledFromDB)) {
                    return pushEnabled = false;
                } else {
                    return pushEnabled = true;
                }
            }
        }
        return pushEnabled;
    }

    public void setLocationEnable(boolean locationEnable) {
        this.locationEnable = locationEnable;
    }

    public boolean isLocationEnable() {
        return locationEnable;
    }

    public void cookieMappingEnable() {
        cookieMapping = true;
    }

    public void cookieMappingDisable() {
        cookieMapping = false;
    }

    public boolean isPushEnabledNotDefaultValue() {
        return pushEnabledNotDefaultValue;
    }

    public void setPushEnabledNotDefaultValue(boolean pushEnabledNotDefaultValue) {
        this.pushEnabledNotDefaultValue = pushEnabledNotDefaultValue;
    }

}
