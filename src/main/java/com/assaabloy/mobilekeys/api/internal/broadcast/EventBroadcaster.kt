package com.assaabloy.mobilekeys.api.internal.broadcast

import android.content.Context
import android.content.Intent

/**
 * Sends the SDK's events as broadcasts within the app's own package.
 */
class EventBroadcaster private constructor(private val context: Context) {

    fun broadcast(event: Intent) {
        context.sendBroadcast(Intent(event).setPackage(context.packageName))
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context?): EventBroadcaster = EventBroadcaster(context!!.applicationContext)
    }
}
