/*
 * Turns reader connection events into broadcast intents and turns them back into listener calls.
 * Every builder starts from a shared intent that carries the action, the event name and the
 * reader, then adds the extras its event needs. deliver reads the event name back into the enum
 * and calls the matching listener method with the extras that were stored.
 */
package com.assaabloy.mobilekeys.api.ble.session

import android.content.Intent
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener

/**
 * The reader connection events as broadcast intents: a connection opened, closed with its result, or
 * failed with its status; [deliver] hands one back to a listener.
 */
object ReaderConnectionEvents {
    const val ACTION = "com.assaabloy.mobilekeys.api.ble.READER_CONNECTION_EVENT"
    private const val EXTRA_EVENT = "event"
    private const val EXTRA_READER = "reader"
    private const val EXTRA_OPENING_TYPE = "openingType"
    private const val EXTRA_RESULT = "openingResult"
    private const val EXTRA_STATUS = "openingStatus"

    /**
     * Stored in the intent by name, and deliver maps it back with valueOf, which throws for any
     * name not in this enum.
     */
    private enum class Event { OPENED, CLOSED, FAILED }

    fun opened(reader: Reader, openingType: OpeningType): Intent =
        event(Event.OPENED, reader).putExtra(EXTRA_OPENING_TYPE, openingType)

    fun closed(reader: Reader?, openingResult: OpeningResult): Intent =
        event(Event.CLOSED, reader).putExtra(EXTRA_RESULT, openingResult)

    fun failed(reader: Reader?, openingType: OpeningType?, openingStatus: OpeningStatus): Intent =
        event(Event.FAILED, reader).putExtra(EXTRA_OPENING_TYPE, openingType).putExtra(EXTRA_STATUS, openingStatus)

    private fun event(event: Event, reader: Reader?): Intent =
        Intent(ACTION).putExtra(EXTRA_EVENT, event.name).putExtra(EXTRA_READER, reader)

    /**
     * The suppression covers the deprecated single-argument getSerializableExtra.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun deliver(intent: Intent, listener: ReaderConnectionListener) {
        // The reader and opening type are read for every event, and a missing extra gives null,
        // which the nullable casts accept.
        val reader = intent.getSerializableExtra(EXTRA_READER) as Reader?
        val openingType = intent.getSerializableExtra(EXTRA_OPENING_TYPE) as OpeningType?
        when (Event.valueOf(intent.getStringExtra(EXTRA_EVENT)!!)) {
            Event.OPENED -> listener.onReaderConnectionOpened(reader, openingType)
            // The result and status casts are non-null, so a CLOSED or FAILED intent must carry
            // its extra or the cast throws.
            Event.CLOSED -> listener.onReaderConnectionClosed(reader, intent.getSerializableExtra(EXTRA_RESULT) as OpeningResult)
            Event.FAILED -> listener.onReaderConnectionFailed(reader, openingType,
                intent.getSerializableExtra(EXTRA_STATUS) as OpeningStatus)
        }
    }
}
