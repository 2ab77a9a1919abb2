package com.assaabloy.mobilekeys.api.ble.session.scan.cache.device

/**
 * The Bluetooth access that a scan cache is given.
 */
interface BleScanHelper
