/*
 * Holds one pairing of a trigger source, an opening trigger action and a reader, with value
 * equality over all three fields. resolveTriggerAction reaches the stored action through the
 * static performDispatch, which reads the binding from the first slot of its array argument.
 * toString builds its text from three labels produced by decode at run time, interleaved with the
 * three fields and closed with a parenthesis. decode calls helper methods found by reflection and
 * kept in ReflectionCache.methodCache, so only the first call for each cache key pays for the
 * class and method lookup.
 */
package com.assaabloy.mobilekeys.api.ble.session

import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.selvarel.stream.CharIndex
import java.lang.reflect.Method

class ReaderTriggerBinding(
    private val source: TriggerSource,
    private val triggerAction: OpeningTriggerAction,
    private val reader: Reader
) {
    fun resolveTriggerAction(): OpeningTriggerAction {
        // Wraps this binding in a one-element array because performDispatch expects the receiver
        // at index 0; the cast holds because readTriggerAction returns the non-null triggerAction
        // field.
        return performDispatch(arrayOf<Any?>(this), 1847301830, -1847301830, System.identityHashCode(this)) as OpeningTriggerAction
    }

    fun getSource(): TriggerSource {
        return source
    }

    override fun equals(other: Any?): Boolean {
        // Checks reference identity first, then type, then the fields in the same order hashCode
        // combines them, which keeps equals consistent with hashCode.
        return when {
            this === other -> true
            other !is ReaderTriggerBinding -> false
            source != other.source -> false
            triggerAction != other.triggerAction -> false
            reader != other.reader -> false
            else -> true
        }
    }

    fun getTriggerAction(): OpeningTriggerAction {
        return triggerAction
    }

    /**
     * Returns the same field as getSource, so the two accessors give identical results.
     */
    fun currentSource(): TriggerSource {
        return source
    }

    override fun hashCode(): Int {
        // Combines the field hashes with multiplier 31 and wraps on Int overflow; with field
        // hashes 1, 2 and 3 the result is (1*31+2)*31+3 = 1026.
        return (source.hashCode() * 31 + triggerAction.hashCode()) * 31 + reader.hashCode()
    }

    override fun toString(): String {
        // The opening label comes from decode, whose shift and mask arguments are computed from
        // platform calls on every invocation; intern() returns the pooled copy of the result.
        val builder = StringBuilder(
            decode(
                "\u0000\u0000\u0000\u0000",
                "",
                Gravity.getAbsoluteGravity(0, 0) - 911575499,
                (Process.myTid() shr 22).toChar(),
                ""
            ).intern()
        )
        builder.append(source)
        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
        // Here the shift is the sign of the global action key timeout (-1, 0 or 1) added to a
        // constant, so this label can depend on that runtime value.
        builder.append(
            decode(
                "\u0000\u0000\u0000\u0000",
                "",
                (if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1) - 1512475065,
                ExpandableListView.getPackedPositionGroup(0L).toChar(),
                ""
            ).intern()
        )
        builder.append(triggerAction)
        builder.append(
            decode(
                "\u0000\u0000\u0000\u0000",
                "",
                TextUtils.indexOf("", '0') - 1371418553,
                (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar(),
                ""
            ).intern()
        )
        builder.append(reader)
        builder.append(')')
        return builder.toString()
    }

    companion object {
        /**
         * KEY_MASK is XORed with streamKey, outputKey and charKey in decode's output step each
         * time a character is produced.
         */
        private const val KEY_MASK = -0x5f93cee30f621ee7L

        private val nameTable = byteArrayOf()
        private val charKey = '\ue119'
        private val outputKey = 1088208803
        private val streamKey = -6887075729790607079L

        @JvmStatic
        fun performDispatch(args: Array<Any?>, tag: Int, inverseTag: Int, identity: Int): Any? {
            return readTriggerAction(args)
        }

        private fun readTriggerAction(args: Array<Any?>): Any? {
            val binding = args[0] as ReaderTriggerBinding
            return binding.triggerAction
        }

        // Decodes an obfuscated string; the helper methods it needs are looked up by reflection and cached.
        private fun decode(keyText: String, seedText: String, shift: Int, mask: Char, cipherText: String): String {
            val cipher = cipherText.toCharArray()
            val seed = seedText.toCharArray()
            val key = keyText.toCharArray()
            val cursor = CharIndex()
            val state = CharArray(seed.size)
            val table = CharArray(key.size)
            // state and table are working copies that the loop mutates; the size of state follows
            // seed and the size of table follows key.
            System.arraycopy(seed, 0, state, 0, seed.size)
            System.arraycopy(key, 0, table, 0, key.size)
            // Before the loop, the first state char is XORed with mask and the third table char is
            // shifted by shift, so seed needs at least one char and key at least three.
            state[0] = (state[0].code xor mask.code).toChar()
            table[2] = (table[2].code + shift).toChar()
            val output = CharArray(cipher.size)
            // cursor carries both the loop position and a value that the reflected helpers work
            // on; each pass handles one cipher char until position reaches the cipher length.
            cursor.position = 0
            while (cursor.position < cipher.size) {
                val first = try {
                    // Each helper is fetched from methodCache under a fixed key and stored on the
                    // first miss, so later passes and calls skip loadClass and getMethod.
                    var method = ReflectionCache.methodCache[386230242]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (ViewConfiguration.getWindowTouchSlop() shr 8) + 2126,
                            (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                            (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 19
                        ) as Class<*>
                        val nameByte = nameTable[3]
                        method = owner.getMethod(
                            methodName(nameByte.toShort(), nameByte.toShort(), (nameByte + 1).toByte()),
                            Any::class.java
                        )
                        ReflectionCache.methodCache[386230242] = method
                    }
                    (method as Method).invoke(null, cursor) as Int
                } catch (e: Throwable) {
                    // Reflective calls wrap failures in InvocationTargetException; rethrowing the
                    // cause surfaces the helper's own exception, or the original throwable when
                    // there is no cause.
                    throw e.cause ?: e
                }
                val second = try {
                    var method = ReflectionCache.methodCache[-1684721868]
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            973 - KeyEvent.normalizeMetaState(0),
                            (36902 - TextUtils.indexOf("", "", 0)).toChar(),
                            15 - TextUtils.indexOf("", '0')
                        ) as Class<*>).getMethod("", Any::class.java)
                        ReflectionCache.methodCache[-1684721868] = method
                    }
                    (method as Method).invoke(null, cursor) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The state char at position mod 4, scaled by 32718, is passed with table[first]
                // to the third helper; the helper's return value is discarded.
                val scaledState = state[cursor.position % 4].code * 32718
                val tableChar = table[first]
                try {
                    var method = ReflectionCache.methodCache[-1527941699]
                    if (method == null) {
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        val owner = ReflectionCache.loadClass(
                            1727 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1),
                            (838 - Gravity.getAbsoluteGravity(0, 0)).toChar(),
                            17 - View.resolveSizeAndState(0, 0, 0)
                        ) as Class<*>
                        val nameByte = nameTable[3]
                        method = owner.getMethod(
                            methodName(nameByte.toShort(), nameByte.toShort(), nameByte),
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        ReflectionCache.methodCache[-1527941699] = method
                    }
                    (method as Method).invoke(null, cursor, scaledState, tableChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The same scaling is applied to state[second], and the fourth helper combines it
                // with table[first] to produce the char that replaces table[second].
                val scaledEntry = state[second].code * 32718
                val entryChar = table[first]
                val replacement = try {
                    var method = ReflectionCache.methodCache[-201115866]
                    if (method == null) {
                        val classId = TextUtils.lastIndexOf("", '0') + 906
                        val classKey = (KeyEvent.normalizeMetaState(0) + 25708).toChar()
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        method = (ReflectionCache.loadClass(
                            classId,
                            classKey,
                            17 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.methodCache[-201115866] = method
                    }
                    (method as Method).invoke(null, scaledEntry, entryChar.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                table[second] = replacement
                // state[second] takes cursor.value after the helpers have run, so later passes
                // read the updated state.
                state[second] = cursor.value
                val position = cursor.position
                val symbol = cipher[cursor.position]
                // The output char is the state char XORed with the cipher char, then XORed with
                // constants that are each unmasked by KEY_MASK, and finally truncated to a char.
                val mixed = (state[second].code xor symbol.code).toLong() xor (streamKey xor KEY_MASK)
                output[position] = ((outputKey.toLong() xor KEY_MASK).toInt().toLong() xor mixed xor
                        (charKey.code.toLong() xor KEY_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                cursor.position++
            }
            return String(output)
        }

        // Builds a reflective method name from the running sums over the name table.
        private fun methodName(length: Short, offset: Short, base: Byte): String {
            val table = nameTable
            // Produces length*4+1 bytes. The first byte is 108 - base*4, and each later byte adds
            // the next table entry, starting at index 4 - offset*3 and rising by one per byte; for
            // example, length 1 gives five bytes.
            val last = length * 4
            var value = 108 - base * 4
            var position = 3 - offset * 3
            val bytes = ByteArray(last + 1)
            var index = 0
            while (true) {
                position++
                bytes[index] = value.toByte()
                if (index == last) {
                    // ISO-8859-1 maps each byte to exactly one char, so the name always has last+1
                    // characters, and negative bytes become chars 128 to 255.
                    return String(bytes, Charsets.ISO_8859_1)
                }
                index++
                value += table[position]
            }
        }
    }
}
