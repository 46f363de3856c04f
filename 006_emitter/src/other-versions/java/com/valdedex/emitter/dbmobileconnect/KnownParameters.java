/*
 * Fixed parameter-name strings used as keys. Stored or transmitted data is matched on these exact
 * values, so changing a value, spelling included, changes the key it refers to.
 */
package com.valdedex.emitter.dbmobileconnect;

public class KnownParameters {
  public final static String TAGS = "tags";

  public final static String ADVERTISER_ID = "advertiser_id";
  public final static String LIMIT_TRACKING = "limit_tracking";
  public final static String USER_ID = "user_id";
  public final static String LOCATION = "location";
  public final static String LANGUAGE = "language";
  public final static String COUNTRY = "country";
  public final static String APP_ID = "app_id";
  public final static String CLIENT_KEY = "client_key";
  public final static String SENDER_ID = "sender_id";
  public final static String PUSH_ENABLED = "push_enabled";
  public final static String TIME_ZONE = "timezone";
  /**
   * Value kept exactly as written; it is the stored key, and the constant name does not need to
   * match it.
   */
  public final static String BUNDLE_ID = "bunble_id";
  public final static String OS = "os";
  public final static String MODEL = "model";
  public final static String OS_VER = "os_ver";
  public final static String SDK_VER = "sdk_ver";
  public final static String PTYPE = "ptype";

  public final static String PUSH_ID = "push_id";
}
