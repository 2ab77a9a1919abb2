package com.assaabloy.mobilekeys.api.ble.session

import android.content.Intent

/**
 * Leaves a trail of what the scan service went through, to read back when it fails.
 */
interface CrashTracker {

    fun log(message: String)

    fun onStartCommand(message: String, intent: Intent?)

    object Defaults {
        /**
         * A service's creation is logged like any other step.
         */
        @JvmStatic
        fun onCreate(tracker: CrashTracker, message: String) {
            tracker.log(message)
        }
    }
}
