/*
 * Holds the app's fixed endpoint URLs, the "PRD" prefix, a hard-coded version name and code, and a
 * disconnect timeout read from BuildConfig, all exposed statically.
 */
package com.alvafen.app;

import com.alvafen.BuildConfig;

/**
 * Fixed endpoints and build identity. production() always returns false, and serverURL() returns
 * BuildConfig.SERVER_URL (the system property alvafen.server.url, else API_URL).
 */
public class Environment {

    public static final String API_URL = "https://api.vendor.example";
    public static final String CTA_CONTROLLERS_URL = "https://www.support.home-brand.example/";
    public static final String FORGOT_URL = "https://myaccount.vendor.example/forgot";
    public static final String PREFIX = "PRD";
    public static final String RAB_LINK_INFO = "https://www.lighting-brand.example/products/access-bridge/index.html";
    public static final String RADAR_URL = "https://radar.vendor.example";
    public static final String UPGRADE_LINK = "https://www.industries-brand.example/resources/premium-features.pdf";
    /**
     * This is read from BuildConfig once, when the class initializes, and is boxed as an Integer.
     */
    public static final Integer TIMEOUT_DISCONNECT_BACKGROUND = BuildConfig.TIMEOUT_DISCONNECT_BACKGROUND;

    public static boolean production() {
        return false;
    }

    /**
     * This is returned as a literal, not read from the build configuration.
     */
    public static String versionName() {
        return "1.15.3";
    }

    /**
     * This is also a literal, independent of BuildConfig.
     */
    public static int versionCode() {
        return 1409;
    }

    public static String serverURL() {
        return BuildConfig.SERVER_URL;
    }
}
