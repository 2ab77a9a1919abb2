/*
 * Reports whether PowerManager calls the device interactive, that is whether the screen is on; a
 * missing power service counts as off.
 */
package com.assaabloy.mobilekeys.common.device.lock;

import android.content.Context;
import android.os.PowerManager;

public final class DeviceLockChecker {

    private DeviceLockChecker() {
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }
}
