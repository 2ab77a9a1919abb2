/*
 * Runs Bluetooth LE scans for the configured lock service UUIDs and turns each ScanResult into a
 * ScanEvent. The BaseScanner lifecycle drives it. onEnable sets the running flag and reset clears
 * it, and both then call refreshScan. That flag then decides which scan mode startScan asks for.
 * onStop and release both end in stopScan. Platform callbacks land in ScanCallbackImpl, which
 * posts each result to the Scheduler, where reportDevice adds an RSSI calibration from the
 * companion's level table before notifying. The companion also holds the logger and private
 * string-decoding helpers whose individual steps are fetched by reflection and cached in
 * ReflectionCache under fixed integer ids.
 */
package com.assaabloy.mobilekeys.api.ble.scan

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.ParcelUuid
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.scan.cache.BaseScanner
import com.assaabloy.mobilekeys.api.ble.impl.hardware.scanner.InternalScannerState
import com.assaabloy.mobilekeys.api.ble.scan.cache.ScanConfig
import com.assaabloy.mobilekeys.api.ble.scan.cache.ScanEvent
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.Scheduler
import com.selvarel.stream.CharIndex
import com.selvarel.stream.PairCipherState
import com.selvarel.stream.RotationState
import java.lang.reflect.Method
import java.util.Collections
import java.util.TreeMap

/**
 * Open class: startScan, stopScan, release and buildSettings stay overridable, while canStartScan,
 * reset, onEnable, onStop, onPause and onResume are final.
 */
open class LeScanner(context: Context, executor: Scheduler, internalScannerState: InternalScannerState, scanConfig: ScanConfig) :
    BaseScanner(context, executor, internalScannerState, scanConfig) {
    /**
     * Set by onEnable and cleared by reset; startScan reads it as useScanFilters, which turns
     * power-optimised scanning into balanced rather than low-power mode.
     */
    private var running = false
    /**
     * The callback handed to the platform on the last start; stopScan must pass this same instance
     * back, and it is cleared only after a stop actually reached the scanner.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * ScanSettings mode of the last successful start, 0 before any; startScan compares against it
     * to avoid restarting a scan already running in the same mode.
     */
    private var activeScanMode = 0

    /**
     * Inner class so its methods can reach the outer scanner's executor and notifyScanEvent.
     */
    private inner class ScanCallbackImpl :
        ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Posting moves reportDevice, and so event creation and notification, onto the
            // Scheduler instead of the thread that delivered the platform callback.
            executor.post { reportDevice(result) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // The batch size goes to the logger as an argument next to the decoded message; intern
            // makes repeated calls share one String instance.
            log.debug(
                decryptPairs(
                    (AndroidCharacter.getMirror('0').code + 64).toByte(), "",
                    34 - View.MeasureSpec.makeMeasureSpec(0, 0)
                ).intern(), results.size
            )
            // Ascending by RSSI, so with results at -80 and -60 the weaker -80 device is posted
            // first.
            Collections.sort(results, rssiComparator)
            for (result in results) {
                executor.post { reportDevice(result) }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            log.error(
                decryptPairs(
                    (122 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)).toByte(), "",
                    51 - View.MeasureSpec.makeMeasureSpec(0, 0)
                ).intern(), errorCode
            )
            // No retry count is kept here; every scan failure is logged with its error code and
            // handed straight to refreshScan in the base class.
            refreshScan()
        }

        /**
         * Builds one ScanEvent per result from address, calibrated RSSI, raw advertising bytes and
         * timestamp; a SecurityException from the device accessors is logged and that result is
         * dropped.
         */
        private fun reportDevice(result: ScanResult) {
            try {
                val device = result.device
                val deviceAddress = device.address
                val rssi = result.rssi
                // Offset from the level table, added to the raw value below: a raw -50 dBm gets 7
                // and is reported as -43.
                val calibration = lookupRssiLevel(rssi)
                // The whole raw advertising record is passed on, not parsed fields.
                val advData = result.scanRecord!!.bytes
                val event = ScanEvent.create(
                    deviceAddress,
                    rssi + calibration,
                    advData,
                    result.timestampNanos / 1000000L
                )
                notifyScanEvent(event)
                event.dispatch()
            } catch (e: SecurityException) {
                // Only the exception message is logged; the event for this result is never created
                // or dispatched.
                log.warn(
                    decryptPairs(
                        (java.lang.Long.signum(SystemClock.elapsedRealtimeNanos()) + 45).toByte(), "",
                        (ViewConfiguration.getFadingEdgeLength() shr 16) + 42
                    ).intern(), e.message
                )
            }
        }
    }

    /**
     * Fetched on every call rather than stored, so availability changes are seen; the adapter
     * returns null, for example, while Bluetooth is off.
     */
    private fun getLeScanner(): BluetoothLeScanner? {
        return bluetoothAdapter.bluetoothLeScanner
    }

    val isRunning: Boolean
        get() {
            return running
        }

    /**
     * False when the base class reports the scan mode unavailable or a scan is already running;
     * true otherwise.
     */
    final override fun canStartScan(): Boolean {
        if (!isScanModeAvailable()) {
            return false
        }
        if (isScanning()) {
            return false
        }
        return true
    }

    /**
     * Returns true only after the platform scan was started; every early exit and every caught
     * exception returns false.
     */
    override fun startScan(): Boolean {
        try {
            // Whether onEnable or reset ran last; it only changes the mode chosen under
            // OPTIMIZE_POWER_CONSUMPTION.
            val useScanFilters = running
            val scanMode: Int = resolveScanMode(useScanFilters)
            // A running scan in the same mode is left alone; a running scan in a different mode
            // falls through and is started again with a new callback.
            if (isScanning() && scanMode == activeScanMode) {
                log.warn(
                    decryptMessage(
                        "", "", (ViewConfiguration.getKeyRepeatDelay() shr 16) + 1126663626,
                        (KeyEvent.getModifierMetaStateMask().toByte() + 1).toChar(), ""
                    ).intern(), activeScanMode
                )
                return false
            }
            val scanner = getLeScanner()
            // No LE scanner from the adapter means no scan and a false result, with nothing
            // logged.
            if (scanner == null) {
                return false
            }
            // Map values supply the service UUIDs to filter on; the keys are used only in the
            // debug log.
            val serviceCodeUuids = scanConfig.lockServiceCodeUuids()
            log.debug(
                decryptMessage(
                    "", "",
                    java.lang.Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 1987722334,
                    (57349 - Color.red(0)).toChar(), ""
                ).intern(), serviceCodeUuids.keys, scanMode
            )
            // A builder from scanConfig replaces the default and triggers a warning; whatever else
            // it was set up with carries into every filter built below.
            var filterBuilder = scanConfig.scanFilterBuilder()
            if (filterBuilder == null) {
                filterBuilder = ScanFilter.Builder()
            } else {
                log.warn(
                    decryptMessage(
                        "", "", Drawable.resolveOpacity(0, 0) - 1461196296,
                        ExpandableListView.getPackedPositionType(0L).toChar(), ""
                    ).intern()
                )
            }
            val filters: MutableList<ScanFilter> = ArrayList()
            // One builder is reused, and each setServiceUuid replaces the previous UUID before
            // build, so each filter holds exactly one service UUID; three service codes give three
            // filters.
            for (serviceCode in serviceCodeUuids.values) {
                val scanFilter = filterBuilder
                    .setServiceUuid(ParcelUuid(serviceCode.serviceUuid))
                    .build()
                filters.add(scanFilter)
            }
            // Settings from scanConfig replace buildSettings entirely, so the resolved scanMode is
            // then only recorded in activeScanMode, not applied.
            var scanSettings = scanConfig.scanSettings()
            if (scanSettings == null) {
                scanSettings = buildSettings(scanMode).build()
            } else {
                log.warn(
                    decryptMessage(
                        "", "", ViewConfiguration.getScrollBarSize() shr 8,
                        (-1 - java.lang.Long.signum(ExpandableListView.getPackedPositionForChild(0, 0))).toChar(), ""
                    ).intern()
                )
            }
            // A fresh callback per start; stopScan needs this exact instance to stop the scan.
            scanCallback = ScanCallbackImpl()
            scanner.startScan(filters, scanSettings, scanCallback)
            // Recorded only after the platform call returned, so a throw keeps the previous mode.
            activeScanMode = scanMode
            return true
        } catch (e: SecurityException) {
            log.warn(
                decryptMessage(
                    "", "", 152557375 - (Process.myPid() shr 22),
                    ((Process.getThreadPriority(0) + 20) shr 6).toChar(), ""
                ).intern(), e.message
            )
            return false
        } catch (e: Exception) {
            log.warn(
                decryptMessage(
                    "", "", java.lang.Long.signum(SystemClock.uptimeMillis()) + 152557374,
                    (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar(), ""
                ).intern(), e.message
            )
            return false
        }
    }

    /**
     * Always returns true, even when nothing was stopped; a SecurityException from the platform
     * stop is not caught and reaches callers such as release and onStop.
     */
    @Throws(SecurityException::class)
    override fun stopScan(): Boolean {
        log.debug(
            decryptMessage(
                "", "", ViewConfiguration.getScrollDefaultDelay() shr 16,
                (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(), ""
            ).intern()
        )
        val scanCallback: ScanCallback? = this.scanCallback
        // A null callback means no scan was started since the last successful stop, so there is
        // nothing to do.
        if (scanCallback != null) {
            val scanner = getLeScanner()
            if (scanner != null) {
                scanner.stopScan(scanCallback)
                this.scanCallback = null
            } else {
                // Without a scanner the callback is kept, so a later stopScan can still stop that
                // scan once the scanner is back.
                val maxVolume = AudioTrack.getMaxVolume()
                log.warn(
                    decryptShifted(
                        false,
                        227 - (if (maxVolume > 0f) 1 else if (maxVolume == 0f) 0 else -1),
                        42 - View.resolveSize(0, 0),
                        (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 46,
                        ""
                    ).intern()
                )
            }
        }
        return true
    }

    /**
     * A report delay of 0 makes the platform deliver results one at a time through onScanResult
     * rather than batched through onBatchScanResults.
     */
    open fun buildSettings(scanMode: Int): ScanSettings.Builder {
        return ScanSettings.Builder()
            .setScanMode(scanMode)
            .setReportDelay(0)
    }

    /**
     * OPTIMIZE_POWER_CONSUMPTION gives SCAN_MODE_BALANCED when useScanFilters is true and
     * SCAN_MODE_LOW_POWER when false. OPTIMIZE_PERFORMANCE always gives SCAN_MODE_LOW_LATENCY. Any
     * other mode throws.
     */
    private fun resolveScanMode(useScanFilters: Boolean): Int {
        val scanMode = scanConfig.scanMode()
        when (scanMode) {
            ScanMode.OPTIMIZE_POWER_CONSUMPTION -> return if (useScanFilters) {
                ScanSettings.SCAN_MODE_BALANCED
            } else {
                ScanSettings.SCAN_MODE_LOW_POWER
            }

            ScanMode.OPTIMIZE_PERFORMANCE -> return ScanSettings.SCAN_MODE_LOW_LATENCY
            else -> throw UnsupportedOperationException(
                decryptMessage(
                    "", "", 1260008831 - java.lang.Long.signum(SystemClock.uptimeMillis()),
                    TextUtils.indexOf("", "", 0).toChar(), ""
                ).intern()
            )
        }
    }

    /**
     * Clears running before refreshScan, so a restart under OPTIMIZE_POWER_CONSUMPTION uses
     * low-power mode.
     */
    final override fun reset() {
        val scrollFriction = ViewConfiguration.getScrollFriction()
        log.debug(
            decryptMessage(
                "", "", TextUtils.lastIndexOf("", '0', 0) - 720260762,
                ((if (scrollFriction > 0f) 1 else if (scrollFriction == 0f) 0 else -1) - 1).toChar(), ""
            ).intern()
        )
        running = false
        refreshScan()
    }

    /**
     * Sets running before refreshScan, so a restart under OPTIMIZE_POWER_CONSUMPTION uses balanced
     * mode.
     */
    final override fun onEnable() {
        log.debug(
            decryptMessage(
                "", "", -720260763 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                (Process.getGidForName("") + 1).toChar(), ""
            ).intern()
        )
        running = true
        refreshScan()
    }

    /**
     * Release and onStop share the stopScan path, including its uncaught SecurityException.
     */
    override fun release() {
        stopScan()
    }

    final override fun onStop() {
        stopScan()
    }

    /**
     * Pausing and resuming leave the scan untouched; only onStop and release stop it.
     */
    final override fun onPause() {
    }

    final override fun onResume() {
    }

    companion object {
        /**
         * XORed with each of the key constants below inside decryptMessage before they take part,
         * so the stored numbers are not the values used.
         */
        private const val KEY_MASK = -0x5f93cee30f621ee7L

        private val keyChar: Char = '\u2f57'
        private val keyInt: Int = -258088679
        private val keyLong: Long = -6887075729790607079L
        private val shiftKey: Int = 1656209777

        /**
         * Step tables that methodName and pairMethodName read after writing their first byte.
         */
        private val methodNameBytes: ByteArray? = byteArrayOf()
        /**
         * Only its low three bits are used, as the start argument in decryptMessage.
         */
        private val methodNameSeed: Int = 234
        private val pairNameBytes: ByteArray? = byteArrayOf()
        /**
         * Each char is passed through a reflectively loaded mapper in decryptPairs before it
         * serves as the substitution grid.
         */
        private val pairTable: CharArray? = charArrayOf()
        /**
         * Mapped by the same reflective mapper as the grid; the resulting char code becomes the
         * grid width.
         */
        private val pairGridKey: Char = '\u556e'

        // The logger factory is resolved reflectively and cached by id.
        private val log: Log4KeysLogger = try {
            // The Method is looked up once and stored under this id; later reads reuse it without
            // loading the class again.
            var method: Any? = ReflectionCache.cache.get(-697036319)
            if (method == null) {
                val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                method = (ReflectionCache.loadClass(
                    View.MeasureSpec.makeMeasureSpec(0, 0) + 752,
                    (java.lang.Long.signum(globalActionKeyTimeout) - 1).toChar(),
                    (ViewConfiguration.getKeyRepeatDelay() shr 16) + 43
                ) as Class<*>).getMethod("", Class::class.java)
                ReflectionCache.cache.put(-697036319, method)
            }
            (method as Method).invoke(null, LeScanner.Companion::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflection wraps the callee's exception, so the cause is rethrown; failing here
            // makes companion initialisation, and with it the class, unusable.
            throw e.cause ?: e
        }

        /**
         * Keys step by 3 dBm from -70 to -43 with offsets 1 to 10. The Int.MIN_VALUE key gives 0
         * to any RSSI of -70 or below.
         */
        private val rssiLevels = TreeMap<Int, Int>().apply {
            put(-43, 10)
            put(-46, 9)
            put(-49, 8)
            put(-52, 7)
            put(-55, 6)
            put(-58, 5)
            put(-61, 4)
            put(-64, 3)
            put(-67, 2)
            put(-70, 1)
            put(Int.MIN_VALUE, 0)
        }

        /**
         * Orders results ascending by RSSI, weakest first.
         */
        private val rssiComparator = Comparator<ScanResult> { result1: ScanResult, result2: ScanResult ->
            result1.rssi - result2.rssi
        }

        // Maps a raw RSSI to the calibration offset of the closest lower level.
        fun lookupRssiLevel(rssi: Int): Int {
            // lowerEntry takes the greatest key strictly below rssi: -43 maps to the -46 entry
            // (9), -40 to -43 (10), -69 to -70 (1) and -70 to 0.
            return rssiLevels.lowerEntry(rssi).value
        }

        // Decodes an encoded message string.
        private fun decryptMessage(substitution: String, keyText: String, offset: Int, mask: Char, cipherText: String): String {
            // Key and substitution arrays are copied, so the per-call changes below never touch
            // the caller's strings.
            val cipherChars = cipherText.toCharArray()
            val keyChars = keyText.toCharArray()
            val substitutionChars = substitution.toCharArray()
            val state = CharIndex()
            val keyStream = CharArray(keyChars.size)
            val box = CharArray(substitutionChars.size)
            System.arraycopy(keyChars, 0, keyStream, 0, keyChars.size)
            System.arraycopy(substitutionChars, 0, box, 0, substitutionChars.size)
            // Needs keyText of at least four chars for the index % 4 lookups and substitution of
            // at least three; the mask and offset are folded into these copies before the loop.
            keyStream[0] = (keyStream[0].code xor mask.code).toChar()
            box[2] = (box[2].code + offset.toChar().code).toChar()
            val plain = CharArray(cipherChars.size)
            state.index = 0
            // One pass per cipher char. CharIndex is shared with every reflective call, and they
            // read and change it between steps.
            while (state.index < cipherChars.size) {
                val boxIndex = try {
                    var method: Any? = ReflectionCache.cache.get(386230242)
                    if (method == null) {
                        val cls = ReflectionCache.loadClass(
                            TextUtils.indexOf("", "", 0) + 2126,
                            (1 - java.lang.Long.signum(SystemClock.elapsedRealtimeNanos())).toChar(),
                            (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 19
                        ) as Class<*>
                        // The low three bits of methodNameSeed give start, and count is two less
                        // than start; methodName makes 1 - 2*count bytes, so count must be zero or
                        // less.
                        val start = (methodNameSeed and 7).toByte()
                        val count = (start - 2).toByte()
                        method = cls.getMethod(methodName(start.toShort(), count, count), Any::class.java)
                        ReflectionCache.cache.put(386230242, method)
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val keyIndex = try {
                    var method: Any? = ReflectionCache.cache.get(-1684721868)
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            973 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                            (KeyEvent.getModifierMetaStateMask().toByte() + 36903).toChar(),
                            15 - Process.getGidForName("")
                        ) as Class<*>).getMethod("", Any::class.java)
                        ReflectionCache.cache.put(-1684721868, method)
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The first four key chars repeat in a cycle: index 5 uses slot 1.
                val keyProduct = keyStream[state.index % 4].code * 32718
                val boxChar = box[boxIndex]
                // The result is discarded; state.value, read below, is never assigned in this
                // function, so one of these reflective calls on state has to set it.
                try {
                    var method: Any? = ReflectionCache.cache.get(-1527941699)
                    if (method == null) {
                        val cls = ReflectionCache.loadClass(
                            Gravity.getAbsoluteGravity(0, 0) + 1726,
                            (838 - TextUtils.getTrimmedLength("")).toChar(),
                            Color.green(0) + 17
                        ) as Class<*>
                        val zero = 0.toByte()
                        method = cls.getMethod(
                            methodName(zero.toShort(), zero, zero),
                            Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType
                        )
                        ReflectionCache.cache.put(-1527941699, method)
                    }
                    (method as Method).invoke(null, state, keyProduct, boxChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val mixedProduct = keyStream[keyIndex].code * 32718
                val mixedChar = box[boxIndex]
                val substituted = try {
                    var method: Any? = ReflectionCache.cache.get(-201115866)
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            (ViewConfiguration.getPressedStateDuration() shr 16) + 905,
                            (TextUtils.indexOf("", '0', 0, 0) + 25709).toChar(),
                            16 - ImageFormat.getBitsPerPixel(0)
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.cache.put(-201115866, method)
                    }
                    (method as Method).invoke(null, mixedProduct, mixedChar.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The box and key stream are updated in place, so each char depends on all earlier
                // ones and decoding must run once, from index 0 upward.
                box[keyIndex] = substituted
                keyStream[keyIndex] = state.value
                // The three key constants are unmasked with KEY_MASK, the Int and Char ones
                // truncated to their own width, and everything XORed with the cipher and
                // key-stream chars before truncation to a char.
                plain[state.index] = (cipherChars[state.index].code.toLong()
                        xor keyStream[keyIndex].code.toLong()
                        xor (keyLong xor KEY_MASK)
                        xor (keyInt.toLong() xor KEY_MASK).toInt().toLong()
                        xor (keyChar.code.toLong() xor KEY_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                state.index++
            }
            return String(plain)
        }

        // Decodes an encoded string by shifting, rotating and optionally reversing it.
        private fun decryptShifted(reverse: Boolean, offset: Int, rotation: Int, length: Int, cipherText: String): String {
            // cipherText must hold at least length chars, since the loop reads up to that index.
            val cipherChars = cipherText.toCharArray()
            val state = RotationState()
            var output = CharArray(length)
            state.index = 0
            // The loop has no increment of its own; it moves on only through the reflective call
            // on state at the end of each pass.
            while (state.index < length) {
                state.current = cipherChars[state.index]
                // Each char is first shifted by offset and then passed with shiftKey through a
                // reflective transform that replaces it.
                output[state.index] = (offset + state.current.code).toChar()
                val position = state.index
                val shifted = output[position]
                output[position] = try {
                    var method: Any? = ReflectionCache.cache.get(-858023218)
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            Color.rgb(0, 0, 0) + 16779840,
                            (TextUtils.getOffsetBefore("", 0) + 31792).toChar(),
                            (ViewConfiguration.getScrollBarSize() shr 8) + 17
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.cache.put(-858023218, method)
                    }
                    (method as Method).invoke(null, shifted.code, shiftKey) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                try {
                    var method: Any? = ReflectionCache.cache.get(-1912469676)
                    if (method == null) {
                        val minVolume = AudioTrack.getMinVolume()
                        val uptimeMillis = SystemClock.uptimeMillis()
                        val cls = ReflectionCache.loadClass(
                            1908 - (if (minVolume > 0f) 1 else if (minVolume == 0f) 0 else -1),
                            (java.lang.Long.signum(uptimeMillis) - 1).toChar(),
                            19 - TextUtils.lastIndexOf("", '0', 0, 0)
                        ) as Class<*>
                        val zero = 0.toByte()
                        method = cls.getMethod(methodName(21.toShort(), zero, zero), Any::class.java, Any::class.java)
                        ReflectionCache.cache.put(-1912469676, method)
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Rotates left by rotation: length 5 and rotation 2 turn "abcde" into "cdeab";
            // rotation must not exceed length or arraycopy throws.
            if (rotation > 0) {
                state.rotation = rotation
                val copy = CharArray(length)
                System.arraycopy(output, 0, copy, 0, length)
                System.arraycopy(copy, 0, output, length - state.rotation, state.rotation)
                System.arraycopy(copy, state.rotation, output, 0, length - state.rotation)
            }
            // Reverses the rotated text, so "cdeab" becomes "baedc"; this loop, too, advances only
            // through the reflective call.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    reversed[state.index] = output[length - state.index - 1]
                    try {
                        // Shares its cache id with the loop above, so these loadClass arguments
                        // are used only if that entry is still missing.
                        var method: Any? = ReflectionCache.cache.get(-1912469676)
                        if (method == null) {
                            val cls = ReflectionCache.loadClass(
                                1907 - TextUtils.lastIndexOf("", '0'),
                                (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                                java.lang.Long.signum(SystemClock.elapsedRealtime()) + 19
                            ) as Class<*>
                            val zero = 0.toByte()
                            method = cls.getMethod(methodName(21.toShort(), zero, zero), Any::class.java, Any::class.java)
                            ReflectionCache.cache.put(-1912469676, method)
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                output = reversed
            }
            return String(output)
        }

        /**
         * Produces 1 - 2*count bytes. The first is 108 - 2*base, and each later one subtracts the
         * next methodNameBytes entry, starting at index start*3 + 4. Every byte becomes one char.
         */
        private fun methodName(base: Short, start: Byte, count: Byte): String {
            var index = start * 3 + 4
            val bytes = methodNameBytes
            var value = 108 - base * 2
            val length = 1 - count * 2
            val out = ByteArray(length)
            var position: Int
            if (bytes == null) {
                value += -index
                index++
                position = 0
            } else {
                position = 0
            }
            while (true) {
                val next = position + 1
                out[position] = value.toByte()
                // With length 1 the string is returned right after the first byte, without reading
                // the table.
                if (next == length) {
                    // Each byte becomes one char with a zero high byte.
                    return String(CharArray(length) { (out[it].toInt() and 0xff).toChar() })
                }
                value += -bytes!![index]
                index++
                position = next
            }
        }

        // Decodes an encoded string with a digraph substitution grid.
        private fun decryptPairs(shift: Byte, cipherText: String, length: Int): String {
            // Decodes length chars, in pairs through a grid of width gridSize, with the optional
            // odd last char shifted alone; the final XOR applies to every char.
            val cipherChars = cipherText.toCharArray()
            val state = PairCipherState()
            // The decoded table is a new array, so pairTable itself is never changed.
            var table = pairTable
            if (table != null) {
                val size = table.size
                val decoded = CharArray(size)
                var i = 0
                while (i < size) {
                    val c = table[i]
                    decoded[i] = try {
                        var method: Any? = ReflectionCache.cache.get(-1133624659)
                        if (method == null) {
                            val cls = ReflectionCache.loadClass(
                                1653 - ExpandableListView.getPackedPositionType(0L),
                                (java.lang.Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 62042).toChar(),
                                18 - (ViewConfiguration.getScrollBarSize() shr 8)
                            ) as Class<*>
                            val zero = 0.toByte()
                            method = cls.getMethod(pairMethodName(zero, zero, zero), Int::class.javaPrimitiveType)
                            ReflectionCache.cache.put(-1133624659, method)
                        }
                        (method as Method).invoke(null, c.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    i++
                }
                table = decoded
            }
            // Shares cache id -1133624659 with the table mapper above, so whichever site runs
            // first loads the class for both.
            val gridKey = try {
                var method: Any? = ReflectionCache.cache.get(-1133624659)
                if (method == null) {
                    val cls = ReflectionCache.loadClass(
                        1653 - View.MeasureSpec.getMode(0),
                        (KeyEvent.keyCodeFromString("") + 62041).toChar(),
                        ((Process.getThreadPriority(0) + 20) shr 6) + 18
                    ) as Class<*>
                    val zero = 0.toByte()
                    method = cls.getMethod(pairMethodName(zero, zero, zero), Int::class.javaPrimitiveType)
                    ReflectionCache.cache.put(-1133624659, method)
                }
                (method as Method).invoke(null, pairGridKey.code) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val gridSize = gridKey.code
            val result = CharArray(length)
            val pairedLength: Int
            // An odd length leaves the last char out of pairing and decodes it by subtracting
            // shift alone: length 7 pairs indexes 0 to 5 and shifts index 6.
            if (length % 2 != 0) {
                pairedLength = length - 1
                result[pairedLength] = (cipherChars[pairedLength].code - shift).toChar()
            } else {
                pairedLength = length
            }
            // Length 1 gives pairedLength 0, so the loop is skipped and only the odd tail is
            // decoded.
            if (pairedLength > 1) {
                state.index = 0
                while (state.index < pairedLength) {
                    state.first = cipherChars[state.index]
                    state.second = cipherChars[state.index + 1]
                    // A pair of equal chars skips the grid: both are simply shifted.
                    if (state.first == state.second) {
                        result[state.index] = (state.first.code - shift).toChar()
                        result[state.index + 1] = (state.second.code - shift).toChar()
                    } else {
                        // This reflective call fills the row and column fields of state for both
                        // chars and returns a column that selects the case below.
                        val column = try {
                            var method: Any? = ReflectionCache.cache.get(-161983611)
                            if (method == null) {
                                val complexToFloat = TypedValue.complexToFloat(0)
                                val cls = ReflectionCache.loadClass(
                                    1097 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                                    TextUtils.getCapsMode("", 0, 0).toChar(),
                                    19 - (if (complexToFloat > 0f) 1 else if (complexToFloat == 0f) 0 else -1)
                                ) as Class<*>
                                val zero = 0.toByte()
                                method = cls.getMethod(
                                    pairMethodName(zero, zero, (zero + 3).toByte()),
                                    Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                    Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                    Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                    Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                    Any::class.java
                                )
                                ReflectionCache.cache.put(-161983611, method)
                            }
                            (method as Method).invoke(
                                null,
                                state, state, gridSize,
                                state, state, gridSize,
                                state, state, gridSize,
                                state, state, gridSize,
                                state
                            ) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        // Same-column case: the first position comes from another reflective call,
                        // the second straight from the second char's row and column.
                        if (column == state.secondColumn) {
                            val firstPosition = try {
                                var method: Any? = ReflectionCache.cache.get(-1075289698)
                                if (method == null) {
                                    val cls = ReflectionCache.loadClass(
                                        1571 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                                        (58191 - KeyEvent.getDeadChar(0, 0)).toChar(),
                                        (ViewConfiguration.getTouchSlop() shr 8) + 26
                                    ) as Class<*>
                                    val zero = 0.toByte()
                                    method = cls.getMethod(
                                        pairMethodName(zero, zero, (zero + 2).toByte()),
                                        Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                        Int::class.javaPrimitiveType, Any::class.java, Any::class.java,
                                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                                        Any::class.java, Int::class.javaPrimitiveType, Any::class.java
                                    )
                                    ReflectionCache.cache.put(-1075289698, method)
                                }
                                (method as Method).invoke(
                                    null,
                                    state, state, gridSize, gridSize,
                                    state, state, gridSize, gridSize,
                                    state, gridSize, state
                                ) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            val secondPosition = state.secondRow * gridSize + state.secondColumn
                            result[state.index] = table!![firstPosition]
                            result[state.index + 1] = table[secondPosition]
                        } else if (state.firstRow == state.secondRow) {
                            // Same-row case: both columns step one left with wraparound; with
                            // gridSize 5, column 0 becomes 4 and column 3 becomes 2.
                            state.firstColumn = (state.firstColumn + gridSize - 1) % gridSize
                            state.secondColumn = (state.secondColumn + gridSize - 1) % gridSize
                            val firstPosition = state.firstRow * gridSize + state.firstColumn
                            val secondPosition = state.secondRow * gridSize + state.secondColumn
                            result[state.index] = table!![firstPosition]
                            result[state.index + 1] = table[secondPosition]
                        } else {
                            // Rectangle case: the chars swap columns; with gridSize 5, (1,3) and
                            // (2,0) read positions 1*5+0 = 5 and 2*5+3 = 13.
                            val firstPosition = state.firstRow * gridSize + state.secondColumn
                            val secondPosition = state.secondRow * gridSize + state.firstColumn
                            result[state.index] = table!![firstPosition]
                            result[state.index + 1] = table[secondPosition]
                        }
                    }
                    state.index += 2
                }
            }
            // Applied after every branch, so shifted, grid-mapped and odd-tail chars are all XORed
            // with 0x359a.
            for (i in 0 until length) {
                result[i] = (result[i].code xor 0x359a).toChar()
            }
            return String(result)
        }

        /**
         * Produces second*3 + 1 bytes. The first is third + 112, and each later one adds the next
         * pairNameBytes entry, starting at index 4 - 2*first. Every byte becomes one char.
         */
        private fun pairMethodName(first: Byte, second: Byte, third: Byte): String {
            var index = 4 - first * 2
            val last = second * 3
            val bytes = pairNameBytes
            var value = third + 112
            val out = ByteArray(last + 1)
            var position: Int
            if (bytes == null) {
                var next = index
                next++
                position = 0
                value = index + last
                index = next
            } else {
                position = 0
            }
            while (true) {
                out[position] = value.toByte()
                // With second 0 the name is one byte, so the third values 0, 2 and 3 used by the
                // callers give three different names.
                if (position == last) {
                    // Each byte becomes one char with a zero high byte.
                    return String(CharArray(last + 1) { (out[it].toInt() and 0xff).toChar() })
                }
                position++
                val step = bytes!![index]
                index++
                value = step + value
            }
        }
    }
}
