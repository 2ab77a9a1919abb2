/*
 * Sends the app's endpoint properties to the server only when they have changed since the last
 * successful send. redeem builds a property map from the device snapshot and the given properties,
 * serializes it, and compares that with the value kept in the snapshot's store. It then sends an
 * update request and turns the response into a CallbackResult. The companion object holds the
 * Adler32 checksum helper and the string-decoding helpers, which call methods loaded by reflection
 * and cached in ReflectionCache.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.http.ServerClient
import com.assaabloy.mobilekeys.api.internal.http.StorageException
import com.assaabloy.mobilekeys.api.internal.task.CallbackResult
import com.assaabloy.mobilekeys.api.internal.task.OperationResult
import com.assaabloy.mobilekeys.api.internal.task.Redeemer
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.common.util.serialization.MapSerializer
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import com.assaabloy.mobilekeys.endpointApi.dto.UpdateProperties
import com.selvarel.stream.Slot
import com.google.gson.Gson
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.nio.charset.Charset
import java.util.zip.Adler32

/**
 * The snapshot's store supplies the last serialized property map and the UUID for the request, and
 * it receives the new value after a successful send.
 */
open class UpdateOperation(private val apiClient: ServerClient, private val callback: MobileKeysCallback,
                      private val session: DeviceSnapshot,
                      private vararg val properties: ApplicationProperty) : Redeemer {
    companion object {

        /** Table used to build the names of the reflectively called decoding methods. */
        private val nameTable = byteArrayOf()

        /**
         * Only the XOR of this seed with STRING_MASK is used, as the mask applied to every
         * transformed character value.
         */
        private val stringSeed = 4808673948995951412L

        private val STRING_MASK = 0xfaa7149655534266uL.toLong()

        private val logger = Log4KeysLogger(UpdateOperation::class.java)

        /**
         * Create an Adler32 checksum of the provided [Map].
         */
        @JvmStatic
        fun computeChecksum(map: Map<EndpointApiProperty, String?>): Long {
            val checksum = Adler32()

            // Null and empty values are skipped, and the rest are fed in the map's iteration
            // order, so the same entries in a different order can give a different checksum.
            map.values.filterNotNull().filter { it.isNotEmpty() }.forEach { checksum.update(it.toByteArray(Charset.forName(decodeString("", 13183).intern()))) }

            return checksum.value
        }

        /**
         * Decodes an obfuscated string literal with the given key.
         */
        private fun decodeString(encoded: String, key: Int): String {
            val chars = encoded.toCharArray()
            val slot = Slot()
            // The key reaches the reflective calls only through slot.limit, because those calls
            // receive the slot and not the key.
            slot.limit = key
            val length = chars.size
            val values = LongArray(length)
            slot.index = 0
            // slot.index changes only inside the reflective advance call, so this loop and the one
            // below end only if that call moves the index forward.
            while (slot.index < chars.size) {
                val position = slot.index
                val c = chars[slot.index]
                val value = unwrapping { transformMethod().invoke(null, c.code, slot, slot) as Long }
                values[position] = value xor (stringSeed xor STRING_MASK)
                unwrapping { advanceMethod().invoke(null, slot, slot) }
            }
            val result = CharArray(length)
            slot.index = 0
            while (slot.index < chars.size) {
                // toChar keeps only the low 16 bits of each long value.
                result[slot.index] = values[slot.index].toInt().toChar()
                unwrapping { advanceMethod().invoke(null, slot, slot) }
            }
            return String(result)
        }

        private fun transformMethod(): Method {
            // The Method is looked up once per fixed cache key and reused on every later call.
            var method = ReflectionCache.cache[-810763621] as Method?
            if (method == null) {
                val holder = ReflectionCache.loadClass(1008, 62684.toChar(), 18) as Class<*>
                method = holder.getMethod(decodeName(0, 0, -1), Int::class.java, Any::class.java, Any::class.java)
                ReflectionCache.cache[-810763621] = method
            }
            return method!!
        }

        private fun advanceMethod(): Method {
            var method = ReflectionCache.cache[-276662121] as Method?
            if (method == null) {
                val holder = ReflectionCache.loadClass(1078, 0.toChar(), 19) as Class<*>
                method = holder.getMethod(decodeName(1, 0, -1), Any::class.java, Any::class.java)
                ReflectionCache.cache[-276662121] = method
            }
            return method!!
        }

        /**
         * Builds a method name from the name table.
         */
        private fun decodeName(seed: Byte, count: Int, start: Short): String {
            // With count 0 the length is 1, so the loop writes only the first byte (seed * 4 +
            // 102, which is 106 for seed 1) and returns before reading the table.
            var offset = start + 4
            val table = nameTable
            val length = count * 2 + 1
            var value = seed * 4 + 102
            val bytes = ByteArray(length)
            var position = 0
            while (true) {
                bytes[position++] = value.toByte()
                if (position == length) {
                    return String(bytes, Charsets.ISO_8859_1)
                }
                offset++
                value += table[offset]
            }
        }

        /**
         * Runs a reflective call and rethrows the underlying cause of any failure.
         */
        private inline fun <T> unwrapping(block: () -> T): T =
                try {
                    block()
                } catch (e: Throwable) {
                    // Reflective invoke wraps failures of the called method, so the cause is
                    // rethrown when present and the caught throwable otherwise.
                    throw e.cause ?: e
                }
    }

    final override fun redeem(): OperationResult {
        val propertyMap = EndpointPropertyMapper.toPropertyMap(session.endpoint, session.store, session
                .settings, properties)

        // The serialized map, not an Adler32 value, is what gets compared and stored.
        val checksum = MapSerializer.serialize(propertyMap, MapSerializer.ToStringMapper)

        // When the stored value matches, no request is made and the callback gets a plain success.
        if (checksum != session.store.getStoredValue()) {
            try {
                val body = Gson().toJson(UpdateProperties().withProperties(propertyMap))

                val response = apiClient.sendBody(buildDownloadUrl(), body, ServerClient.RequestType.UPDATE, session.store.getUuid())

                when (response.statusCode) {
                    HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_ACCEPTED, HttpURLConnection.HTTP_NO_CONTENT -> {
                        // The new value is stored only after a success status (200, 201, 202 or
                        // 204), so any failed send is tried again on the next redeem.
                        session.store.setStoredValue(checksum)
                        // Only personalized endpoints record the time of the update, keyed by
                        // their seosId.
                        if (session.endpoint.isPersonalized) {
                            session.store.storeValue(session.endpoint.seosId, System.currentTimeMillis())
                        }
                    }
                    else -> {
                        // Any other status becomes an INTERNAL_ERROR whose message holds the
                        // status code and the response body.
                        return CallbackResult(callback, ApiException(InternalErrorCode.INTERNAL_ERROR,
                                decodeString("", 52489).intern() + response.statusCode + decodeString("", 10243).intern() + response.body))
                    }
                }

            } catch (exception: StorageException) {
                // Only StorageException is turned into SERVER_COMMUNICATION_FAILED, and any other
                // exception leaves redeem uncaught.
                logger.warn(exception.message)
                return CallbackResult(callback, ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, exception))
            }
        }

        return CallbackResult(callback)
    }

    /**
     * Build URL for accessing endpoint properties
     *
     * @return URL for accessing endpoint properties
     */
    private fun buildDownloadUrl(): String {
        // The URL is built from the endpoint's direct download URL and its seosId.
        return UrlBuilder.propertiesUrl(session.endpoint.directDownloadURL, session.endpoint.seosId)
    }

}
