/*
 * Relays the NFC adapter's state broadcasts to a listener: on means available, off means disabled.
 */
package com.assaabloy.mobilekeys.api.internal.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter

/**
 * Tells its listener when NFC is switched off and when it is available again.
 */
class SystemStateMonitor(private val context: Context, private val listener: Listener) : BroadcastReceiver() {

    interface Listener {
        fun onNfcDisabled()

        fun onNfcAvailable()
    }

    /**
     * Call this before stop. Unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    fun start() {
        context.registerReceiver(this, IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
    }

    fun stop() {
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing state extra counts as off. The turning-on and turning-off states call nothing.
        when (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)) {
            NfcAdapter.STATE_ON -> listener.onNfcAvailable()
            NfcAdapter.STATE_OFF -> listener.onNfcDisabled()
        }
    }
}
