/*
 * Wraps an Android Handler as a Scheduler whose posting, delayed posting, front-of-queue posting
 * and removal calls are all refused while a paused flag is set. Each call is wrapped in a try
 * block, so a failure from the handler, including a null handler, becomes a logged warning and a
 * false return instead of a thrown exception. Warning texts are built at run time by decode, which
 * reads a shared character table and transforms it through static methods found by reflection and
 * cached in ReflectionCache. Subclasses assign handler before posting anything, and can react to
 * pausing through onPaused.
 */
package com.assaabloy.mobilekeys.api.internal.events

import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.selvarel.stream.Marker
import java.lang.reflect.Method

internal abstract class HandlerTaskQueue : Scheduler {
    /**
     * Left null until a subclass assigns it; the !! on every use turns a missing handler into an
     * exception that each public method catches.
     */
    @JvmField
    protected var handler: Handler? = null
    /**
     * Once set by pauseAndPost, every post and remove method returns false without touching the
     * handler.
     */
    private var paused = false

    companion object {
        private val nameBytes: ByteArray? = byteArrayOf()
        private val stringTable: CharArray? = charArrayOf()

        // The logger factory method is resolved reflectively and cached by key
        private val logger: Log4KeysLogger = try {
            // The factory method is looked up once by its cache key and then reused; it is invoked
            // statically with TaskQueue's class to obtain the logger.
            var method = ReflectionCache.methodCache.get(-697036319)
            if (method == null) {
                method = (ReflectionCache.resolveClass(
                    752 - (ViewConfiguration.getTapTimeout() shr 16),
                    (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                    View.combineMeasuredStates(0, 0) + 43
                ) as Class<*>).getMethod("", Class::class.java)
                ReflectionCache.methodCache.put(-697036319, method)
            }
            (method as Method).invoke(null, TaskQueue::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflection wraps errors from the invoked method, so the underlying cause is rethrown
            // when there is one, and that failure stops the companion object from initializing.
            throw e.cause ?: e
        }

        // Builds a string from the shared character table and stores it in out[0]
        private fun decode(reversed: Boolean, params: IntArray, mask: String?, out: Array<Any?>) {
            // A non-null mask switches on the per-character combining pass below, and each mask
            // byte selects which combining method handles the character at the same index.
            val maskBytes: ByteArray? = mask?.toByteArray(charset(""))
            val marker = Marker()
            // params supplies four values in order: the start offset in the table, the output
            // length, a value subtracted from every character, and a rotation count.
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var table = stringTable
            // Each table character is first passed through a one-argument static method, and the
            // mapped copy replaces the table for the rest of this call.
            if (table != null) {
                val mapped = CharArray(table.size)
                for (i in table.indices) {
                    val value: Char = try {
                        var method = ReflectionCache.methodCache.get(-960256294)
                        if (method == null) {
                            val owner = ReflectionCache.resolveClass(
                                TextUtils.indexOf("", "", 0, 0) + 2165,
                                (43229 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                                20 - Gravity.getAbsoluteGravity(0, 0)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            methodName(0, 0.toShort(), 0.toByte(), name)
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache.put(-960256294, method)
                        }
                        (method as Method).invoke(null, table[i].code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    mapped[i] = value
                }
                table = mapped
            }
            var chars = CharArray(length)
            // Only the length characters starting at offset are kept; everything after this works
            // on that slice.
            System.arraycopy(table, offset, chars, 0, length)
            if (maskBytes != null) {
                val result = CharArray(length)
                marker.index = 0
                var previous = '\u0000'
                while (marker.index < length) {
                    val position = marker.index
                    val current = chars[marker.index]
                    // A mask byte of 1 picks one two-argument method and any other value picks the
                    // other; both get the current character and the previous output character, so
                    // each result depends on the one before it.
                    if (maskBytes[marker.index].toInt() == 1) {
                        val value: Char = try {
                            var method = ReflectionCache.methodCache.get(313208980)
                            if (method == null) {
                                val base = 472 - TextUtils.getCapsMode("", 0, 0)
                                val scrollFriction = ViewConfiguration.getScrollFriction()
                                method = (ReflectionCache.resolveClass(
                                    base,
                                    (1 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)).toChar(),
                                    52 - TextUtils.lastIndexOf("", '0', 0)
                                ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                ReflectionCache.methodCache.put(313208980, method)
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        result[position] = value
                    } else {
                        val value: Char = try {
                            var method = ReflectionCache.methodCache.get(-1102400338)
                            if (method == null) {
                                val owner = ReflectionCache.resolveClass(
                                    1154 - (ViewConfiguration.getLongPressTimeout() shr 16),
                                    ((ViewConfiguration.getWindowTouchSlop() shr 8) + 20922).toChar(),
                                    19 - View.MeasureSpec.getMode(0)
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                methodName(0, 0.toShort(), 3.toByte(), name)
                                method = owner.getMethod(
                                    name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType
                                )
                                ReflectionCache.methodCache.put(-1102400338, method)
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        result[position] = value
                    }
                    // Chains the just-written output character into the next step, so characters
                    // must be processed strictly in order.
                    previous = result[marker.index]
                    // marker.index is not incremented anywhere else in this loop, so moving on to
                    // the next character depends on this reflected call, which receives the marker
                    // as both arguments.
                    try {
                        var method = ReflectionCache.methodCache.get(-1065176232)
                        if (method == null) {
                            val owner = ReflectionCache.resolveClass(
                                (ViewConfiguration.getScrollBarSize() shr 8) + 1908,
                                (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                                (ViewConfiguration.getWindowTouchSlop() shr 8) + 20
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            methodName(0, 0.toShort(), 1.toByte(), name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            ReflectionCache.methodCache.put(-1065176232, method)
                        }
                        (method as Method).invoke(null, marker, marker)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                chars = result
            }
            // Rotates left by rotation places: with length 5 and rotation 2, split is 3,
            // copy[0..1] lands at 3..4 and copy[2..4] at 0..2, so "abcde" becomes "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            // Reversal happens after rotation, so swapping these two steps would give a different
            // string.
            if (reversed) {
                val flipped = CharArray(length)
                marker.index = 0
                while (marker.index < length) {
                    flipped[marker.index] = chars[length - marker.index - 1]
                    marker.index++
                }
                chars = flipped
            }
            if (shift > 0) {
                marker.index = 0
                while (marker.index < length) {
                    // Subtracts the third parameter from each character code, for example 'd'
                    // (100) with a shift of 3 becomes 'a' (97).
                    chars[marker.index] = (chars[marker.index].code - params[2]).toChar()
                    marker.index++
                }
            }
            out[0] = String(chars)
        }

        // Builds a reflective method name from the name byte table and stores it in out[0]
        private fun methodName(index: Int, start: Short, seed: Byte, out: Array<Any?>) {
            // Reading from source starts just after position, which start moves back in steps of
            // 4.
            var position = 3 - start * 4
            val scaled = index * 4
            val source = nameBytes
            var value = seed + 69
            // The array holds 1 - index*4 bytes; with index 0 that is one byte, and last is 0, so
            // the first pass writes the seeded byte and returns without ever reading source.
            val bytes = ByteArray(1 - scaled)
            val last = 0 - scaled
            var i = 0
            if (source == null) {
                // Without a source table the starting position is added to the seed byte.
                value = position + value
            }
            while (true) {
                bytes[i] = value.toByte()
                position++
                if (i == last) {
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                i++
                value += source!![position]
            }
        }
    }

    override fun post(r: Runnable): Boolean {
        return try {
            // A paused queue rejects the runnable at once and logs a warning; the handler is not
            // touched.
            if (paused) {
                val message = arrayOfNulls<Any>(1)
                decode(true, intArrayOf(), "", message)
                logger.warn((message[0] as String).intern())
                return false
            }
            // Handler.post's own boolean result is ignored; once this call returns normally the
            // method reports true.
            handler!!.post(r)
            true
        } catch (e: Exception) {
            val message = arrayOfNulls<Any>(1)
            decode(false, intArrayOf(), "", message)
            logger.warn((message[0] as String).intern(), e)
            false
        }
    }

    fun postDelayedWithoutRemoving(r: Runnable, delayMillis: Long): Boolean {
        return try {
            if (paused) {
                val message = arrayOfNulls<Any>(1)
                decode(true, intArrayOf(), "", message)
                logger.warn((message[0] as String).intern())
                return false
            }
            // Unlike postDelayed, an earlier copy of r already waiting in the queue stays there,
            // so r can run more than once.
            handler!!.postDelayed(r, delayMillis)
            true
        } catch (e: Exception) {
            val message = arrayOfNulls<Any>(1)
            decode(false, intArrayOf(), "", message)
            logger.warn((message[0] as String).intern(), e)
            false
        }
    }

    fun postAtFront(r: Runnable): Boolean {
        return try {
            if (paused) {
                val message = arrayOfNulls<Any>(1)
                decode(true, intArrayOf(), "", message)
                logger.warn((message[0] as String).intern())
                return false
            }
            // On the looper's own thread the runnable runs straight away, synchronously within
            // this call, and is not queued.
            if (this.isOnLooperThread) {
                r.run()
            } else {
                handler!!.postAtFrontOfQueue(r)
            }
            true
        } catch (e: Exception) {
            val message = arrayOfNulls<Any>(1)
            decode(false, intArrayOf(), "", message)
            logger.warn((message[0] as String).intern(), e)
            false
        }
    }

    override fun postDelayed(r: Runnable, delayMillis: Long): Boolean {
        // The non-short-circuit and makes the post run even when the removal fails; while paused
        // both calls return false.
        return (removeCallback(r) and postDelayedWithoutRemoving(r, delayMillis))
    }

    override fun cancel(r: Runnable): Boolean {
        // Any pending copies of r are removed and then r is run at once or put at the front of the
        // queue, so it runs before any other queued work.
        return (removeCallback(r) and postAtFront(r))
    }

    override fun removeCallback(r: Runnable): Boolean {
        return try {
            // While paused the removal is skipped and nothing is logged, unlike the post methods.
            if (paused) {
                return false
            }
            handler!!.removeCallbacks(r)
            true
        } catch (e: Exception) {
            val message = arrayOfNulls<Any>(1)
            decode(true, intArrayOf(), "", message)
            logger.warn((message[0] as String).intern(), e)
            false
        }
    }

    fun pause(): Boolean {
        return pauseAndPost(null)
    }

    fun pauseAndPost(r: Runnable?): Boolean {
        try {
            if (paused) {
                return false
            }
            // The flag is set before the queue is cleared, so an exception further down still
            // leaves the queue paused.
            paused = true
            // A null token makes Handler drop every pending callback and message, including those
            // posted by other owners of the same handler.
            handler!!.removeCallbacksAndMessages(null)
            if (r != null) {
                // r is handed to the handler directly, because post would refuse it now that
                // paused is set.
                handler!!.post(r)
            }
            // The hook runs only after the queue has been cleared and r has been posted.
            onPaused()
            return true
        } catch (e: Exception) {
            val message = arrayOfNulls<Any>(1)
            decode(false, intArrayOf(), "", message)
            logger.warn((message[0] as String).intern(), e)
        }
        return false
    }

    fun isPaused(): Boolean {
        return paused
    }

    val isOnLooperThread: Boolean
        /**
         * Checks if currently executing on the thread of the looper that drives this queue's
         * handler. If so, [postAtFront] runs the runnable directly instead of posting it.
         */
        get() = Thread.currentThread() == handler!!.looper.thread

    protected open fun onPaused() {
    }
}
