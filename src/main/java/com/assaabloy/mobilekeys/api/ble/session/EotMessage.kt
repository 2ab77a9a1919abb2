package com.assaabloy.mobilekeys.api.ble.session

import com.assaabloy.mobilekeys.api.ble.OpeningStatus

/**
 * The reader's end-of-transmission message: [TAG], a status byte (0 is success), then the status
 * payload.
 */
class EotMessage(data: ByteArray) {
    val status: OpeningStatus = if (data.size > 1 && data[1].toInt() == 0) OpeningStatus.SUCCESS else OpeningStatus.READER_FAILURE
    val payload: ByteArray = if (data.size > 2) data.copyOfRange(2, data.size) else ByteArray(0)

    companion object {
        /** The first byte of a message that ends the transmission (ASCII EOT). */
        const val TAG: Byte = 0x04
    }
}
