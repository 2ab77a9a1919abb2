package com.assaabloy.mobilekeys.api.internal;

/**
 * Server addresses, chosen by the system property {@link #SERVER_SETTING}.
 */
public final class ServerUrls {

    public static final String SERVER_SETTING = "mobilekeys.server";

    private ServerUrls() {
    }

    public static String eligibilityUrl() {
        return System.getProperty(SERVER_SETTING, "");
    }
}
