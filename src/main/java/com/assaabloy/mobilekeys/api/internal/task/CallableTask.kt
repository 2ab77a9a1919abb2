/*
 * Runs a preparation step and then a redemption step as a Callable, and wraps what the redemption
 * returns in a successful TaskResult.Outcome. call delegates to execute, which runs
 * preparer.prepare, logs the source's simple class name, then calls source.redeem. A companion
 * object holds shared static state: a logger, a table of reflectively resolved methods, key
 * material for building strings, and several counters kept modulo 128. The companion initializer
 * seeds that key material before it resolves the logger, so the helpers it uses can build their
 * strings.
 */
package com.assaabloy.mobilekeys.api.internal.task

import android.graphics.Color
import android.graphics.PointF
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.selvarel.stream.Counter
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.util.concurrent.Callable

internal class CallableTask(
    private val preparer: TaskPreparer,
    private val source: Redeemer
) : Callable<Any> {
    /**
     * Advances a shared modulo-128 counter and branches on the parity of the sum. Starting from
     * cursorIndex 72, as the initializer leaves it, step is 169, which is odd, so execute runs
     * once and its outcome is returned.
     */
    override fun call(): TaskResult.Outcome {
        val step = cursorIndex + 97
        nextCursor = step % 128
        if (step % 2 == 0) {
            execute()
            throw NullPointerException()
        }
        return execute()
    }

    /**
     * The preparer always runs before redeem, so the redemption sees whatever state prepare sets
     * up.
     */
    private fun execute(): TaskResult.Outcome {
        preparer.prepare()
        // The log message text is built at run time by decodeString; its arguments come from
        // platform calls on empty or zero inputs, which return fixed values.
        logger.debug(
            decodeString(
                TextUtils.indexOf("", '0', 0) + 31,
                ExpandableListView.getPackedPositionType(0L),
                KeyEvent.keyCodeFromString("").toChar()
            ).intern(),
            source.javaClass.simpleName
        )

        // Any exception from redeem propagates to the caller of call, because no Outcome is built
        // on that path.
        val result = source.redeem()

        // The flag is always true here, since failures never reach this line.
        val outcome = TaskResult.Outcome(true, result)
        // Continues the shared counter. From the trace above, nextCursor is 41, step is 120 and
        // even, so the outcome is returned and cursorIndex becomes 120.
        val step = nextCursor + 79
        cursorIndex = step % 128
        if (step % 2 != 0) {
            throw NullPointerException()
        }
        return outcome
    }

    /**
     * All fields are shared by every instance, so the cursor updates in call and execute
     * interleave across tasks and threads without synchronization.
     */
    companion object {
        @JvmStatic
        private var keySeed: Int = 0
        private var encodedBytes: ByteArray? = null

        @JvmStatic
        private var cursorA: Int = 0
        private var cursorB: Int = 0
        private var cursorIndex: Int = 0
        private var nextCursor: Int = 0

        private var keyChars = CharArray(0)
        private var keyLong = 0L

        private val logger: Log4KeysLogger

        /**
         * Order matters: initSeed and initKeys must fill the key material before the reflective
         * lookup and decodeString use it.
         */
        init {
            initSeed()
            cursorA = 0
            cursorB = 1
            cursorIndex = 0
            nextCursor = 1
            initKeys()
            // Resolves the logger through a static method that takes this class. The method is
            // cached under a fixed integer key, so later lookups skip class loading.
            logger = unwrapped {
                var method = ReflectionCache.methodCache.get(-697036319)
                if (method == null) {
                    method = (ReflectionCache.loadClass(
                        751 - ExpandableListView.getPackedPositionChild(0L),
                        Color.argb(0, 0, 0, 0).toChar(),
                        TextUtils.indexOf("", "") + 43
                    ) as Class<*>).getMethod("", Class::class.java)
                    ReflectionCache.methodCache.put(-697036319, method)
                }
                (method as Method).invoke(null, CallableTask::class.java) as Log4KeysLogger
            }
            // With nextCursor 1, step is 72 and even, so initialization finishes and cursorIndex
            // is 72.
            val step = nextCursor + 71
            cursorIndex = step % 128
            if (step % 2 != 0) {
                throw NullPointerException()
            }
        }

        // Rethrows the underlying cause of a failed reflective call, if there is one.
        private inline fun <T> unwrapped(block: () -> T): T =
            try {
                block()
            } catch (thrown: Throwable) {
                throw thrown.cause ?: thrown
            }

        // Advances the counter through a reflectively resolved helper.
        private fun advance(result: Counter) {
            // Uses the same cache key and lookup as the second loop in decodeString, so whichever
            // runs first stores the method for both.
            unwrapped {
                var method = ReflectionCache.methodCache.get(-1046026790)
                if (method == null) {
                    val holder = ReflectionCache.loadClass(
                        KeyEvent.getDeadChar(0, 0) + 2027,
                        (TextUtils.indexOf("", '0', 0) + 59589).toChar(),
                        19 - Process.getGidForName("")
                    ) as Class<*>
                    method = holder.getMethod(decodeBytes(0, 0, 1), Any::class.java, Any::class.java)
                    ReflectionCache.methodCache.put(-1046026790, method)
                }
                (method as Method).invoke(null, result, result)
            }
        }

        @JvmStatic
        private fun decodeString(length: Int, offset: Int, salt: Char): String {
            val result = Counter()
            val values = LongArray(length)
            result.value = 0

            // The loop never increments result.value itself; it ends only when the reflective
            // helper in advance moves the value up to length.
            while (result.value < length) {
                val step = cursorB + 123
                cursorA = step % 128
                val index = result.value
                val keyChar = keyChars[offset + result.value]
                val charValue = unwrapped {
                    var method = ReflectionCache.methodCache.get(-1082056856)
                    if (method == null) {
                        // These platform calls on zero inputs each give a comparison result of 0
                        // or 1, which shifts the arguments passed to loadClass.
                        val pointLength = PointF.length(0.0f, 0.0f)
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        val uptime = SystemClock.uptimeMillis()
                        val holder = ReflectionCache.loadClass(
                            1908 - (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1),
                            (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1).toChar(),
                            21 - (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1)
                        ) as Class<*>
                        method = holder.getMethod(decodeBytes(0, 0, 0), Int::class.javaPrimitiveType)
                        ReflectionCache.methodCache.put(-1082056856, method)
                    }
                    (method as Method).invoke(null, keyChar.code) as Long
                }
                // Position is widened to long so that it matches the mixing method's second
                // parameter.
                val position = result.value.toLong()
                val mixed = unwrapped {
                    var method = ReflectionCache.methodCache.get(1116823229)
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            (Process.myTid() shr 22) + 472,
                            View.getDefaultSize(0, 0).toChar(),
                            53 - (Process.myTid() shr 22)
                        ) as Class<*>).getMethod(
                            "",
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        ReflectionCache.methodCache.put(1116823229, method)
                    }
                    (method as Method).invoke(null, charValue, position, keyLong, salt.code) as Long
                }
                // The value is stored at the index read before the helper runs, so it lands in the
                // slot for the current position.
                values[index] = mixed
                advance(result)
            }

            val output = CharArray(length)
            result.value = 0

            // Reuses the same Counter after resetting it to 0, so this pass also ends only when
            // the helper raises the value to length.
            while (result.value < length) {
                val step = cursorB + 123
                cursorA = step % 128
                // toInt then toChar keeps only the low 16 bits of each mixed long.
                output[result.value] = values[result.value].toInt().toChar()
                unwrapped {
                    var method = ReflectionCache.methodCache.get(-1046026790)
                    if (method == null) {
                        val holder = ReflectionCache.loadClass(
                            2027 - (KeyEvent.getMaxKeyCode() shr 16),
                            (59588 - View.resolveSize(0, 0)).toChar(),
                            (ViewConfiguration.getTapTimeout() shr 16) + 20
                        ) as Class<*>
                        method = holder.getMethod(decodeBytes(0, 0, 1), Any::class.java, Any::class.java)
                        ReflectionCache.methodCache.put(-1046026790, method)
                    }
                    (method as Method).invoke(null, result, result)
                }
            }

            return String(output)
        }

        @JvmStatic
        private fun decodeBytes(offset: Byte, length: Int, salt: Byte): String {
            val scaled = length * 4
            val source = encodedBytes
            var key = salt * 3 + 107
            var shift = 3 - offset * 4
            val buffer = ByteArray(1 - scaled)
            val last = 0 - scaled
            var index = -1
            // Only when encodedBytes is null is the key moved by last. Here initSeed has already
            // set the array, so this branch is not taken.
            if (source == null) {
                key += last
            }

            while (true) {
                index++
                shift++
                buffer[index] = key.toByte()
                if (index == last) {
                    return String(buffer, StandardCharsets.ISO_8859_1)
                }
                key += source!![shift]
            }
        }

        @JvmStatic
        private fun initSeed() {
            // Must run before any decodeBytes call, which reads encodedBytes.
            encodedBytes = ByteArray(0)
            keySeed = 231
        }

        @JvmStatic
        private fun initKeys() {
            // keyChars supplies the characters that decodeString reads from offset onward, and
            // keyLong is passed into every mixing call.
            keyChars = CharArray(0)
            keyLong = 5269256383396984806L
        }
    }
}
