/*
 * Switches the app's own components on or off at run time, and reads back their state, falling
 * back to the manifest when nothing was set.
 */
package com.assaabloy.mobilekeys.api.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Enables, disables and queries the app's own manifest components.
 */
public final class AndroidComponentUtil {

    private AndroidComponentUtil() {
    }

    public static void toggleComponent(Context context, Class<?> component, boolean enabled) {
        // DONT_KILL_APP keeps the app's process alive while the change is applied.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isComponentEnabled(Context context, Class<?> component) {
        ComponentName name = new ComponentName(context, component);
        PackageManager packageManager = context.getPackageManager();
        int state = packageManager.getComponentEnabledSetting(name);
        // An explicit setting decides alone: only ENABLED reads as on, and any other explicit
        // state reads as off.
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        try {
            // DEFAULT leaves the choice to the manifest. MATCH_DISABLED_COMPONENTS finds a service
            // even when it is declared disabled. A class that is not a declared service throws
            // NameNotFoundException and reads as false.
            return packageManager.getServiceInfo(name, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
