package com.assaabloy.mobilekeys.api.ble.session

import android.content.Intent

/**
 * Leaves a trail of what the scan service did, to read after a crash.
 */
interface CrashTracker {
    fun onStartCommand(message: String, intent: Intent?)

    fun log(message: String)

    object Defaults {
        @JvmStatic
        fun onCreate(tracker: CrashTracker, message: String) = tracker.log(message)
    }
}
