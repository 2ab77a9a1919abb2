package com.assaabloy.mobilekeys.api.ble.session

import android.content.Intent

/**
 * Gets the moments an intent of a conversation is sent and received, and the other events between.
 */
interface IntentEventSink {
    fun markSent(conversation: String, intent: Intent)

    fun logReceived(conversation: String, intent: Intent?)

    fun logEvent(conversation: String)
}
