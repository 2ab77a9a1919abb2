package com.assaabloy.mobilekeys.api.ble.session

import android.content.Intent
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger

/**
 * Gives the crash tracker, which writes its trail to the SDK log.
 */
object CrashTrackerProvider {
    private val tracker = object : CrashTracker {
        private val logger = Log4KeysLogger.getLogger(CrashTracker::class.java)

        override fun onStartCommand(message: String, intent: Intent?) = logger.info("{} {}", message, intent)

        override fun log(message: String) = logger.info(message)
    }

    @JvmStatic
    fun getTracker(): CrashTracker = tracker
}
