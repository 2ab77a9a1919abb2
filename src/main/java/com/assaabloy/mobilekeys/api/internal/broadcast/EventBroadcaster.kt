package com.assaabloy.mobilekeys.api.internal.broadcast

import android.content.Context
import android.content.Intent
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent

/**
 * Sends the SDK's events as broadcasts within the app's own package.
 */
class EventBroadcaster private constructor(private val context: Context) {

    fun broadcast(event: Intent) {
        context.sendBroadcast(Intent(event).setPackage(context.packageName))
    }

    /** Sends an HCE reader connection event under [HCE_CONNECTION_EVENT], the event in [EXTRA_EVENT]. */
    fun broadcastConnectionEvent(event: HceConnectionEvent) {
        broadcast(Intent(HCE_CONNECTION_EVENT).putExtra(EXTRA_EVENT, event))
    }

    companion object {
        const val HCE_CONNECTION_EVENT = "com.assaabloy.mobilekeys.api.hce.CONNECTION_EVENT"
        const val EXTRA_EVENT = "event"

        @JvmStatic
        fun getInstance(context: Context?): EventBroadcaster = EventBroadcaster(context!!.applicationContext)
    }
}
