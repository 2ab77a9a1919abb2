package com.assaabloy.mobilekeys.api.internal.storage

import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.Hex

/**
 * Encrypted data with its wrapped data key and the alias of the key that wraps it.
 */
class EncryptedBlob(val data: ByteArray, val key: ByteArray, val keyAlias: String?) {

    /** The text forms in which the parts are stored: hex in the old layout, Base64 now. */
    enum class Encoding {
        LEGACY,
        CURRENT;

        fun encode(bytes: ByteArray): String = if (this == LEGACY) Hex.toHexString(bytes) else Base64.toBase64String(bytes)

        fun decode(text: String?): ByteArray = when {
            text == null -> ByteArray(0)
            this == LEGACY -> Hex.decode(text)
            else -> Base64.decode(text)
        }
    }

    constructor(data: String?, dataEncoding: Encoding, key: String?, keyEncoding: Encoding, keyAlias: String?) :
        this(dataEncoding.decode(data), keyEncoding.decode(key), keyAlias)

    fun encodedData(encoding: Encoding): String = encoding.encode(data)

    fun encodedKey(encoding: Encoding): String = encoding.encode(key)

    fun encoded(): String = encodedData(Encoding.CURRENT)

    companion object {
        /** Gives the stored form of the wrapped key of the blob in args[0]. */
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, third: Int): Any =
            (args[0] as EncryptedBlob).encodedKey(Encoding.CURRENT)
    }
}
