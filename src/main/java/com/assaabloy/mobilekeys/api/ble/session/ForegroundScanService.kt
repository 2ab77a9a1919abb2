/*
 * Runs Bluetooth LE scanning as an Android service that can move in and out of foreground mode.
 * onStartCommand first settles foreground state from the intent, then checks API initialization,
 * BLE permission and BLE support, stopping itself on any failure. The first start that wins the
 * shared running flag creates a LooperExecutor work thread and a BleManager, and onDestroy stops
 * that manager and clears the flag in its callback. Log texts, tracker texts, intent keys and the
 * thread name are built at run time by companion decoding routines, whose helper methods are found
 * by reflection and kept in ReflectionCache.
 */
package com.assaabloy.mobilekeys.api.ble.session

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.LooperExecutor
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil
import com.selvarel.stream.Counter
import com.selvarel.stream.Offset
import com.selvarel.stream.Symbol
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

public abstract class ForegroundScanService : Service() {

    /**
     * Resolved on first access through CrashTrackerInitializer, so the tracker comes from
     * CrashTrackerProvider.getTracker() only when a lifecycle method first needs it; the default
     * lazy mode synchronizes that first call.
     */
    private val crashTracker: CrashTracker by lazy(CrashTrackerInitializer.INSTANCE)

    public companion object {

        // Decoding state: nameTable feeds decodeName, keyOffset, lengthKey, shortTable, byteTable
        // and seed feed decodeIndexed, and the four round keys feed decodePairs; the init block
        // assigns all of them except shortTable.
        private var nameTable: ByteArray? = null
        private var nameSeed = 0
        private var keyOffset = 0
        private var lengthKey = 0
        private var shortTable: ShortArray? = null
        private var byteTable: ByteArray? = null
        private var seed = 0
        private var roundKey0 = '\u0000'
        private var roundKey1 = '\u0000'
        private var roundKey2 = '\u0000'
        private var roundKey3 = '\u0000'

        // companionNameTable feeds decodeCompanionName, while longSource and longKey are the input
        // table and key that decodeLongs reads.
        private var companionNameTable: ByteArray? = null
        private var companionNameSeed = 0
        private var longSource: CharArray = charArrayOf()
        private var longKey = 0L

        // Companion property initializers run in source order, so this block must stay above
        // FOREGROUND_NOTIFICATION and EXPLICIT_INTENT_KEY: their initializers call decodePairs,
        // which reads the round keys assigned here.
        init {
            initNameTable()
            initKeys()
            initCompanionNameTable()
            longSource = charArrayOf()
            longKey = -4315626209078550362L
        }

        // True while a scan pipeline exists: onStartCommand sets it with compareAndSet(false,
        // true) before building a BleManager, and it is cleared by internalStopScanning or by the
        // stop callback in onDestroy, so only one start at a time builds a manager.
        private val running = AtomicBoolean(false)

        // The logger is obtained through a cached reflective lookup.
        private val logger: Log4KeysLogger = try {
            // The integer is only a cache key: on a miss the class is resolved and the static
            // method looked up once, then stored so later reads skip resolution. The same pattern
            // guards every reflective call in this class.
            var method: Any? = ReflectionCache.cache.get(-697036319)
            if (method == null) {
                method = (ReflectionCache.resolveClass(
                    751 - ExpandableListView.getPackedPositionChild(0L),
                    View.MeasureSpec.getSize(0).toChar(),
                    (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 43
                ) as Class<*>).getMethod("", Class::class.java)
                ReflectionCache.cache.put(-697036319, method)
            }
            (method as Method).invoke(null, ForegroundScanService.Companion::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflection wraps a thrown exception, so the cause is rethrown to surface the
            // underlying error; here that aborts initialization of the companion.
            throw e.cause ?: e
        }

        @JvmField
        public val FOREGROUND_NOTIFICATION: String = run {
            val minVolume = AudioTrack.getMinVolume()
            val out = arrayOfNulls<Any>(1)
            decodePairs("", 22 - minVolume.compareTo(0.0f), out)
            (out[0] as String).intern()
        }

        @JvmField
        public val EXPLICIT_INTENT_KEY: String = run {
            val out = arrayOfNulls<Any>(1)
            decodePairs("", Gravity.getAbsoluteGravity(0, 0) + 14, out)
            (out[0] as String).intern()
        }

        // Id passed to every startForeground call, so re-entering foreground replaces the same
        // notification rather than adding one.
        private const val FOREGROUND_NOTIFICATION_ID = 432

        @JvmStatic
        public fun internalStopScanning(context: Context) {
            if (!running.compareAndSet(true, false)) {
                val length = PointF.length(0.0f, 0.0f)
                val out = arrayOfNulls<Any>(1)
                decodeLongs(
                    TextUtils.indexOf("", "", 0, 0) + 20,
                    length.compareTo(0.0f),
                    Color.argb(0, 0, 0, 0).toChar(),
                    out
                )
                logger.warn((out[0] as String).intern())
                return
            }
            val debugMessage = arrayOfNulls<Any>(1)
            decodeLongs(
                13 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                TextUtils.getOffsetAfter("", 0) + 20,
                (50281 - TextUtils.lastIndexOf("", '0')).toChar(),
                debugMessage
            )
            logger.debug((debugMessage[0] as String).intern())
            // Fetched directly from CrashTrackerProvider because this is companion code and has no
            // instance crashTracker property.
            val tracker = CrashTrackerProvider.getTracker()
            val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
            val trackerMessage = arrayOfNulls<Any>(1)
            decodeLongs(
                14 - elapsedCpuTime.compareTo(0L),
                (ViewConfiguration.getTapTimeout() shr 16) + 33,
                (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                trackerMessage
            )
            tracker.log((trackerMessage[0] as String).intern())
            // The service is stopped first, and only then is its component disabled through
            // AndroidComponentUtil.toggleComponent with false.
            context.stopService(Intent(context, BleScanService::class.java))
            AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, false)
        }

        private fun initNameTable() {
            nameTable = byteArrayOf()
            nameSeed = 105
        }

        private fun initKeys() {
            seed = -1918249646
            lengthKey = 1323303287
            keyOffset = -1409714362
            byteTable = byteArrayOf()
            roundKey3 = '\u6b50'
            roundKey2 = '\uc24a'
            roundKey0 = '\u9edd'
            roundKey1 = '\uf217'
        }

        private fun initCompanionNameTable() {
            companionNameTable = byteArrayOf()
            companionNameSeed = 9
        }

        // Decodes an encoded string, two characters per block, into out[0].
        private fun decodePairs(s: String, length: Int, out: Array<Any?>) {
            // Works on two chars at a time, reading chars[index] and chars[index + 1], so an odd
            // input length would read past the end; the result is cut to the length argument at
            // the end.
            val chars = s.toCharArray()
            val counter = Counter()
            val result = CharArray(chars.size)
            counter.index = 0
            val pair = CharArray(2)
            while (counter.index < chars.size) {
                // delta restarts at 58224 for each pair and drops by 40503 after each of the 16
                // rounds, giving 58224, 17721, -22782 and so on, so each round mixes the halves
                // with a different delta.
                var delta = 58224
                pair[0] = chars[counter.index]
                pair[1] = chars[counter.index + 1]
                for (round in 0 until 16) {
                    val right = pair[1]
                    val left = pair[0]
                    // Round value for the right half: (left + delta) xor ((left shl 4) + k), where
                    // k is the low 16 bits of roundKey0 xor the shown constant; shifted supplies
                    // left ushr 5 as a further input.
                    val mixed = (left.code + delta) xor
                        ((left.code shl 4) + (roundKey0.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val shifted = left.code ushr 5
                    val updatedRight = try {
                        var method: Any? = ReflectionCache.cache.get(-327420348)
                        if (method == null) {
                            val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                            val type = ReflectionCache.resolveClass(
                                (android.os.Process.myTid() shr 22) + 2126,
                                (1 - elapsedRealtimeNanos.compareTo(0L)).toChar(),
                                19 - Color.green(0)
                            ) as Class<*>
                            val first: Byte = 0
                            val second: Byte = first
                            val name = arrayOfNulls<Any>(1)
                            // The method name comes from decodeName over nameTable; both halves of
                            // the round share cache key -327420348, so the lookup happens only
                            // once across all rounds and calls.
                            decodeName(first.toShort(), second.toShort(), second.toInt(), name)
                            method = type.getMethod(
                                name[0] as String,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                            ReflectionCache.cache.put(-327420348, method)
                        }
                        (method as Method).invoke(null, right.code, mixed, shifted, roundKey1.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The right half is replaced before the left half is computed, because the
                    // left half's round value is built from this new right.
                    pair[1] = updatedRight
                    val first = pair[0]
                    val mixedRight = (updatedRight.code + delta) xor
                        ((updatedRight.code shl 4) + (roundKey2.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val shiftedRight = updatedRight.code ushr 5
                    val updatedLeft = try {
                        var method: Any? = ReflectionCache.cache.get(-327420348)
                        if (method == null) {
                            val type = ReflectionCache.resolveClass(
                                2126 - Gravity.getAbsoluteGravity(0, 0),
                                (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 19
                            ) as Class<*>
                            val firstByte: Byte = 0
                            val secondByte: Byte = firstByte
                            val name = arrayOfNulls<Any>(1)
                            decodeName(firstByte.toShort(), secondByte.toShort(), secondByte.toInt(), name)
                            method = type.getMethod(
                                name[0] as String,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                            ReflectionCache.cache.put(-327420348, method)
                        }
                        (method as Method).invoke(null, first.code, mixedRight, shiftedRight, roundKey3.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    pair[0] = updatedLeft
                    // Applied once per round, so the last of the 16 rounds runs with delta 58224 -
                    // 15 * 40503.
                    delta -= 40503
                }
                // The transformed pair goes to the same indices it came from, so output position
                // matches input position.
                result[counter.index] = pair[0]
                result[counter.index + 1] = pair[1]
                try {
                    var method: Any? = ReflectionCache.cache.get(-1488822954)
                    if (method == null) {
                        val type = ReflectionCache.resolveClass(
                            1908 - ExpandableListView.getPackedPositionGroup(0L),
                            KeyEvent.normalizeMetaState(0).toChar(),
                            (android.os.Process.myTid() shr 22) + 20
                        ) as Class<*>
                        val first: Byte = 0
                        val second: Byte = first
                        val name = arrayOfNulls<Any>(1)
                        decodeName(first.toShort(), second.toShort(), (second.toInt() or 0x1b).toByte().toInt(), name)
                        method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        ReflectionCache.cache.put(-1488822954, method)
                    }
                    (method as Method).invoke(null, counter, counter)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Only the first length chars of the decoded buffer become the string; a length above
            // the buffer size throws StringIndexOutOfBoundsException.
            out[0] = String(result, 0, length)
        }

        // Decodes an encoded string from the key tables into out[0].
        private fun decodeIndexed(i: Int, i1: Int, b1: Byte, s: Short, i2: Int, out: Array<Any?>) {
            val symbol = Symbol()
            val builder = StringBuilder()
            val lengthKeyValue = lengthKey
            // count is the number of chars to emit, first taken from a reflected (i1, lengthKey)
            // helper; a result of -1 means the count must instead be read from byteTable or
            // shortTable.
            var count: Int = try {
                var method: Any? = ReflectionCache.cache.get(-64891814)
                if (method == null) {
                    val type = ReflectionCache.resolveClass(
                        (ViewConfiguration.getJumpTapTimeout() shr 16) + 2047,
                        (64427 - (ViewConfiguration.getWindowTouchSlop() shr 8)).toChar(),
                        (ViewConfiguration.getTapTimeout() shr 16) + 19
                    ) as Class<*>
                    val first: Byte = 0
                    val second: Byte = first
                    val name = arrayOfNulls<Any>(1)
                    decodeName(first.toShort(), second.toShort(), (second + 2).toByte().toInt(), name)
                    method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                    ReflectionCache.cache.put(-64891814, method)
                }
                (method as Method).invoke(null, i1, lengthKeyValue) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val fromTable = count == -1
            if (fromTable) {
                // byteTable is mapped byte by byte through a reflected one-int helper into a fresh
                // array; only this local copy changes, and the stored byteTable stays as it was.
                var table = byteTable
                if (table != null) {
                    val length = table.size
                    val decoded = ByteArray(length)
                    for (index in 0 until length) {
                        val value = table[index]
                        val byteValue = try {
                            var method: Any? = ReflectionCache.cache.get(-1635358463)
                            if (method == null) {
                                val type = ReflectionCache.resolveClass(
                                    TextUtils.lastIndexOf("", '0', 0) + 1390,
                                    (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                                    24 - TextUtils.getCapsMode("", 0, 0)
                                ) as Class<*>
                                val first: Byte = 0
                                val second: Byte = first
                                val name = arrayOfNulls<Any>(1)
                                decodeName(first.toShort(), second.toShort(), (second + 1).toByte().toInt(), name)
                                method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                ReflectionCache.cache.put(-1635358463, method)
                            }
                            (method as Method).invoke(null, value.toInt()) as Byte
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[index] = byteValue
                    }
                    table = decoded
                }
                if (table != null) {
                    // tableIndex comes from the two-int helper again, this time from i2 and
                    // keyOffset.
                    val tableIndex = try {
                        var method: Any? = ReflectionCache.cache.get(-64891814)
                        if (method == null) {
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            val type = ReflectionCache.resolveClass(
                                2047 - (KeyEvent.getMaxKeyCode() shr 16),
                                (View.MeasureSpec.getSize(0) + 64427).toChar(),
                                20 - elapsedRealtime.compareTo(0L)
                            ) as Class<*>
                            val first: Byte = 0
                            val second: Byte = first
                            val name = arrayOfNulls<Any>(1)
                            decodeName(first.toShort(), second.toShort(), (second + 2).toByte().toInt(), name)
                            method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            ReflectionCache.cache.put(-64891814, method)
                        }
                        (method as Method).invoke(null, i2, keyOffset) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The table entry and lengthKey are each xored with the shown constant and
                    // truncated, then summed and cut to a signed byte, so a count read this way
                    // lies in -128..127.
                    count = ((byteTable!![tableIndex].toLong() xor 0xfdcebb714ee0016euL.toLong()).toInt().toByte() +
                        (lengthKey.toLong() xor 0xfdcebb714ee0016euL.toLong()).toInt()).toByte().toInt()
                } else {
                    // Without a byte table the count is read from shortTable at i2 plus keyOffset
                    // xor the constant, and cut to a signed short.
                    count = ((shortTable!![i2 + (keyOffset.toLong() xor 0xfdcebb714ee0016euL.toLong()).toInt()].toLong() xor
                        0xfdcebb714ee0016euL.toLong()).toInt().toShort() +
                        (lengthKey.toLong() xor 0xfdcebb714ee0016euL.toLong()).toInt()).toShort().toInt()
                }
            }
            // A count of zero or less skips all appending, so out[0] receives an empty string.
            if (count > 0) {
                // position starts count - 2 entries past i2 plus keyOffset xor the constant, one
                // further when the count came from a table, and the loop below reads backwards
                // from it with position--.
                symbol.position = i2 + count - 2 + (keyOffset.toLong() xor 0xfdcebb714ee0016euL.toLong()).toInt() +
                    (if (fromTable) 1 else 0)
                val seedValue = seed
                val appended = try {
                    var method: Any? = ReflectionCache.cache.get(466111261)
                    if (method == null) {
                        method = (ReflectionCache.resolveClass(
                            View.combineMeasuredStates(0, 0) + 2535,
                            (-16766637 - Color.rgb(0, 0, 0)).toChar(),
                            19 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)
                        ) as Class<*>).getMethod(
                            "",
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            Any::class.java
                        )
                        ReflectionCache.cache.put(466111261, method)
                    }
                    (method as Method).invoke(null, symbol, i, seedValue, builder)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                (appended as StringBuilder).append(symbol.current)
                symbol.previous = symbol.current
                var table = byteTable
                if (table != null) {
                    val length = table.size
                    val decoded = ByteArray(length)
                    for (index in 0 until length) {
                        decoded[index] = (table[index].toLong() xor 0xfdcebb714ee0016euL.toLong()).toInt().toByte()
                    }
                    table = decoded
                }
                // useBytes is true whenever byteTable is set, and then chars come from byteTable;
                // otherwise shortTable supplies them.
                val useBytes = table != null
                symbol.count = 1
                // symbol.count starts at 1 because one char is already in the builder, so the loop
                // adds count - 1 more.
                while (symbol.count < count) {
                    if (useBytes) {
                        val value = (byteTable!![symbol.position--].toLong() xor 0xfdcebb714ee0016euL.toLong()).toInt().toByte()
                        // Each later char is the previous char plus ((entry + s) xor b1), the
                        // entry being xored with the constant and narrowed first; for example,
                        // previous 'a' (97) with entry + s = 5 and b1 = 3 gives 97 + (5 xor 3) =
                        // 97 + 6 = 103, 'g'.
                        symbol.current = (symbol.previous.code + ((value + s).toByte().toInt() xor b1.toInt())).toChar()
                    } else {
                        val value = (shortTable!![symbol.position--].toLong() xor 0xfdcebb714ee0016euL.toLong()).toInt().toShort()
                        symbol.current = (symbol.previous.code + ((value + s).toShort().toInt() xor b1.toInt())).toChar()
                    }
                    builder.append(symbol.current)
                    symbol.previous = symbol.current
                    symbol.count++
                }
            }
            out[0] = builder.toString()
        }

        // Builds a reflective method name from the name table into out[0].
        private fun decodeName(s: Short, s1: Short, i: Int, out: Array<Any?>) {
            // The name is length = 1 - 2 * s1 bytes: the first byte is 122 - 2 * i, and each later
            // byte adds the next signed nameTable entry, starting at index 3 * s + 4. For example,
            // s1 = -1 gives three bytes, the second equal to the first plus nameTable[3s + 4] and
            // the third adding nameTable[3s + 5].
            val length = 1 - s1 * 2
            val table = nameTable
            var value = 122 - i * 2
            var position = s * 3 + 4
            val bytes = ByteArray(length)
            var index: Int
            // With no table the starting value becomes position + length and the read position
            // moves one ahead.
            if (table == null) {
                var next = position
                next++
                index = 0
                value = position + length
                position = next
            } else {
                index = 0
            }
            while (true) {
                val nextIndex = index + 1
                bytes[index] = value.toByte()
                // The check comes after the store, so a length of 1 returns one byte without
                // reading the table; a length of 0 or less would store into an empty array and
                // throw.
                if (nextIndex == length) {
                    // This String constructor fills each char's high byte from the second
                    // argument, here 0, so every byte maps to a char in 0..255 with no charset
                    // involved.
                    out[0] = java.lang.String(bytes, 0).toString()
                    return
                }
                val step = table!![position]
                position++
                index = nextIndex
                // Byte plus Int gives an Int; the sum is narrowed only when stored, so the stored
                // bytes wrap modulo 256.
                value = step + value
            }
        }

        // Decodes an encoded string from the long source table into out[0].
        private fun decodeLongs(length: Int, start: Int, key: Char, out: Array<Any?>) {
            // Runs in two passes over indices 0 until length: the first turns longSource[start +
            // index] into a long and feeds it, with the index, longKey and key, to a four-argument
            // helper, storing the result in values; the second narrows each value to a char.
            val offset = Offset()
            val values = LongArray(length)
            offset.index = 0
            while (offset.index < length) {
                val slot = offset.index
                // start + index must stay inside longSource, so the caller's start and length
                // together select a slice of it.
                val source = longSource[start + offset.index]
                val longValue = try {
                    var method: Any? = ReflectionCache.cache.get(-1082056856)
                    if (method == null) {
                        val type = ReflectionCache.resolveClass(
                            (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1908,
                            ((android.os.Process.getThreadPriority(0) + 20) shr 6).toChar(),
                            19 - TextUtils.lastIndexOf("", '0', 0, 0)
                        ) as Class<*>
                        // The helper names come from decodeCompanionName, with arguments derived
                        // from companionNameTable entry 2, so that table must hold at least three
                        // bytes before the first cache miss.
                        val first = (companionNameTable!![2] + 1).toByte()
                        val second = first
                        val name = arrayOfNulls<Any>(1)
                        decodeCompanionName(first.toInt(), second.toShort(), second, name)
                        method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        ReflectionCache.cache.put(-1082056856, method)
                    }
                    (method as Method).invoke(null, source.code) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val position = offset.index.toLong()
                val keyValue = longKey
                val decodedValue = try {
                    var method: Any? = ReflectionCache.cache.get(1116823229)
                    if (method == null) {
                        method = (ReflectionCache.resolveClass(
                            TextUtils.indexOf("", "") + 472,
                            ((android.os.Process.getThreadPriority(0) + 20) shr 6).toChar(),
                            Gravity.getAbsoluteGravity(0, 0) + 53
                        ) as Class<*>).getMethod(
                            "",
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        ReflectionCache.cache.put(1116823229, method)
                    }
                    (method as Method).invoke(null, longValue, position, keyValue, key.code) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                values[slot] = decodedValue
                try {
                    var method: Any? = ReflectionCache.cache.get(-1046026790)
                    if (method == null) {
                        val type = ReflectionCache.resolveClass(
                            Color.rgb(0, 0, 0) + 16779243,
                            (59588 - View.resolveSizeAndState(0, 0, 0)).toChar(),
                            20 - KeyEvent.getDeadChar(0, 0)
                        ) as Class<*>
                        val first = companionNameTable!![2]
                        val second = (-first).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeCompanionName((first + 1).toByte().toInt(), second.toShort(), (second - 1).toByte(), name)
                        method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        ReflectionCache.cache.put(-1046026790, method)
                    }
                    (method as Method).invoke(null, offset, offset)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            val chars = CharArray(length)
            offset.index = 0
            while (offset.index < length) {
                // Long to Int to Char keeps the low 16 bits of each decoded value.
                chars[offset.index] = values[offset.index].toInt().toChar()
                try {
                    var method: Any? = ReflectionCache.cache.get(-1046026790)
                    if (method == null) {
                        val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                        val type = ReflectionCache.resolveClass(
                            (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 2027,
                            (packedPositionForGroup.compareTo(0L) + 59588).toChar(),
                            20 - Color.green(0)
                        ) as Class<*>
                        val first = companionNameTable!![2]
                        val second = (-first).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeCompanionName((first + 1).toByte().toInt(), second.toShort(), (second - 1).toByte(), name)
                        method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        ReflectionCache.cache.put(-1046026790, method)
                    }
                    (method as Method).invoke(null, offset, offset)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            out[0] = String(chars)
        }

        // Builds a reflective method name from the companion name table into out[0].
        private fun decodeCompanionName(i: Int, s: Short, b1: Byte, out: Array<Any?>) {
            val table = companionNameTable
            val length = b1 * 4 + 1
            var value = s * 3 + 107
            var position = i * 3 + 4
            val bytes = ByteArray(length)
            var index: Int
            if (table == null) {
                var next = position
                next++
                index = 0
                // Without a table the first value is shifted by position and the read position
                // advances by one.
                value = position + value
                position = next
            } else {
                index = 0
            }
            while (true) {
                val nextIndex = index + 1
                bytes[index] = value.toByte()
                if (nextIndex == length) {
                    out[0] = java.lang.String(bytes, 0).toString()
                    return
                }
                val step = table!![position]
                position++
                index = nextIndex
                // += on an Int keeps full precision until the byte store narrows it.
                value += step
            }
        }
    }

    /**
     * Created by the first start command that wins the running flag and stopped in onDestroy; null
     * until then.
     */
    private var bluetoothManager: BleManager? = null
    /**
     * The last Notification received through the FOREGROUND_NOTIFICATION extra; a later intent
     * without that extra re-enters foreground with it, and stopForegroundWithLog clears it.
     */
    protected var notification: Notification? = null
    /**
     * Thread the BleManager is built with; its quit is posted from the manager's stop callback.
     */
    private var workThread: LooperExecutor? = null

    /**
     * Subclasses may override these three providers; by default each delegates to the
     * MobileKeysApi singleton. The scan configuration is read twice in a start that builds a
     * manager, once for the permission check and once to build the manager.
     */
    protected open fun getScanConfiguration(): ScanConfiguration {
        return getReaderConnectionController().getScanConfiguration()
    }

    protected open fun getReaderConnectionController(): ReaderConnectionController {
        return MobileKeysApi.getInstance().getReaderConnectionController()
    }

    protected open fun getMobileKeysApi(): MobileKeys {
        return MobileKeysApi.getInstance().getMobileKeys()
    }

    /**
     * Reading crashTracker here triggers its lazy creation; the decoded text is reported through
     * CrashTracker.Defaults.onCreate before the info log.
     */
    override fun onCreate() {
        super.onCreate()
        val tracker = crashTracker
        val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
        val maxVolume = AudioTrack.getMaxVolume()
        val trackerMessage = arrayOfNulls<Any>(1)
        decodeIndexed(
            packedPositionForGroup.compareTo(0L) + 1018571827,
            ((android.os.Process.getThreadPriority(0) + 20) shr 6) - 17,
            (maxVolume.compareTo(0.0f) + 9).toByte(),
            (-1 - TextUtils.lastIndexOf("", '0', 0)).toShort(),
            (ViewConfiguration.getDoubleTapTimeout() shr 16) + 451316184,
            trackerMessage
        )
        CrashTracker.Defaults.onCreate(tracker, (trackerMessage[0] as String).intern())
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val logMessage = arrayOfNulls<Any>(1)
        decodePairs("", elapsedRealtime.compareTo(0L) + 14, logMessage)
        logger.info((logMessage[0] as String).intern())
    }

    /**
     * The intent first decides foreground state: a Notification extra is stored and starts
     * foreground; otherwise the EXPLICIT_INTENT_KEY extra stops foreground; otherwise a stored
     * notification is reused; otherwise, or for a null intent, foreground is stopped. The
     * readiness checks and scan start follow in all cases.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val startMessage = arrayOfNulls<Any>(1)
        decodePairs("", 37 - (ViewConfiguration.getKeyRepeatTimeout() shr 16), startMessage)
        logger.info((startMessage[0] as String).intern(), intent)
        val tracker = crashTracker
        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        val trackerMessage = arrayOfNulls<Any>(1)
        decodeIndexed(
            TextUtils.indexOf("", '0') + 1018571828,
            -19 - KeyEvent.getModifierMetaStateMask().toByte(),
            (-44 - complexToFraction.compareTo(0.0f)).toByte(),
            (-1 - TextUtils.lastIndexOf("", '0', 0, 0)).toShort(),
            TextUtils.indexOf("", "") + 451316191,
            trackerMessage
        )
        tracker.onStartCommand((trackerMessage[0] as String).intern(), intent)
        if (intent != null) {
            // getParcelableExtra returns null when the extra is absent, which sends control to the
            // other branches.
            val parcelableExtra: Notification? = intent.getParcelableExtra(FOREGROUND_NOTIFICATION)
            if (parcelableExtra != null) {
                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                val debugMessage = arrayOfNulls<Any>(1)
                decodePairs("", fraction.compareTo(0.0f) + 30, debugMessage)
                logger.debug((debugMessage[0] as String).intern())
                // The notification is stored before entering foreground so a later start command
                // without the extra can reuse it.
                this.notification = parcelableExtra
                val foregroundTracker = crashTracker
                val foregroundMessage = arrayOfNulls<Any>(1)
                decodePairs("", (ViewConfiguration.getWindowTouchSlop() shr 8) + 30, foregroundMessage)
                foregroundTracker.onStartCommand((foregroundMessage[0] as String).intern(), intent)
                startAsForeground(parcelableExtra)
            } else if (intent.hasExtra(EXPLICIT_INTENT_KEY)) {
                // The debug message is logged only when the service currently holds a
                // notification, but foreground is stopped either way.
                if (this.notification != null) {
                    val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    val debugMessage = arrayOfNulls<Any>(1)
                    decodeIndexed(
                        TextUtils.indexOf("", '0') + 1018571800,
                        Drawable.resolveOpacity(0, 0) + 7,
                        ((ViewConfiguration.getLongPressTimeout() shr 16) - 109).toByte(),
                        (Color.rgb(0, 0, 0) + 16777216).toShort(),
                        451316198 - elapsedRealtimeNanos.compareTo(0L),
                        debugMessage
                    )
                    logger.debug((debugMessage[0] as String).intern())
                }
                val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                val stopMessage = arrayOfNulls<Any>(1)
                decodeIndexed(
                    1018571799 - (ViewConfiguration.getLongPressTimeout() shr 16),
                    android.os.Process.getGidForName("") - 17,
                    (packedPositionForChild.compareTo(0L) - 100).toByte(),
                    (Color.rgb(0, 0, 0) + 16777216).toShort(),
                    Color.blue(0) + 451316228,
                    stopMessage
                )
                stopForegroundWithLog((stopMessage[0] as String).intern(), intent)
            } else if (this.notification != null) {
                val debugMessage = arrayOfNulls<Any>(1)
                decodePairs("", Color.red(0) + 29, debugMessage)
                logger.debug((debugMessage[0] as String).intern())
                val foregroundTracker = crashTracker
                val complexToFloat = TypedValue.complexToFloat(0)
                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                val foregroundMessage = arrayOfNulls<Any>(1)
                decodeIndexed(
                    1018571799 - complexToFloat.compareTo(0.0f),
                    (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 5,
                    (92 - View.combineMeasuredStates(0, 0)).toByte(),
                    (ViewConfiguration.getTapTimeout() shr 16).toShort(),
                    451316235 - elapsedRealtimeNanos.compareTo(0L),
                    foregroundMessage
                )
                foregroundTracker.onStartCommand((foregroundMessage[0] as String).intern(), intent)
                // The branch condition makes notification non-null here.
                startAsForeground(this.notification!!)
            } else {
                val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                val stopMessage = arrayOfNulls<Any>(1)
                decodePairs("", packedPositionForGroup.compareTo(0L) + 31, stopMessage)
                stopForegroundWithLog((stopMessage[0] as String).intern(), intent)
            }
        } else {
            // A null intent also ends foreground mode.
            val stopMessage = arrayOfNulls<Any>(1)
            decodeIndexed(
                TextUtils.getTrimmedLength("") + 1018571799,
                2 - (KeyEvent.getMaxKeyCode() shr 16),
                (ExpandableListView.getPackedPositionType(0L) + 105).toByte(),
                (android.os.Process.getGidForName("") + 1).toShort(),
                TextUtils.getOffsetBefore("", 0) + 451316263,
                stopMessage
            )
            stopForegroundWithLog((stopMessage[0] as String).intern(), intent)
        }
        // The checks run in this order and the first failure logs a warning, reports to the
        // tracker and calls stopSelf; scanning only starts when the API is initialized,
        // BleSupportHelper.hasBlePermission approves the configured Bluetooth mode and the device
        // supports BLE.
        if (!MobileKeysApi.getInstance().isInitialized()) {
            val warnMessage = arrayOfNulls<Any>(1)
            decodePairs("", 91 - TextUtils.indexOf("", '0', 0), warnMessage)
            logger.warn((warnMessage[0] as String).intern())
            val stopTracker = crashTracker
            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
            val length = PointF.length(0.0f, 0.0f)
            val stopMessage = arrayOfNulls<Any>(1)
            decodeIndexed(
                currentThreadTimeMillis.compareTo(-1L) + 1018571793,
                -13 - TextUtils.lastIndexOf("", '0', 0),
                ((ViewConfiguration.getKeyRepeatTimeout() shr 16) - 26).toByte(),
                Color.alpha(0).toShort(),
                length.compareTo(0.0f) + 451316289,
                stopMessage
            )
            stopTracker.onStartCommand((stopMessage[0] as String).intern(), intent)
            stopSelf()
        } else if (!BleSupportHelper.hasBlePermission(this, getScanConfiguration().bluetoothMode())) {
            val warnMessage = arrayOfNulls<Any>(1)
            decodePairs("", 52 - Color.red(0), warnMessage)
            logger.warn((warnMessage[0] as String).intern())
            val stopTracker = crashTracker
            val stopMessage = arrayOfNulls<Any>(1)
            decodePairs("", (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 17, stopMessage)
            stopTracker.onStartCommand((stopMessage[0] as String).intern(), intent)
            stopSelf()
        } else if (!BleSupportHelper.supportsBle(this)) {
            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
            val complexToFloat = TypedValue.complexToFloat(0)
            val warnMessage = arrayOfNulls<Any>(1)
            decodeIndexed(
                1018571794 - fraction.compareTo(0.0f),
                21 - (ViewConfiguration.getTapTimeout() shr 16),
                (-72 - View.MeasureSpec.makeMeasureSpec(0, 0)).toByte(),
                (android.os.Process.myPid() shr 22).toShort(),
                complexToFloat.compareTo(0.0f) + 451316301,
                warnMessage
            )
            logger.warn((warnMessage[0] as String).intern())
            val stopTracker = crashTracker
            val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            val stopMessage = arrayOfNulls<Any>(1)
            decodePairs("", elapsedRealtimeNanos.compareTo(0L) + 13, stopMessage)
            stopTracker.onStartCommand((stopMessage[0] as String).intern(), intent)
            stopSelf()
        } else if (running.compareAndSet(false, true)) {
            val startTracker = crashTracker
            val scanMessage = arrayOfNulls<Any>(1)
            decodePairs("", TextUtils.indexOf("", "") + 10, scanMessage)
            startTracker.onStartCommand((scanMessage[0] as String).intern(), intent)
            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
            val threadName = arrayOfNulls<Any>(1)
            decodeIndexed(
                1018571782 - View.MeasureSpec.getMode(0),
                TextUtils.indexOf("", "", 0, 0) - 16,
                (-80 - (ViewConfiguration.getEdgeSlop() shr 16)).toByte(),
                (zoomControlsTimeout.compareTo(0L) - 1).toShort(),
                KeyEvent.getDeadChar(0, 0) + 451316346,
                threadName
            )
            // The work thread is stored before the manager is built so onDestroy's stop callback
            // can find and quit it.
            val looperExecutor = LooperExecutor.create((threadName[0] as String).intern())
            this.workThread = looperExecutor
            val manager = createBluetoothManager(getScanConfiguration(), looperExecutor)
            // The manager is started first, then put into the Bluetooth mode from its own scan
            // configuration.
            manager.start()
            manager.setBluetoothMode(manager.scanConfiguration.bluetoothMode(), true)
            this.bluetoothManager = manager
        }
        val endTracker = crashTracker
        val endMessage = arrayOfNulls<Any>(1)
        decodePairs("", 12 - ExpandableListView.getPackedPositionGroup(0L), endMessage)
        endTracker.onStartCommand((endMessage[0] as String).intern(), intent)
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if
        // its process is killed, so the foreground and scan decisions above are replayed.
        return Service.START_REDELIVER_INTENT
    }

    /**
     * Stopping is asynchronous: the thread quit and the reset of running happen in the stop
     * callback, so a new start cannot build a second manager until that callback has run. With no
     * manager, running is left unchanged.
     */
    override fun onDestroy() {
        super.onDestroy()
        val destroyMessage = arrayOfNulls<Any>(1)
        decodePairs("", View.resolveSize(0, 0) + 28, destroyMessage)
        logger.info((destroyMessage[0] as String).intern())
        val bluetoothManager = this.bluetoothManager
        if (bluetoothManager != null) {
            bluetoothManager.stop {
                val workThread = this.workThread
                if (workThread != null) {
                    // quit is posted onto the work thread instead of called directly, so it runs
                    // as a task on that thread.
                    workThread.post { workThread.quit() }
                }
                running.set(false)
            }
        }
    }

    /**
     * Binding is not supported: the call logs an error and returns null.
     */
    override fun onBind(intent: Intent): IBinder? {
        val uptimeMillis = SystemClock.uptimeMillis()
        val complexToFloat = TypedValue.complexToFloat(0)
        val errorMessage = arrayOfNulls<Any>(1)
        decodeIndexed(
            View.resolveSizeAndState(0, 0, 0) + 1018571782,
            (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 12,
            (-30 - AndroidCharacter.getMirror('0').code).toByte(),
            (1 - uptimeMillis.compareTo(0L)).toShort(),
            451316354 - complexToFloat.compareTo(0.0f),
            errorMessage
        )
        logger.error((errorMessage[0] as String).intern())
        return null
    }

    /**
     * Open so a subclass can supply its own BleManager; the default uses the application context
     * rather than the service.
     */
    internal open fun createBluetoothManager(scanConfiguration: ScanConfiguration, workThread: LooperExecutor): BleManager {
        return BleManager(getApplicationContext(), scanConfiguration, workThread, getMobileKeysApi())
    }

    /**
     * Leaves foreground and removes the notification, then forgets the stored notification so
     * later intents without the Notification extra no longer bring the service back to foreground.
     */
    private fun stopForegroundWithLog(msg: String, intent: Intent?) {
        logger.debug(msg)
        crashTracker.onStartCommand(msg, intent)
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        this.notification = null
    }

    private fun startAsForeground(notification: Notification) {
        // From Android 14 the foreground service type is passed explicitly, here connected device;
        // earlier versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            return
        }
        startForeground(FOREGROUND_NOTIFICATION_ID, notification)
    }

    public override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
    }
}
