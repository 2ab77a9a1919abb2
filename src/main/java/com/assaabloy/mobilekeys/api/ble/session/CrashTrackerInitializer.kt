/*
 * Supplies a shared zero-argument function object, INSTANCE, whose invocation returns
 * CrashTrackerProvider.getTracker(), for lazily created tracker properties.
 */
package com.assaabloy.mobilekeys.api.ble.session

import kotlin.jvm.internal.Lambda

internal class CrashTrackerInitializer : Lambda<CrashTracker>(0), () -> CrashTracker {

    override fun invoke(): CrashTracker {
        return CrashTrackerProvider.getTracker()
    }

    companion object {
        @JvmField
        val INSTANCE = CrashTrackerInitializer()
    }
}
