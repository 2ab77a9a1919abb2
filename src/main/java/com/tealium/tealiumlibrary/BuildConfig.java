package com.tealium.tealiumlibrary;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tealium.tealiumlibrary";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "android-kotlin";
    public static final String VERSION_NAME = "1.6.0";

    public static final String LIBRARY_VERSION = "Tealium-1.6.0";
}
