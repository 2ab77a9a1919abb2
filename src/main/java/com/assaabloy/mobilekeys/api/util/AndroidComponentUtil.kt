package com.assaabloy.mobilekeys.api.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Switches the app's own components on and off.
 */
object AndroidComponentUtil {
    @JvmStatic
    fun toggleComponent(context: Context, component: Class<*>, enabled: Boolean) {
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        context.packageManager.setComponentEnabledSetting(ComponentName(context, component), state,
            PackageManager.DONT_KILL_APP)
    }
}
