package com.assaabloy.mobilekeys.api.ble.session

import java.util.UUID

/**
 * The lock service codes that the readers serve; the first is the one in use. A code's GATT service
 * is the code as a 32-bit UUID on the Bluetooth base UUID.
 */
class LockServiceCodes(private val codes: List<Int>) {

    fun serviceCode(): Int = codes[0]

    val serviceUuid: UUID
        get() = UUID((serviceCode().toLong() shl 32) or 0x1000L, -0x7fffff7fa064cb05L)
}
