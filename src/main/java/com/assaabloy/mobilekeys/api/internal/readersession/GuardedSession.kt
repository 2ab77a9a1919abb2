/*
 * Wraps a Session and its SecureElementConnection so that executing commands, reselecting or
 * reading the selection result first checks that both the wrapper flag and the inner session
 * report open; otherwise it logs a warning and throws ApiException with API_SESSION_CLOSED.
 * Closing clears the flag, closes the inner session and then the connection even if the session
 * close throws, and does nothing once already closed. A companion object obtains the logger
 * through a cached reflective factory call and rebuilds message text from char and byte tables
 * through cached reflective helper calls, rethrowing the cause of any reflective failure.
 */
package com.assaabloy.mobilekeys.api.internal.readersession

import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.session.SessionBase
import com.assaabloy.seos.access.Session
import com.assaabloy.seos.access.SessionException
import com.assaabloy.seos.access.SessionParameters
import com.assaabloy.seos.access.commands.Command
import com.assaabloy.seos.access.commands.CommandResult
import com.assaabloy.seos.access.domain.SelectionResult
import com.selvarel.stream.Marker

import java.lang.reflect.Method

/**
 * Guards against calling session operations after the session is closed.
 */
internal class GuardedSession(
    private val connection: SecureElementConnection,
    private val session: Session
) : SessionBase, Session {
    /**
     * Set false on the first close and never reset, so a closed wrapper stays closed even if the
     * inner session would still report open.
     */
    private var sessionOpen = true

    /**
     * Checks first so no command reaches the inner session after close; the result comes straight
     * from the inner session.
     */
    override fun <T : Any?> execute(command: Command<T>): CommandResult<T> {
        ensureOpen()
        return session.execute(command)
    }

    @Throws(SessionException::class)
    override fun reSelect(parameters: SessionParameters) {

        // SessionException from the inner reselect propagates unchanged after the open check
        // passes.
        ensureOpen()
        session.reSelect(parameters)
    }

    override fun selectionResult(): SelectionResult {

        ensureOpen()
        return session.selectionResult()
    }

    override fun close() {


        // If the inner session already reports closed, neither it nor the connection is closed
        // here, and a second call is a no-op.
        if (isSessionOpen()) {
            sessionOpen = false

            // Even if the session.close throws, we will not allow further session operations.
            try {
                session.close()
            } finally {
                // In finally so the connection is released even when session.close throws; that
                // exception still propagates afterwards.
                connection.close()
            }
        }
    }

    override fun isOpen(): Boolean {

        // Same answer as isSessionOpen, since both SessionBase and Session expose an open check.
        return isSessionOpen()
    }

    /**
     * False once this wrapper is closed, or whenever the inner session reports closed, whichever
     * happens first.
     */
    override fun isSessionOpen(): Boolean = sessionOpen && session.isOpen

    /**
     * Shared precondition of execute, reSelect and selectionResult.
     */
    private fun ensureOpen() {
        if (isSessionOpen().not()) {
            logger.warn(decode(false, intArrayOf(), "").intern())
            // Thrown after the warning, so callers see API_SESSION_CLOSED rather than whatever the
            // inner session would raise.
            throw ApiException(InternalErrorCode.API_SESSION_CLOSED)
        }
    }

    private companion object {
        private val nameBytes: ByteArray? = byteArrayOf()
        private val charTable: CharArray? = charArrayOf()

        // The logger is obtained through a reflectively resolved factory method.
        private val logger: Log4KeysLogger = unwrapped {
            // The factory Method is looked up under a fixed integer key, so loadClass and
            // getMethod run only on a cache miss; the same pattern recurs for every helper below.
            var method: Any? = ReflectionCache.cache.get(-697036319)
            if (method == null) {
                // The arguments to loadClass are computed from platform values at the moment of
                // the first lookup.
                val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                val uptimeMillis = SystemClock.uptimeMillis()
                method = (ReflectionCache.loadClass(
                    java.lang.Long.signum(globalActionKeyTimeout) + 751,
                    (java.lang.Long.signum(uptimeMillis) - 1).toChar(),
                    43 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
                ) as Class<*>).getMethod("", Class::class.java)
                // Stored so later lookups skip class loading and method resolution.
                ReflectionCache.cache.put(-697036319, method)
            }
            (method as Method).invoke(null, GuardedSession::class.java) as Log4KeysLogger
        }

        /** Runs [block], rethrowing the cause of a failure when there is one. */
        private inline fun <R> unwrapped(block: () -> R): R {
            // Reflective invoke wraps a thrown exception in InvocationTargetException, so
            // rethrowing the cause surfaces the original exception; an exception with no cause is
            // rethrown as is.
            try {
                return block()
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        /**
         * Rebuilds a string from the char table: takes a slice, transforms it char by char
         * according to [mask], then rotates, optionally reverses and shifts it.
         */
        private fun decode(reverse: Boolean, params: IntArray, mask: String?): String {
            // ISO-8859-1 maps each char to one byte, so mask positions line up with char
            // positions; a null mask skips the per-char pass entirely.
            val maskBytes = mask?.toByteArray(Charsets.ISO_8859_1)
            // The Marker's index is the loop counter of the mask pass and is advanced only through
            // the reflective call at the end of each iteration.
            val marker = Marker()
            // params must hold at least four entries, read as slice start, slice length, shift and
            // rotation amount.
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var table = charTable
            // When the table is present, every char is first passed through a one-argument
            // reflective helper into a new array, leaving charTable itself unchanged.
            if (table != null) {
                val mapped = CharArray(table.size)
                for (i in table.indices) {
                    val current = table[i]
                    mapped[i] = unwrapped {
                        var method: Any? = ReflectionCache.cache.get(-960256294)
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                TextUtils.getCapsMode("", 0, 0) + 2165,
                                ((ViewConfiguration.getEdgeSlop() shr 16) + 43230).toChar(),
                                (KeyEvent.getMaxKeyCode() shr 16) + 20
                            ) as Class<*>
                            // The helper name comes from methodName keyed on the second name byte,
                            // so nameBytes must hold at least two entries.
                            val b = nameBytes!![1]
                            method = owner.getMethod(
                                methodName(b.toInt(), (b + 3).toByte().toInt(), b),
                                Int::class.javaPrimitiveType
                            )
                            ReflectionCache.cache.put(-960256294, method)
                        }
                        (method as Method).invoke(null, current.code) as Char
                    }
                }
                table = mapped
            }
            var chars = CharArray(length)
            // Copies length chars starting at offset; offset plus length must not exceed the table
            // size, and a null table makes arraycopy throw NullPointerException.
            System.arraycopy(table, offset, chars, 0, length)
            if (maskBytes != null) {
                val decoded = CharArray(length)
                marker.index = 0
                // Starts as the null char, so the first position is combined with code 0.
                var previous = '\u0000'
                while (marker.index < length) {
                    // A mask byte of 1 selects one two-argument helper and any other value selects
                    // another; the mask must be at least length bytes long.
                    if (maskBytes[marker.index] == 1.toByte()) {
                        val position = marker.index
                        val current = chars[marker.index]
                        decoded[position] = unwrapped {
                            var method: Any? = ReflectionCache.cache.get(313208980)
                            if (method == null) {
                                method = (ReflectionCache.loadClass(
                                    TextUtils.getOffsetBefore("", 0) + 472,
                                    (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                                    53 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)
                                ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                ReflectionCache.cache.put(313208980, method)
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        }
                    } else {
                        val position = marker.index
                        val current = chars[marker.index]
                        decoded[position] = unwrapped {
                            var method: Any? = ReflectionCache.cache.get(-1102400338)
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    1154 - View.MeasureSpec.getSize(0),
                                    (20922 - KeyEvent.keyCodeFromString("")).toChar(),
                                    View.MeasureSpec.getSize(0) + 19
                                ) as Class<*>
                                val b = nameBytes!![1]
                                method = owner.getMethod(
                                    methodName(b.toInt(), b.toInt(), b),
                                    Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType
                                )
                                ReflectionCache.cache.put(-1102400338, method)
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        }
                    }
                    // Saved after decoding, so the next position is combined with the decoded
                    // char, not the raw one.
                    previous = decoded[marker.index]
                    // Advances the marker to the next position.
                    unwrapped {
                        var method: Any? = ReflectionCache.cache.get(-1065176232)
                        if (method == null) {
                            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val degreesSign = if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1
                            val owner = ReflectionCache.loadClass(
                                1908 - TextUtils.indexOf("", ""),
                                View.resolveSizeAndState(0, 0, 0).toChar(),
                                degreesSign + 20
                            ) as Class<*>
                            // This name differs from the two helper lookups above only in the
                            // middle argument passed to methodName.
                            val b = nameBytes!![1]
                            method = owner.getMethod(
                                methodName(b.toInt(), (b + 2).toByte().toInt(), b),
                                Any::class.java,
                                Any::class.java
                            )
                            ReflectionCache.cache.put(-1065176232, method)
                        }
                        (method as Method).invoke(null, marker, marker)
                    }
                }
                chars = decoded
            }
            // Rotates left by rotation: with length 5 and rotation 2, abcde becomes cdeab;
            // rotation must not exceed length.
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            // Reversal runs after rotation, so the example above would end as baedc.
            if (reverse) {
                val reversed = CharArray(length)
                for (i in 0 until length) {
                    reversed[i] = chars[length - i - 1]
                }
                chars = reversed
            }
            // Each char is lowered by the shift, e.g. shift 1 turns c into b; a shift of zero or
            // below leaves the chars as they are.
            if (shift > 0) {
                for (i in 0 until length) {
                    chars[i] = chars[i] - params[2]
                }
            }
            return String(chars)
        }

        /** Builds a reflective method name from the name byte table. */
        private fun methodName(offsetKey: Int, startKey: Int, lengthKey: Byte): String {
            // The name has 1 - 2 * lengthKey chars; the first is 72 - startKey and each next one
            // adds the following table byte. For example lengthKey -1 gives three chars and
            // offsetKey 1 starts index at 0, so table[1] and table[2] are added in turn.
            val size = 1 - lengthKey * 2
            var index = 3 - offsetKey * 3
            var value = 72 - startKey
            val table = nameBytes
            val out = ByteArray(size)
            var position = 0
            // Without a table the start value rises by size, and only a one-char name can be
            // returned without reading the table.
            if (table == null) {
                value += size
            }
            while (true) {
                out[position] = value.toByte()
                position++
                index++
                if (position == size) {
                    // Each accumulated byte becomes one char under ISO-8859-1.
                    return String(out, Charsets.ISO_8859_1)
                }
                value += table!![index]
            }
        }
    }
}
