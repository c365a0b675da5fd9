package com.valmetro.bgsignum.player;

/**
 * Build-time flavor and server URL constants.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "com.valmetro.bgsignum.player";
    public static final String FLAVOR = "full";
    public static final String PLATFORM = "android-full";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String SERVER_URL = "https://signage-server.example";
}
