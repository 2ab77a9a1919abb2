package com.assaabloy.mobilekeys.api.internal.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Signs that the device is rooted: a test-keys build or an su binary on the system paths.
 */
public final class SecurityUtil {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    private SecurityUtil() {
    }

    public static boolean isCompromised(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
