package com.assaabloy.mobilekeys.api.ble.session.connection.timer.timeout

/**
 * Why a session timed out: it never connected, or the reader never finished.
 */
enum class TimeoutReason {
    CONNECTING,
    TRANSACTION
}
