/*
 * Shared constants for the advertiser package: SDK version, URL query template, and the preference
 * file and key recording a successful send.
 */
package com.valdedex.engage.advertiser;

public class R1Defines {

    static final String OS_NAME = "Android";
    static final String SDK_VERSION = "3.1";
    static final boolean DEBUG = false;
    static String SERVER_URL_PARAMS = "?sdk=%s";
    static final String ADVERTISER_SDK_PREF = "com.valdedex.engage.prefs";
    static final String SENT_PREF_NAME = "sent";
}
