package com.assaabloy.mobilekeys.api.internal.endpoint2

import com.key.format.ProtectedPayload

/**
 * Key data together with the type of protection applied to it.
 */
open class ProtectedData(private val data: ByteArray, private val protection: ProtectedPayload.ProtectionType) : ProtectedPayload {

    override fun data(): ByteArray {
        return data
    }

    override fun protectionType(): ProtectedPayload.ProtectionType {
        return protection
    }
}
