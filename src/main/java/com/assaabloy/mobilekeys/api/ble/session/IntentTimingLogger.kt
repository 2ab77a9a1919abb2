/*
 * Stamps outgoing intents with a send time and a formatted date, then logs how long each later
 * step of a conversation took, measured from that stamp. markSent stores the start time and date
 * both in the intent and in the instance; logReceived reads them back from the reply intent, and
 * logEvent reuses the stored values. Each path ends in logElapsed, which logs a LogEntry and, when
 * the API is initialized, hands it to the statistics recorder. The extra keys, the date pattern
 * and the log prefix are rebuilt at run time by decode from the companion's tables.
 */
package com.assaabloy.mobilekeys.api.ble.session

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalMobileKeys
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.selvarel.stream.Marker
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Marks intents with a timestamp and logs the elapsed time for each event.
 */
class IntentTimingLogger : IntentEventSink {

    /**
     * Runs before the key fields below, since properties initialize in declaration order; the
     * resolved Method is cached under a fixed int key, so reflection lookup happens once per
     * process and later instances reuse it.
     */
    private val logger: Log4KeysLogger = try {
        var method = ReflectionCache.methodCache[-697036319]
        if (method == null) {
            // The class coordinates passed to resolveClass are computed from platform calls rather
            // than written as plain literals.
            val base = 752 - (ViewConfiguration.getScrollBarSize() shr 8)
            val cpuTime = Process.getElapsedCpuTime()
            method = (ReflectionCache.resolveClass(
                base,
                (1 - java.lang.Long.signum(cpuTime)).toChar(),
                ExpandableListView.getPackedPositionGroup(0L) + 43
            ) as Class<*>).getMethod("", Class::class.java)
            ReflectionCache.methodCache[-697036319] = method
        }
        (method as Method).invoke(null, IntentTimingLogger::class.java) as Log4KeysLogger
    } catch (e: Throwable) {
        // Rethrows the wrapped cause, so an exception thrown inside the invoked method surfaces
        // directly instead of wrapped by reflection; if there is no cause, the original throwable
        // is rethrown.
        throw e.cause ?: e
    }

    /**
     * Both extra keys are built once per instance and interned, so every call to putExtra and
     * getExtra uses the same canonical string.
     */
    private val timestampKey = getTimestampKey()

    private val dateKey = getDateKey()

    /**
     * Shared with logEvent and the fallback paths of logReceived; stays 0 and lastDate stays empty
     * until markSent runs.
     */
    private var startMillis = 0L

    private var lastDate = ""

    override fun markSent(conversation: String, intent: Intent) {
        // The same millisecond value goes into the intent and the field, so both the reply path
        // and logEvent measure from one origin.
        startMillis = System.currentTimeMillis()
        intent.putExtra(timestampKey, startMillis)
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // calls.
        lastDate = SimpleDateFormat(getDateFormatString()).format(Date())
        intent.putExtra(dateKey, lastDate)
        // Logs right after stamping, so the first entry for a send shows an elapsed time near
        // zero.
        logElapsed(startMillis, conversation, lastDate)
    }

    override fun logReceived(conversation: String, intent: Intent?) {
        var success = false
        // Three cases: intent with a date extra uses its own timestamp and date; intent without
        // one uses its timestamp and the stored lastDate; a null intent falls back to startMillis
        // and lastDate. Exactly one entry is logged in each case.
        if (intent != null) {
            val date = intent.getStringExtra(dateKey)
            if (date != null) {
                // A missing timestamp extra reads as 0. Example: sent at 1000 and received at 1250
                // gives an elapsed time of 250.
                logElapsed(intent.getLongExtra(timestampKey, 0L), conversation, date)
                success = true
            }
            if (!success) {
                logElapsed(intent.getLongExtra(timestampKey, 0L), conversation, lastDate)
            }
            success = true
        }
        if (!success) {
            logElapsed(startMillis, conversation, lastDate)
        }
    }

    override fun logEvent(conversation: String) {
        logElapsed(startMillis, conversation, lastDate)
    }

    private fun logElapsed(sentMillis: Long, conversation: String, sentAt: String) {
        // Elapsed time is the current wall-clock time minus sentMillis, so a stamp from another
        // instance still measures correctly as long as clocks agree.
        val summary = LogEntry(sentAt, conversation, System.currentTimeMillis() - sentMillis)
        // The entry is appended to the message prefix via string concatenation, which uses
        // LogEntry's string form.
        logger.info(getMsg() + summary)

        val api = MobileKeysApi.getInstance()
        // Recording is skipped when the API is not initialized, when the keys object is not
        // InternalMobileKeys, or when it has no statistics recorder.
        if (api.isInitialized()) {
            ((api.getMobileKeys() as? InternalMobileKeys)?.statisticsRecorder())?.record(summary)
        }
    }

    companion object {

        /**
         * Source characters for decode; every character is first passed through a reflective
         * mapping before any slice is taken.
         */
        private val charTable: CharArray? = charArrayOf()

        /**
         * The first byte, minus one, is the seed for every reflective method name built by
         * methodName.
         */
        private val lookupBytes: ByteArray? = byteArrayOf()

        private fun getTimestampKey(): String = decode(false, intArrayOf(), "").intern()

        private fun getDateKey(): String = decode(false, intArrayOf(), "").intern()

        private fun getDateFormatString(): String = decode(false, intArrayOf(), "").intern()

        /**
         * Only this string is decoded with reverse set and with no per-position flags.
         */
        private fun getMsg(): String = decode(true, intArrayOf(), null).intern()

        /**
         * Rebuilds a protected string from the character table and the given parameters.
         */
        private fun decode(reverse: Boolean, params: IntArray, encoded: String?): String {
            // A non-null encoded string yields one flag byte per output position; null skips the
            // per-position step entirely.
            val flags = if (encoded != null) (encoded as java.lang.String).getBytes("") else null
            val counter = Marker()
            // The four parameters are offset and length of the slice in the mapped table, then the
            // shift and rotation applied afterward.
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var table = charTable
            if (table != null) {
                val size = table.size
                val mapped = CharArray(size)
                var index = 0
                while (index < size) {
                    val original = table[index]
                    mapped[index] = try {
                        // The single-argument mapper is resolved once and cached; its name comes
                        // from methodName with seed, seed plus three, and seed as arguments.
                        var method = ReflectionCache.methodCache[-960256294]
                        if (method == null) {
                            val type = ReflectionCache.resolveClass(
                                KeyEvent.normalizeMetaState(0) + 2165,
                                (TextUtils.indexOf("", "", 0, 0) + 43230).toChar(),
                                Drawable.resolveOpacity(0, 0) + 20
                            ) as Class<*>
                            val seed = (lookupBytes!![0] - 1).toByte()
                            val base = (seed + 3).toByte()
                            method = type.getMethod(
                                methodName(seed.toInt(), base, (base - 3).toByte().toInt()),
                                Int::class.javaPrimitiveType
                            )
                            ReflectionCache.methodCache[-960256294] = method
                        }
                        (method as Method).invoke(null, original.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    index++
                }
                table = mapped
            }
            // Takes length characters starting at offset; the table must hold at least offset plus
            // length entries.
            var chars = CharArray(length)
            System.arraycopy(table, offset, chars, 0, length)
            if (flags != null) {
                val decoded = CharArray(length)
                counter.index = 0
                // Each position's transform receives the previously decoded character, so output
                // depends on everything before it; position 0 gets the null character.
                var previous = '\u0000'
                while (counter.index < length) {
                    // Flag value 1 selects one two-argument transform, any other value selects the
                    // second.
                    if (flags[counter.index].toInt() == 1) {
                        val position = counter.index
                        val current = chars[counter.index]
                        decoded[position] = try {
                            var method = ReflectionCache.methodCache[313208980]
                            if (method == null) {
                                method = (ReflectionCache.resolveClass(
                                    (ViewConfiguration.getEdgeSlop() shr 16) + 472,
                                    (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                                    53 - (ViewConfiguration.getTouchSlop() shr 8)
                                ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                ReflectionCache.methodCache[313208980] = method
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    } else {
                        val position = counter.index
                        val current = chars[counter.index]
                        decoded[position] = try {
                            var method = ReflectionCache.methodCache[-1102400338]
                            if (method == null) {
                                val type = ReflectionCache.resolveClass(
                                    (ViewConfiguration.getTouchSlop() shr 8) + 1154,
                                    (20922 - (ViewConfiguration.getKeyRepeatDelay() shr 16)).toChar(),
                                    20 - java.lang.Long.signum(SystemClock.elapsedRealtime())
                                ) as Class<*>
                                val seed = (lookupBytes!![0] - 1).toByte()
                                val base = seed
                                method = type.getMethod(
                                    methodName(seed.toInt(), base, base.toInt()),
                                    Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType
                                )
                                ReflectionCache.methodCache[-1102400338] = method
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                    previous = decoded[counter.index]
                    // Advances the counter to the next position.
                    try {
                        // Incrementing goes through a reflective call that receives the counter
                        // object twice, so the loop relies on that call to move counter.index
                        // forward.
                        var method = ReflectionCache.methodCache[-1065176232]
                        if (method == null) {
                            val type = ReflectionCache.resolveClass(
                                TextUtils.getCapsMode("", 0, 0) + 1908,
                                Color.red(0).toChar(),
                                java.lang.Long.signum(ExpandableListView.getPackedPositionForGroup(0)) + 20
                            ) as Class<*>
                            val seed = (lookupBytes!![0] - 1).toByte()
                            val base = (seed + 2).toByte()
                            method = type.getMethod(
                                methodName(seed.toInt(), base, (base - 2).toByte().toInt()),
                                Any::class.java,
                                Any::class.java
                            )
                            ReflectionCache.methodCache[-1065176232] = method
                        }
                        (method as Method).invoke(null, counter, counter)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                chars = decoded
            }
            // Left rotation by the rotation amount. Example: "abcde" with rotation 2 becomes
            // "cdeab", since the first two characters move to the end.
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            // Runs after rotation, so reversing "cdeab" gives "baedc".
            if (reverse) {
                val reversed = CharArray(length)
                counter.index = 0
                while (counter.index < length) {
                    reversed[counter.index] = chars[length - counter.index - 1]
                    counter.index++
                }
                chars = reversed
            }
            if (shift > 0) {
                var next = 0
                while (true) {
                    counter.index = next
                    if (counter.index >= length) {
                        break
                    }
                    // Subtracts the shift from every character code. Example: shift 3 turns 'd'
                    // into 'a'.
                    chars[counter.index] = chars[counter.index] - params[2]
                    next = counter.index + 1
                }
            }
            return String(chars)
        }

        /**
         * Builds a reflective method name from the lookup bytes.
         */
        private fun methodName(seed: Int, base: Byte, count: Int): String {
            // Each output byte is the previous one minus the next source byte, starting from 72
            // minus base.
            var value = 72 - base
            // Reading starts at four times seed plus four in the lookup table.
            var position = seed * 4 + 4
            val source = lookupBytes
            // The output size is 1 minus twice count, and the loop stops after filling index minus
            // twice count, so every slot is written. Example: count -1 gives three bytes at
            // indexes 0 through 2.
            val out = ByteArray(1 - count * 2)
            val last = 0 - count * 2
            var index = 0
            if (source == null) {
                value = -position + value
                position++
            }
            while (true) {
                out[index] = value.toByte()
                if (index == last) {
                    // The high-byte constructor widens each byte to a char with a zero upper byte.
                    return java.lang.String(out, 0).toString()
                }
                index++
                val next = source!![position]
                position++
                value = -next + value
            }
        }
    }
}
