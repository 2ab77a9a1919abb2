/*
 * Declares, on one object, the reads and writes of device facts and of values kept on the device.
 * DeviceSnapshot hands out this same instance as its store, its token store and its settings, so
 * all three are one object.
 */
package com.assaabloy.mobilekeys.api.internal.eligibility

/**
 * Device facts and the settings the SDK keeps on the device.
 */
interface DataStore {
    fun getPlatform(): String?
    fun supportsBle(): Boolean
    fun hasFeature(): Boolean
    fun getAppVersion(): String?
    fun getManufacturer(): String?
    fun getModel(): String?
    fun getStoredLong(): Long
    fun setStoredValue(value: String?)
    fun getStoredValue(): String?
    fun getShortCode(): String?
    fun checkRootDetection(listener: RootCheckListener?)
    fun initSecurity()
    fun isRooted(): Boolean
    fun isNfcEnabled(): Boolean
    fun isHceEnabled(): Boolean
    fun storeSetting(value: String?)
    fun readLong(name: String?): Long
    fun storeValue(name: String?, value: Long)
    fun loadString(): String?
    fun getUuid(): String?
    fun generateUuid(): String?
    fun clearUuid()
    /**
     * Its read counterpart, getSecureValue, gives the push id that EndpointPropertyMapper reports.
     */
    fun setSecureValue(value: String?)
    fun getSecureValue(): String?
    fun loadBoolean(): Boolean
    fun getElapsedTime(): Long
    fun saveString(value: String?)
    fun loadSetting(): String?
    fun getCarrierName(): String?
    fun getOsVersion(): String?
}
