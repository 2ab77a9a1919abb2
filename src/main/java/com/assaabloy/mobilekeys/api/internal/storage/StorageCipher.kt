package com.assaabloy.mobilekeys.api.internal.storage

/**
 * Encrypts data under a key alias into an [EncryptedBlob] and reads it back.
 */
interface StorageCipher {

    fun resolveKeyAlias(keyAlias: String?): String

    fun encrypt(data: ByteArray, keyAlias: String): EncryptedBlob

    fun decrypt(blob: EncryptedBlob): ByteArray

    fun encryptBlobs(blobs: Array<ByteArray>, keyAlias: String): EncryptedBlob =
        encrypt(com.assaabloy.mobilekeys.api.internal.util.ByteChunks.join(blobs), keyAlias)
}
