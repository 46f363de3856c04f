/*
 * Holds SDK-wide constants: the OS name, SDK version, debug flag, server base addresses, and the
 * page and API path suffixes appended to them. The base addresses and paths are non-final static
 * fields, so other code can replace them at runtime. getVersionString derives a path-safe version
 * tag from SDK_VERSION.
 */
package com.valdedex.engage.publisher;

/**
 * The {@link R1Defines} provides constants for API
 */
public final class R1Defines {

    public static final String OS_NAME = "Android";
    public static final String SDK_VERSION = "3.3";
    public static final boolean DEBUG = false;

    public static final String HTTP_PROTOCOL = "http:";

    public static final String VERSION_V3 = "v3";
    public static final String VERSION_V4 = "v4";

    public static String R1_ENGAGE_SERVER =     "https://panel.adnetwork.example/network-node/api/";
    public static String R1_ENGAGE_STAGING_SERVER =     "https://staging.adnetwork.example/network-node/api/";
    public static String R1_ENGAGE_STATIC_SERVER = "https://static.adnetwork.example/network-node/sdk/";



    public static String OFFERWALL_PAGE = "/offerwall.html";
    public static String INTERSTITIAL_PAGE = "/mobile-interstitial.html";
    public static String BANNER = "/display-banner.html";
    public static String PLAY_VIDEO_PAGE="/video-offer.html";

    public static String MEDIATION_RULES =  "/mediation";
    public static String NOTIFY_IMPRESSION = "/notify/impression";
    public static String LIST_OFFERWALL =  "/list/offerwall";
    public static String LIST_BANNERS =  "/list/banner";
    public static String LIST_INTERSTITIAL =  "/list/interstitial";
    public static String LIST_VIDEO =  "/list/video";

    public static String CHECK_COMPLETIONS_URL = "/check" ;

    /**
     * Replaces dots with underscores and adds a prefix, so "3.3" becomes "v3_3".
     */
    public static String getVersionString() {
       String sdk = SDK_VERSION.replace(".", "_");
       return "v" + sdk;
    }

}
