package com.assaabloy.mobilekeys.api.ble.session.scan.cache.device

/**
 * Listens to the devices of a scan cache.
 */
interface DeviceListener
