package com.assaabloy.mobilekeys.api.ble.session.connection

import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.session.central.scan.ScannedDevice
import com.assaabloy.mobilekeys.api.ble.session.connection.timer.timeout.TimeoutReason

/**
 * Follows a session: its states, the fragments sent and received, the reader's end-of-transmission
 * message, the disconnection with the state last reached, and a timeout.
 */
interface SessionListener {
    fun onSessionStateChanged(state: SessionState)

    fun onSendingFragment(data: ByteArray)

    fun onFragmentReceived(data: ByteArray)

    fun onEotReceived(data: ByteArray)

    fun onDisconnected(device: ScannedDevice?, state: SessionState)

    fun onTimeout(reason: TimeoutReason)
}
