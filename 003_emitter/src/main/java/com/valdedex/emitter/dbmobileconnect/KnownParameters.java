/*
 * Holds the parameter names used as keys for stored parameter rows. R1Helper looks up and saves
 * its comma-joined tag list under INNER_TAGS.
 */
package com.valdedex.emitter.dbmobileconnect;

public class KnownParameters {
    public static final String PTYPE = "ptype";
    public static final String OS = "os";
    public static final String MODEL = "model";
    public static final String OS_VER = "os_ver";
    public static final String PUSH_ID = "push_id";
    public static final String TIME_ZONE = "timezone";
    public static final String BUNDLE_ID = "bunble_id";
    public static final String SDK_VER = "sdk_ver";
    /**
     * TAGS and INNER_TAGS are separate keys. The helper's tag set is read and written only under
     * INNER_TAGS.
     */
    public static final String TAGS = "tags";
    public static final String ADVERTISER_ID = "advertiser_id";
    public static final String LIMIT_TRACKING = "limit_tracking";
    public static final String USER_ID = "user_id";
    public static final String LOCATION = "location";
    public static final String LANGUAGE = "language";
    public static final String COUNTRY = "country";
    public static final String APP_ID = "app_id";
    public static final String CLIENT_KEY = "client_key";
    public static final String SENDER_ID = "sender_id";
    public static final String PUSH_ENABLED = "push_enabled";
    public static final String RICH_PUSH = "rich_push";

    /**
     * Lookups compare this exact string with the stored parameter_name, so changing it orphans
     * rows that are already saved.
     */
    public static final String INNER_TAGS = "inner_tags";
}
