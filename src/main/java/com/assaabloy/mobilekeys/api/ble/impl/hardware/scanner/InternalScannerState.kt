package com.assaabloy.mobilekeys.api.ble.impl.hardware.scanner

import com.assaabloy.mobilekeys.api.ble.scan.cache.ScanEvent

/**
 * The owner of a hardware scanner: it knows whether a scan runs and takes the scanner's events.
 */
interface InternalScannerState {
    var scanning: Boolean

    fun onScanEvent(event: ScanEvent)
}
