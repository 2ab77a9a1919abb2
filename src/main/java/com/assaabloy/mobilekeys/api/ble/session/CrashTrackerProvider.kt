/*
 * A single tracker for the whole process writes every message at info level through the SDK
 * logger, and Java callers reach it through the static getTracker.
 */
package com.assaabloy.mobilekeys.api.ble.session

import android.content.Intent
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger

/**
 * Holds the one crash tracker; its trail goes to the SDK's log.
 */
object CrashTrackerProvider {

    private val logger = Log4KeysLogger.getLogger(CrashTracker::class.java)

    private val tracker: CrashTracker = object : CrashTracker {
        override fun log(message: String) {
            logger.info(message)
        }

        override fun onStartCommand(message: String, intent: Intent?) {
            // The message and the intent fill the two placeholders in that order.
            logger.info("{} {}", message, intent)
        }
    }

    @JvmStatic
    fun getTracker(): CrashTracker = tracker
}
