package com.assaabloy.mobilekeys.api.ble.session.scan.cache.advertising

/**
 * What a reader's advertisement tells the scan cache: the device id and the lock service code.
 */
class BleAdvertisement(val deviceId: String?, val serviceCode: Int)
