package com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising

import com.assaabloy.mobilekeys.api.ble.gatt.common.settings.BleSettings

/**
 * The settings of the peripheral role.
 */
class PeripheralSettings : BleSettings
