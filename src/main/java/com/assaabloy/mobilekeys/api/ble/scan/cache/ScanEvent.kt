package com.assaabloy.mobilekeys.api.ble.scan.cache

import com.assaabloy.mobilekeys.api.ble.impl.hardware.scanner.InternalScannerState

/**
 * One scan result: the device address, its calibrated RSSI, the advertisement bytes and when it was
 * seen. A scanner addresses it to its owner, then [dispatch] delivers it.
 */
class ScanEvent private constructor(val address: String, val rssi: Int, val advertisement: ByteArray, val timestampMillis: Long) {
    internal var receiver: InternalScannerState? = null

    fun dispatch() {
        receiver?.onScanEvent(this)
    }

    companion object {
        @JvmStatic
        fun create(address: String, rssi: Int, advertisement: ByteArray, timestampMillis: Long) =
            ScanEvent(address, rssi, advertisement, timestampMillis)
    }
}
