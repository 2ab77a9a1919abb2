/*
 * Base for a controller whose subclasses supply canStart and canStop. start logs and, if the
 * adapter is on, posts the start task to the scheduler. stop logs and removes both tasks, and
 * restart removes both and then schedules the start task again. Properties give subclasses the
 * scheduler, callbacks, settings, context and a BluetoothManager. The companion object holds state
 * shared by every instance: two step counters that nearly every member advances, the logger, and
 * the tables from which log messages and a system service name are decoded at run time.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.server

import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.gatt.common.settings.BleSettings
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache as DynamicLoader
import com.assaabloy.mobilekeys.api.internal.events.Scheduler
import com.selvarel.stream.SboxTables
import java.lang.reflect.Method

/**
 * Base for a controller that runs start and stop tasks on a scheduler while Bluetooth LE is enabled.
 */
abstract class GattServerController(
    private val taskScheduler: Scheduler,
    private val appContext: Context,
    private val sessionCallbacks: SessionCallback,
    private val settings: BleSettings
) {

    /**
     * Fetched anew on each read by decoding a system service name and passing it to
     * getSystemService. The cast fails if that service is missing.
     */
    protected val bluetoothManager: BluetoothManager
        get() {
            val step = stepCounter + 21
            stepMarker = step % 128
            val service: Any?
            if (step % 2 == 0) {
                val data = intArrayOf()
                // The two branches differ only in how the decode length is worked out, here from a
                // platform call's result.
                val length = 84 ushr KeyEvent.normalizeMetaState(0)
                val out = arrayOfNulls<Any>(1)
                decode(data, length, out)
                service = out[0]
            } else {
                val data = intArrayOf()
                val length = 9 - KeyEvent.normalizeMetaState(0)
                val out = arrayOfNulls<Any>(1)
                decode(data, length, out)
                service = out[0]
            }
            // intern returns the canonical String instance for the decoded name.
            return appContext.getSystemService((service as String).intern()) as BluetoothManager
        }

    /**
     * Returns the scheduler passed to the constructor while also advancing the shared step
     * counters.
     */
    protected val scheduler: Scheduler
        get() {
            var marker = stepMarker
            val step = marker + 43
            stepCounter = step % 128
            if (step % 2 != 0) {
                throw NullPointerException()
            }
            val value = taskScheduler
            marker += 77
            stepCounter = marker % 128
            if (marker % 2 != 0) {
                throw NullPointerException()
            }
            return value
        }

    /**
     * Returns the constructor's SessionCallback and moves stepCounter on from stepMarker.
     */
    protected val callbacks: SessionCallback
        get() {
            val marker = stepMarker
            val step = marker + 73
            stepCounter = step % 128
            val value = sessionCallbacks
            val next = marker + 119
            stepCounter = next % 128
            return value
        }

    /**
     * Returns the constructor's settings after advancing stepMarker.
     */
    val bleSettings: BleSettings
        get() {
            val step = stepCounter + 7
            stepMarker = step % 128
            val parity = step % 2
            val value = settings
            if (parity == 0) {
                throw ArithmeticException("/ by zero")
            }
            return value
        }

    /**
     * Goes through the companion's dispatch with keys that sum to 1, which route to readContext
     * and return appContext.
     */
    val context: Context
        get() = dispatch(arrayOf<Any?>(this), -309662126, 309662127, System.identityHashCode(this)) as Context

    /**
     * Each task wraps one abstract check, and the Boolean it returns is dropped by the Runnable.
     */
    private val startTask = Runnable { canStart() }
    private val stopTask = Runnable { canStop() }

    /**
     * If Bluetooth is off at this moment nothing is posted, so start or restart must be called
     * again once it turns on.
     */
    fun start() {
        val step = stepCounter + 51
        stepMarker = step % 128
        val data = intArrayOf()
        val maxVolume = AudioTrack.getMaxVolume()
        val length = 7 - (if (maxVolume > 0.0F) 1 else if (maxVolume == 0.0F) 0 else -1)
        val out = arrayOfNulls<Any>(1)
        decode(data, length, out)
        // The message is decoded on every call before it is logged.
        logger.debug((out[0] as String).intern())
        scheduleStart()
        val next = stepCounter + 59
        stepMarker = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
    }

    /**
     * Logs a decoded message, then takes both tasks off the scheduler.
     */
    fun stop() {
        val step = stepCounter + 31
        stepMarker = step % 128
        val message: Any?
        if (step % 2 == 0) {
            val data = intArrayOf()
            val length = 70 shl MotionEvent.axisFromString("")
            val out = arrayOfNulls<Any>(1)
            decode(data, length, out)
            message = out[0]
        } else {
            val data = intArrayOf()
            val length = 6 - MotionEvent.axisFromString("")
            val out = arrayOfNulls<Any>(1)
            decode(data, length, out)
            message = out[0]
        }
        logger.debug((message as String).intern())
        unscheduleTasks()
        val next = stepCounter + 67
        stepMarker = next % 128
        if (next % 2 == 0) {
            throw ArithmeticException("/ by zero")
        }
    }

    /**
     * Keys summing to 0 take dispatch's restart branch, which logs, unschedules both tasks and
     * schedules the start task again.
     */
    fun restart() {
        dispatch(arrayOf<Any?>(this), -148615134, 148615134, System.identityHashCode(this))
    }

    /**
     * Run by the start task. Its result is ignored.
     */
    protected abstract fun canStart(): Boolean

    /**
     * Run by the stop task. Its result is ignored.
     */
    protected abstract fun canStop(): Boolean

    private fun scheduleStart() {
        val step = stepCounter + 31
        stepMarker = step % 128
        if (step % 2 == 0) {
            BleSupportHelper.isBleEnabled(appContext)
            throw NullPointerException()
        }
        // The adapter is checked when scheduling, not when the task runs, so Bluetooth turning off
        // after this point does not stop a posted start task.
        if (!BleSupportHelper.isBleEnabled(appContext)) return
        // A delay of 0 still hands the work to the scheduler, so canStart runs later and not
        // inside start.
        taskScheduler.postDelayed(startTask, 0)
        val next = stepCounter + 25
        stepMarker = next % 128
    }

    abstract fun onTimeout()

    private fun unscheduleTasks() {
        val step = stepCounter + 91
        stepMarker = step % 128
        if (step % 2 == 0) {
            // The stop task is removed with cancel and the start task with removeCallback, two
            // different Scheduler calls.
            taskScheduler.cancel(stopTask)
            taskScheduler.removeCallback(startTask)
            throw NullPointerException()
        }
        taskScheduler.cancel(stopTask)
        taskScheduler.removeCallback(startTask)
    }

    /**
     * Everything here is shared by every controller instance in the process.
     */
    companion object {
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        private var keySchedule: IntArray? = null
        private var decodeStep = 0
        private var decodeMarker = 0
        /**
         * Nearly every member adds a constant to one counter and stores the result modulo 128 in
         * the other. The parity of that sum picks between otherwise matching branches.
         */
        private var stepCounter = 0
        private var stepMarker = 0
        private val logger: Log4KeysLogger

        /**
         * Runs once, on first use of the class. The tables are filled before the logger lookup,
         * and an exception here makes class initialization fail.
         */
        init {
            initNameBytes()
            decodeStep = 0
            decodeMarker = 1
            stepCounter = 0
            stepMarker = 1
            initKeySchedule()
            val loggerInstance: Log4KeysLogger
            try {
                val args = arrayOf<Any?>(GattServerController::class.java)
                // The Method is cached under a fixed key, so the class load and lookup run only
                // the first time.
                var method = DynamicLoader.methodCache.get(-697036319)
                if (method == null) {
                    method = (DynamicLoader.loadClass(TextUtils.indexOf("", "", 0, 0) + 752,
                        KeyEvent.keyCodeFromString("").toChar(), 91 - AndroidCharacter.getMirror('0').code) as Class<*>)
                        .getMethod("", Class::class.java)
                    DynamicLoader.methodCache.put(-697036319, method)
                }
                // The logger comes from a static method, found by reflection, that takes this
                // class.
                loggerInstance = (method as Method).invoke(null, *args) as Log4KeysLogger
            } catch (error: Throwable) {
                // Reflection wraps the target's exception in InvocationTargetException; rethrowing
                // the cause surfaces the original.
                throw error.cause ?: error
            }
            logger = loggerInstance
            val step = stepCounter + 3
            stepMarker = step % 128
            if (step % 2 == 0) {
                throw NullPointerException()
            }
        }

        /**
         * Runs the member body selected by the key arguments: either the restart sequence
         * (returns null) or the context lookup.
         */
        @JvmStatic
        fun dispatch(args: Array<Any?>, x: Int, y: Int, z: Int): Any? {
            // maskY is y and not x, and maskZ is neither x nor z. With these the test reduces to x
            // + y != 1, and z drops out. restart passes -148615134 and 148615134, which sum to 0
            // and run the restart branch. The context getter passes -309662126 and 309662127,
            // which sum to 1 and go to readContext.
            val maskY = (y.inv() or x).inv()
            val maskZ = (x or z).inv()
            val result: Any?
            if (x * 659 + y * -657 + ((x.inv() or y).inv() or maskY or maskZ) * -658 + maskY * 658 + (maskZ or maskY) * 658 != 1) {
                val controller = args[0] as GattServerController
                val step = stepMarker + 79
                stepCounter = step % 128
                val log: Log4KeysLogger
                val message: Any?
                if (step % 2 != 0) {
                    log = logger
                    val data = intArrayOf()
                    val length = 104 / ImageFormat.getBitsPerPixel(1)
                    val out = arrayOfNulls<Any>(1)
                    decode(data, length, out)
                    message = out[0]
                } else {
                    log = logger
                    val data = intArrayOf()
                    val length = 7 - ImageFormat.getBitsPerPixel(0)
                    val out = arrayOfNulls<Any>(1)
                    decode(data, length, out)
                    message = out[0]
                }
                log.debug((message as String).intern())
                // Tasks are removed before scheduling, so a start task already queued is not left
                // beside the new one.
                controller.unscheduleTasks()
                controller.scheduleStart()
                val next = stepMarker + 69
                stepCounter = next % 128
                result = null
            } else {
                result = readContext(args)
            }
            return result
        }

        /**
         * Returns the controller's appContext, taking the controller from args[0], and advances
         * both step counters.
         */
        private fun readContext(args: Array<Any?>): Any? {
            val controller = args[0] as GattServerController
            val step = stepCounter + 107
            stepMarker = step % 128
            val marker = stepMarker
            val value = controller.appContext
            val next = marker + 3
            stepCounter = next % 128
            if (next % 2 != 0) {
                throw ArithmeticException("/ by zero")
            }
            return value
        }

        /**
         * Decodes packed 32-bit words into [length] characters and stores the string in out[0].
         */
        private fun decode(data: IntArray, length: Int, out: Array<Any?>) {
            val state = SboxTables()
            val block = CharArray(4)
            val chars = CharArray(data.size * 2)
            // When keySchedule is set, each entry is passed through a reflected static int-to-int
            // method. The mapped copy fixes keyCount, and the same mapping is repeated below to
            // fill roundKeys.
            var keys = keySchedule
            if (keys != null) {
                val size = keys.size
                val mapped = IntArray(size)
                val step = decodeStep + 75
                decodeMarker = step % 128
                for (index in 0 until size) {
                    val value = keys[index]
                    val mappedValue: Int
                    try {
                        val args = arrayOf<Any?>(value)
                        var method = DynamicLoader.methodCache.get(463610232)
                        if (method == null) {
                            val classId = 922 - View.combineMeasuredStates(0, 0)
                            val scrollFriction = ViewConfiguration.getScrollFriction()
                            method = (DynamicLoader.loadClass(classId,
                                (1 - (if (scrollFriction > 0.0F) 1 else if (scrollFriction == 0.0F) 0 else -1)).toChar(),
                                (ViewConfiguration.getTapTimeout() shr 16) + 17) as Class<*>)
                                .getMethod("", Int::class.javaPrimitiveType)
                            DynamicLoader.methodCache.put(463610232, method)
                        }
                        mappedValue = (method as Method).invoke(null, *args) as Int
                    } catch (error: Throwable) {
                        throw error.cause ?: error
                    }
                    mapped[index] = mappedValue
                }
                keys = mapped
            }
            // keys!! requires initKeySchedule to have run before any decode.
            val keyCount = keys!!.size
            val roundKeys = IntArray(keyCount)
            var source = keySchedule
            if (source != null) {
                val size = source.size
                val mapped = IntArray(size)
                for (index in 0 until size) {
                    val value = source[index]
                    val mappedValue: Int
                    try {
                        val args = arrayOf<Any?>(value)
                        var method = DynamicLoader.methodCache.get(463610232)
                        if (method == null) {
                            val classId = TextUtils.indexOf("", '0', 0, 0) + 923
                            val pointLength = PointF.length(0.0F, 0.0F)
                            method = (DynamicLoader.loadClass(classId,
                                (if (pointLength > 0.0F) 1 else if (pointLength == 0.0F) 0 else -1).toChar(),
                                16 - ImageFormat.getBitsPerPixel(0)) as Class<*>)
                                .getMethod("", Int::class.javaPrimitiveType)
                            DynamicLoader.methodCache.put(463610232, method)
                        }
                        mappedValue = (method as Method).invoke(null, *args) as Int
                    } catch (error: Throwable) {
                        throw error.cause ?: error
                    }
                    mapped[index] = mappedValue
                }
                source = mapped
            }
            // roundKeys holds a mapped copy of the schedule, so keySchedule itself is never
            // changed by decoding.
            System.arraycopy(source, 0, roundKeys, 0, keyCount)
            state.index = 0
            // Input is consumed two ints per block. Each int splits into a high and a low 16-bit
            // char, so one block yields four output chars.
            while (state.index < data.size) {
                val step = decodeStep + 117
                decodeMarker = step % 128
                block[0] = (data[state.index] shr 16).toChar()
                block[1] = data[state.index].toChar()
                block[2] = (data[state.index + 1] shr 16).toChar()
                block[3] = data[state.index + 1].toChar()
                // The four chars are rebuilt into the left and right 32-bit halves.
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                // The key order is reversed before the rounds and back after them, so every block
                // starts from the stored order.
                SboxTables.reverse(roundKeys)
                // In each of 16 rounds the left half is xored with that round's key and passed
                // through SboxTables.roundFunction. A reflected method then combines that result
                // with the state to give the new right half, while the old right becomes the left.
                for (round in 0 until 16) {
                    state.left = state.left xor roundKeys[round]
                    val substituted = SboxTables.roundFunction(state.left)
                    val next: Int
                    try {
                        val args = arrayOfNulls<Any>(4)
                        args[3] = state
                        args[2] = state
                        args[1] = substituted
                        args[0] = state
                        var method = DynamicLoader.methodCache.get(-1767166647)
                        if (method == null) {
                            method = (DynamicLoader.loadClass(AndroidCharacter.getMirror('0').code + 133,
                                (18064 - (android.os.Process.myPid() shr 22)).toChar(),
                                TextUtils.lastIndexOf("", '0', 0, 0) + 54) as Class<*>)
                                .getMethod("", Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                            DynamicLoader.methodCache.put(-1767166647, method)
                        }
                        next = (method as Method).invoke(null, *args) as Int
                    } catch (error: Throwable) {
                        throw error.cause ?: error
                    }
                    state.left = state.right
                    state.right = next
                }
                // After the rounds the halves are swapped back and xored with keys 16 and 17, so
                // the schedule needs at least 18 entries.
                val swap = state.left
                state.left = state.right
                state.right = swap
                state.right = state.right xor roundKeys[16]
                state.left = state.left xor roundKeys[17]
                block[0] = (state.left ushr 16).toChar()
                block[1] = state.left.toChar()
                block[2] = (state.right ushr 16).toChar()
                block[3] = state.right.toChar()
                SboxTables.reverse(roundKeys)
                // Output starts at index*2 because each input int yields two chars, so this block
                // fills positions index*2 through index*2+3.
                chars[state.index * 2] = block[0]
                chars[state.index * 2 + 1] = block[1]
                chars[state.index * 2 + 2] = block[2]
                chars[state.index * 2 + 3] = block[3]
                // state.index changes nowhere else in this loop, so moving on to the next block
                // depends on this reflected call.
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    var method = DynamicLoader.methodCache.get(-1262417949)
                    if (method == null) {
                        val complexToFloat = TypedValue.complexToFloat(0)
                        val loaded = DynamicLoader.loadClass(1761
                            - (if (complexToFloat > 0.0F) 1 else if (complexToFloat == 0.0F) 0 else -1),
                            (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                            19 - Drawable.resolveOpacity(0, 0)) as Class<*>
                        val seed: Byte = 0
                        val offset: Byte = seed
                        val name = arrayOfNulls<Any>(1)
                        // The method name is built by decodeName with seed and both offsets at 0.
                        decodeName(seed, offset.toInt(), offset.toInt(), name)
                        method = loaded.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        DynamicLoader.methodCache.put(-1262417949, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (error: Throwable) {
                    throw error.cause ?: error
                }
            }
            // Only the first length chars become the string, so the result can be shorter than the
            // decoded buffer.
            out[0] = String(chars, 0, length)
        }

        /**
         * Builds a name from running byte offsets in [nameBytes] and stores it in out[0].
         */
        private fun decodeName(seed: Byte, offset: Int, position: Int, out: Array<Any?>) {
            val last = seed * 2
            val bytes = nameBytes
            // index starts at 4 - position*3 and value at 117 - offset*2. Each later byte is the
            // previous one plus nameBytes[index], giving seed*2+1 bytes in all.
            var index = 4 - position * 3
            var value = 117 - offset * 2
            val result = ByteArray(last + 1)
            var cursor = -1
            // With nameBytes unset, only a one-byte name can be built; any longer name reaches
            // bytes!! and throws.
            if (bytes == null) {
                value += last
                index++
            }
            while (true) {
                cursor++
                result[cursor] = value.toByte()
                if (cursor == last) {
                    // ISO-8859-1 maps each byte 0 to 255 to the char of the same value.
                    out[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                value += bytes!![index]
                index++
            }
        }

        /**
         * Called from init, before the logger lookup; decode needs keySchedule set.
         */
        @JvmStatic
        internal fun initKeySchedule() {
            keySchedule = intArrayOf()
        }

        /**
         * Called first in init, so nameBytes is set before anything is decoded.
         */
        @JvmStatic
        internal fun initNameBytes() {
            nameBytes = byteArrayOf()
            nameSeed = 140
        }
    }
}
