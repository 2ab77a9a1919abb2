package com.assaabloy.mobilekeys.api.ble.session

import com.assaabloy.mobilekeys.api.ble.Reader

/**
 * A reader known only from a scan: its address, advertised name and lock service code. Such a reader
 * takes an enhanced tap and has no preference for NFC.
 */
data class ScannedReader(private val address: String, private val name: String?, private val serviceCode: Int) : Reader {
    override fun address(): String = address

    override fun isEnhancedTapSupported(): Boolean = true

    override fun isNfcTapPreferred(): Boolean = false
}
