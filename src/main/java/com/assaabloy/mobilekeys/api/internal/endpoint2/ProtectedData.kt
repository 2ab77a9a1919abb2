package com.assaabloy.mobilekeys.api.internal.endpoint2

import com.key.format.Key2

/**
 * Key data together with the type of protection applied to it.
 */
open class ProtectedData(private val data: ByteArray, private val protection: Key2.ProtectionType) : Key2 {

    override fun data(): ByteArray {
        return data
    }

    override fun protectionType(): Key2.ProtectionType {
        return protection
    }
}
