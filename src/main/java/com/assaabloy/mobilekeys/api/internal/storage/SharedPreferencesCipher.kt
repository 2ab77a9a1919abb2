/*
 * Encrypts each value under a fresh data key and stores that key wrapped with the alias's master
 * key. Each preferences entry holds the master key and a seed. The entry is created the first time
 * its alias is used, whether for encrypting or decrypting.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.Hex

/**
 * Data storage cipher whose master keys stand in the given preferences, one under each key alias.
 * Each encryption takes a new data key, which the master key wraps under a new nonce.
 */
internal open class SharedPreferencesCipher(private val preferences: SharedPreferences) : DataStorageCipher() {

    /**
     * A null alias becomes a new random hex alias, so that value gets a master entry of its own.
     */
    override fun resolveKeyAlias(keyAlias: String?): String = keyAlias ?: Hex.toHexString(CipherUtil.randomKey())

    override fun encrypt(data: ByteArray, keyAlias: String): EncryptedBlob {
        val bundle = keyBundle(keyAlias)
        val dataKey = CipherUtil.randomKey()
        val nonce = CipherUtil.randomKey()
        // The wrapped key is laid out as the nonce followed by the encrypted data key; decrypt
        // splits it at NONCE_SIZE.
        val wrappedKey = nonce + CipherUtil.encrypt(dataKey, bundle.copyKeys()[0], nonce)
        return EncryptedBlob(CipherUtil.encrypt(data, dataKey, bundle.copySeed()), wrappedKey, keyAlias)
    }

    override fun decrypt(blob: EncryptedBlob): ByteArray {
        val keyAlias = blob.keyAlias ?: throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED)
        // The key must be longer than the 16-byte nonce so that some encrypted data key follows
        // it.
        if (blob.key.size <= NONCE_SIZE) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED)
        }
        val bundle = keyBundle(keyAlias)
        val nonce = blob.key.copyOf(NONCE_SIZE)
        val dataKey = CipherUtil.decrypt(blob.key.copyOfRange(NONCE_SIZE, blob.key.size), bundle.copyKeys()[0], nonce)
        return CipherUtil.decrypt(blob.data, dataKey, bundle.copySeed())
    }

    private fun keyBundle(keyAlias: String): KeyBundle {
        // The entry is Base64 of two random keys joined together. Its first 16 bytes are the
        // master key, and the rest is the seed used to encrypt the data.
        val stored = preferences.getString(keyAlias, null)?.let { Base64.decode(it) }
            ?: (CipherUtil.randomKey() + CipherUtil.randomKey()).also {
                // commit writes at once, so the master key is stored before any data encrypted
                // under it is returned.
                preferences.edit().putString(keyAlias, Base64.toBase64String(it)).commit()
            }
        return KeyBundle(arrayOf(stored.copyOf(NONCE_SIZE)), stored.copyOfRange(NONCE_SIZE, stored.size))
    }

    private companion object {
        const val NONCE_SIZE = 16
    }
}
