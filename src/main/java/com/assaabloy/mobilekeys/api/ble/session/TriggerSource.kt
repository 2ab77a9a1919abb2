package com.assaabloy.mobilekeys.api.ble.session

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

/**
 * A source of openings: it fires an opening of a reader, bound to itself, or returns null when it does
 * not open that kind.
 */
interface TriggerSource {
    fun fire(reader: Reader, openingType: OpeningType): ReaderTriggerBinding?
}
