/*
 * Wraps a storage cipher's encrypt and decrypt calls with byte-chunk packing, failure statistics
 * and error logging. decryptChunks decrypts a blob and splits it with ByteChunks.split, and
 * encryptChunks joins arrays with ByteChunks.join and encrypts them under a resolved key alias. On
 * failure both report an OperationStatistic through reportStatistic, log a message built by
 * decodeString, and rethrow as ApiException. The companion holds key bytes, a character table and
 * four shared counters that the methods update as they run. decodeString and buildKeyString read
 * the key bytes and table, so the companion init fills them before any instance method can run.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.InternalMobileKeys
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.statistics.InvalidKeyStatistic
import com.assaabloy.mobilekeys.api.internal.statistics.OperationStatistic
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEvent
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.internal.util.ByteChunks
import com.selvarel.stream.Marker
import java.io.UnsupportedEncodingException
import java.lang.reflect.Method
import java.security.InvalidKeyException
import org.bouncycastle.util.encoders.DecoderException

abstract class DataStorageCipher : StorageCipher {

    /**
     * Assigned once in init and used only to log failures in decryptChunks and encryptChunks
     * before they rethrow.
     */
    private val logger: Log4KeysLogger

    init {
        // The logger is obtained through a reflectively looked-up factory method
        val resolved: Log4KeysLogger
        try {
            // The class object of DataStorageCipher is the only argument passed to the factory
            // method.
            val args = arrayOf<Any?>(DataStorageCipher::class.java)
            // On the first construction the cache has no entry, so the method is loaded and stored
            // under this key at the put below; later instances reuse the cached Method.
            var method = ReflectionCache.methodCache.get(-697036319)
            if (method == null) {
                method = (ReflectionCache.loadClass(
                    TextUtils.getOffsetAfter("", 0) + 752,
                    Drawable.resolveOpacity(0, 0).toChar(),
                    (android.os.Process.myTid() shr 22) + 43
                ) as Class<*>).getMethod("", Class::class.java)
                ReflectionCache.methodCache.put(-697036319, method)
            }
            // Invoked with a null receiver, so the looked-up method must be static.
            resolved = (method as Method).invoke(null, *args) as Log4KeysLogger
        } catch (e: Throwable) {
            // Method.invoke wraps anything the target throws in InvocationTargetException, so the
            // cause is rethrown to surface the original exception; an exception with no cause is
            // rethrown as it is.
            throw e.cause ?: e
        }
        logger = resolved
    }

    /**
     * Returns decrypt's result unchanged. Only an ApiException whose direct cause is an
     * InvalidKeyException adds an InvalidKeyStatistic; every ApiException is then rethrown
     * unchanged, and other exception types pass through with no statistic.
     */
    @Throws(ApiException::class)
    fun decryptReportingInvalidKey(blob: EncryptedBlob): ByteArray {
        var counter = seedC + 45
        seedD = counter % 128
        try {
            return decrypt(blob)
        } catch (ex: ApiException) {
            if (ex.cause is InvalidKeyException) {
                reportStatistic(InvalidKeyStatistic())
                counter = seedD + 53
                seedC = counter % 128
            }

            throw ex
        }
    }

    /**
     * Every failure path reports a DECRYPTION statistic. Encoding and decoder failures are also
     * logged and wrapped in an ApiException with DATA_STORAGE_DECRYPTION_FAILED. An ApiException
     * from decrypt or split is rethrown unwrapped and is not logged.
     */
    fun decryptChunks(blob: EncryptedBlob): Array<ByteArray> {
        var counter = seedC + 121
        seedD = counter % 128
        val chunks: Array<ByteArray>
        try {
            val data = decrypt(blob)
            chunks = ByteChunks.split(data)
        } catch (ex: UnsupportedEncodingException) {
            reportStatistic(OperationStatistic(OperationStatistic.OperationType.DECRYPTION))
            // decodeString returns nothing and writes its string into this one-element array, so
            // out[0] holds the log message after the call.
            val out = arrayOfNulls<Any>(1)
            decodeString(true, intArrayOf(), "", out)
            // intern returns the canonical pooled instance of the decoded message.
            logger.error((out[0] as String).intern(), ex)
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, ex)
        } catch (ex: DecoderException) {
            reportStatistic(OperationStatistic(OperationStatistic.OperationType.DECRYPTION))
            val out = arrayOfNulls<Any>(1)
            decodeString(true, intArrayOf(), "", out)
            logger.error((out[0] as String).intern(), ex)
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, ex)
        } catch (ex: ApiException) {
            reportStatistic(OperationStatistic(OperationStatistic.OperationType.DECRYPTION))
            throw ex
        }
        counter = seedD + 41
        seedC = counter % 128
        if (counter % 2 != 0) {
            throw NullPointerException()
        }
        return chunks
    }

    /**
     * keyAlias may be null; it goes through resolveKeyAlias before use. Unlike decryption,
     * failures are logged before the ENCRYPTION statistic is reported. Only the encoding failure
     * is wrapped, with DATA_STORAGE_ENCRYPTION_FAILED, while an ApiException is rethrown
     * unchanged.
     */
    fun encryptChunks(chunks: Array<ByteArray>, keyAlias: String?): EncryptedBlob {
        var counter = seedD + 23
        seedC = counter % 128
        val blob: EncryptedBlob
        try {
            blob = encrypt(ByteChunks.join(chunks), resolveKeyAlias(keyAlias))
        } catch (ex: UnsupportedEncodingException) {
            val out = arrayOfNulls<Any>(1)
            // Passing null instead of a string leaves the byte array in decodeString null, so its
            // per-character decoding loop is skipped.
            decodeString(true, intArrayOf(), null, out)
            logger.error((out[0] as String).intern(), ex)
            reportStatistic(OperationStatistic(OperationStatistic.OperationType.ENCRYPTION))
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, ex)
        } catch (ex: ApiException) {
            val out = arrayOfNulls<Any>(1)
            decodeString(true, intArrayOf(), null, out)
            logger.error((out[0] as String).intern(), ex)
            reportStatistic(OperationStatistic(OperationStatistic.OperationType.ENCRYPTION))
            throw ex
        }
        counter = seedC + 79
        seedD = counter % 128
        if (counter % 2 == 0) {
            val trap = 51 / 0
        }
        return blob
    }

    companion object {
        /**
         * Byte source read by index in buildKeyString; its first element also sets the parameters
         * of every name built in decodeString.
         */
        private var keyData: ByteArray? = null
        private var keyOffset = 0
        /**
         * Source table that decodeString slices; each entry goes through a reflected one-argument
         * function before use.
         */
        private var charTable: CharArray? = null

        // Counters advanced along every path; their parity selects branches
        private var seedA = 0
        private var seedB = 0
        private var seedC = 0
        private var seedD = 0

        /**
         * The key bytes and the table are filled before the counters get their starting values.
         */
        init {
            initKeyData()
            initCharTable()
            seedA = 0
            // The counters start alternating between 0 and 1.
            seedB = 1
            seedC = 0
            seedD = 1
        }

        /**
         * Passes the event to the statistics collector of the internal MobileKeys instance, if there is one.
         */
        private fun reportStatistic(event: StatisticsEvent) {
            var counter = seedC + 61
            seedD = counter % 128
            val internalKeys: InternalMobileKeys?
            if (counter % 2 == 0) {
                // A null or non-internal instance leaves internalKeys null, which makes the rest
                // of the method a no-op.
                val mobileKeys: MobileKeys? = MobileKeysApi.getInstance().mobileKeys
                val isInternal = mobileKeys is InternalMobileKeys
                val trap = 48 / 0
                if (!isInternal) {
                    internalKeys = null
                } else {
                    counter = seedC + 115
                    seedD = counter % 128
                    internalKeys = mobileKeys as InternalMobileKeys
                }
            } else {
                val mobileKeys: MobileKeys? = MobileKeysApi.getInstance().mobileKeys
                // The negated is-check is also true for null, so a missing MobileKeys instance
                // needs no separate test.
                if (mobileKeys !is InternalMobileKeys) {
                    internalKeys = null
                } else {
                    counter = seedC + 115
                    seedD = counter % 128
                    // A smart cast lets the checked value be used as InternalMobileKeys without an
                    // explicit cast.
                    internalKeys = mobileKeys
                }
            }
            if (internalKeys != null) {
                counter = seedC + 125
                seedD = counter % 128
                val collector = internalKeys.statisticsCollector()
                // With no collector available the event is dropped silently, so reporting does not
                // turn into a second failure for the caller.
                if (collector != null) {
                    counter = seedD + 105
                    seedC = counter % 128
                    collector.report(event)
                }
            }
            counter = seedD + 47
            seedC = counter % 128
        }

        private fun initCharTable() {
            charTable = charArrayOf()
        }

        private fun initKeyData() {
            keyData = byteArrayOf()
            keyOffset = 19
        }

        // Decodes a string out of the shared character table into out[0], using reflectively
        // resolved helpers for the per-character steps.
        private fun decodeString(forward: Boolean, ia: IntArray, str: String?, out: Array<Any?>) {
            // ISO-8859-1 encodes each character below 256 as one byte, so bytes has one entry per
            // character of str. An entry equal to 1 selects the first reflected two-argument
            // function at that position, and any other value selects the second.
            var source: Any? = str
            var counter = seedA + 45
            seedB = counter % 128
            if (counter % 2 == 0) {
                val trap = 55 / 0
                if (str != null) {
                    source = str.toByteArray(charset("ISO-8859-1"))
                }
            } else if (str != null) {
                source = str.toByteArray(charset("ISO-8859-1"))
            }
            val bytes = source as ByteArray?
            val marker = Marker()
            // Layout of ia: [0] is the start offset in the table, [1] the output length, [2] an
            // amount subtracted from every character at the end, and [3] a left-rotation count.
            val dataOff = ia[0]
            val len = ia[1]
            val seed = ia[2]
            val hash = ia[3]
            var table = charTable
            // Each table character is mapped into a fresh array, so the shared charTable itself is
            // never modified.
            if (table != null) {
                var ti = 0
                val ts = table.size
                val s2 = CharArray(ts)
                while (ti < ts) {
                    val current = table[ti]
                    s2[ti] = try {
                        val args = arrayOf<Any?>(current.code)
                        var method = ReflectionCache.methodCache.get(-960256294)
                        if (method == null) {
                            val maxVolume = AudioTrack.getMaxVolume()
                            val cls = ReflectionCache.loadClass(
                                (android.os.Process.myPid() shr 22) + 2165,
                                (43229 - TextUtils.indexOf("", '0')).toChar(),
                                (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 19
                            ) as Class<*>
                            val b = keyData!![0]
                            val b1 = (b - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            // The method name comes from buildKeyString, and this lookup passes
                            // its own offs value derived from the first key byte.
                            buildKeyString(b, b1.toShort(), (b1 + 4).toByte(), name)
                            method = cls.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache.put(-960256294, method)
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    ti++
                }
                table = s2
            }
            var buffer = CharArray(len)
            // Copies len characters starting at dataOff; System.arraycopy throws if that range
            // runs past the table.
            System.arraycopy(table, dataOff, buffer, 0, len)
            if (bytes != null) {
                val decoded = CharArray(len)
                marker.mark = 0
                var ch = '\u0000'
                while (marker.mark < len) {
                    counter = seedB + 119
                    seedA = counter % 128
                    val pos = marker.mark
                    val current = buffer[marker.mark]
                    if (bytes[marker.mark].toInt() == 1) {
                        decoded[pos] = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = ch.code
                            args[0] = current.code
                            var method = ReflectionCache.methodCache.get(313208980)
                            if (method == null) {
                                method = (ReflectionCache.loadClass(
                                    472 - (android.os.Process.myTid() shr 22),
                                    TextUtils.getOffsetBefore("", 0).toChar(),
                                    (ViewConfiguration.getDoubleTapTimeout() shr 16) + 53
                                ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                ReflectionCache.methodCache.put(313208980, method)
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    } else {
                        decoded[pos] = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = ch.code
                            args[0] = current.code
                            var method = ReflectionCache.methodCache.get(-1102400338)
                            if (method == null) {
                                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                                val cls = ReflectionCache.loadClass(
                                    (android.os.Process.myTid() shr 22) + 1154,
                                    (20922 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar(),
                                    20 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)
                                ) as Class<*>
                                val b = keyData!![0]
                                val name = arrayOfNulls<Any>(1)
                                buildKeyString(b, (b - 1).toByte().toShort(), b, name)
                                method = cls.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                ReflectionCache.methodCache.put(-1102400338, method)
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                    // The value just decoded becomes the chaining input for the next position.
                    ch = decoded[marker.mark]
                    // Advances the marker position
                    try {
                        // The marker is passed as both arguments. This reflected call is the only
                        // thing in the loop that changes marker.mark, so the loop depends on it to
                        // terminate.
                        val args = arrayOf<Any?>(marker, marker)
                        var method = ReflectionCache.methodCache.get(-1065176232)
                        if (method == null) {
                            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                            val cls = ReflectionCache.loadClass(
                                TextUtils.indexOf("", '0', 0, 0) + 1909,
                                Color.red(0).toChar(),
                                21 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)
                            ) as Class<*>
                            val b = keyData!![0]
                            val b1 = (b - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            buildKeyString(b, b1.toShort(), (b1 + 3).toByte(), name)
                            method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            ReflectionCache.methodCache.put(-1065176232, method)
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                buffer = decoded
            }
            // Left-rotates the buffer by hash positions. For example, with len 5, hash 2 and
            // "abcde", split is 3: "ab" moves to positions 3 and 4 and "cde" to positions 0 to 2,
            // giving "cdeab". The copy lengths require hash to be no larger than len.
            if (hash > 0) {
                counter = seedB + 83
                seedA = counter % 128
                val temp = CharArray(len)
                System.arraycopy(buffer, 0, temp, 0, len)
                val split = len - hash
                System.arraycopy(temp, 0, buffer, split, hash)
                System.arraycopy(temp, hash, buffer, 0, split)
            }
            // Reverses the buffer; continuing the example, "cdeab" becomes "baedc".
            if (forward) {
                val temp2 = CharArray(len)
                marker.mark = 0
                while (marker.mark < len) {
                    temp2[marker.mark] = buffer[len - marker.mark - 1]
                    marker.mark = marker.mark + 1
                }
                buffer = temp2
            }
            // Subtracts ia[2] from every character code; with a seed of 3, 'd' (100) becomes 'a'
            // (97).
            if (seed > 0) {
                marker.mark = 0
                while (marker.mark < len) {
                    buffer[marker.mark] = (buffer[marker.mark].code - ia[2]).toChar()
                    marker.mark = marker.mark + 1
                }
            }
            // The result reaches the caller only through out[0].
            out[0] = String(buffer)
        }

        // Builds a name of (1 - 4 * b) characters, each step subtracting the next key byte.
        private fun buildKeyString(b: Byte, start: Short, offs: Byte, out: Array<Any?>) {
            val byteData = keyData
            var value = 72 - offs
            val length = 1 - b * 4
            var index = start + 4
            val buf = ByteArray(length)
            var i = 0

            // Without key data, the first byte is derived from length and index instead of offs.
            if (byteData == null) {
                value = -index + length
            }
            while (true) {
                index++
                val next = i + 1
                buf[i] = value.toByte()
                // The loop returns right after writing the last byte, so keyData is read length -
                // 1 times.
                if (next == length) {
                    // This String constructor takes a high byte of 0, so each byte b becomes the
                    // character (b and 0xFF), in the range 0 to 255.
                    out[0] = java.lang.String(buf, 0).toString()
                    return
                }
                val step = byteData!![index]
                i = next
                // Byte arithmetic is done in Int and truncated back to a byte by toByte on the
                // next write, so the value wraps modulo 256.
                value = -step + value
            }
        }
    }
}
