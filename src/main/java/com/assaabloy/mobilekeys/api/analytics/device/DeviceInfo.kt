/*
 * Collects facts about the device and the host app for analytics: two system feature flags, the
 * app's version name and code, the current configuration, the mobile network operator name, and
 * network and Bluetooth checks that go through DeviceProbe. The constructor queries the package
 * manager once and caches the results in fields, which the properties then return. Every feature,
 * service and permission name is decoded at run time by the companion's decoders into a one-slot
 * array before use. The decoders look up helper methods by reflection and keep them in
 * ReflectionCache, and most methods also advance shared step counters that pick between code
 * branches.
 */
package com.assaabloy.mobilekeys.api.analytics.device

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.analytics.device.probe.DeviceProbe
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.selvarel.stream.CharIndex
import com.selvarel.stream.Span
import java.lang.reflect.Method

/**
 * Holds the Context it is given for its whole lifetime, since the network and permission checks
 * read from it on each call rather than at construction.
 */
class DeviceInfo(private val context: Context) {
    private val packageManager = context.packageManager
    /**
     * Set once in init from PackageManager.hasSystemFeature, so a later change in reported
     * features is not seen by this instance.
     */
    private val primaryFeatureFlag: Boolean
    private val secondaryFeatureFlag: Boolean
    /**
     * Read once at construction from the context's resources; the configuration getter returns
     * this same reference.
     */
    private val configurationValue: Configuration = context.resources.configuration
    /**
     * Null when DeviceProbe.getPackageInfoCompat returns no PackageInfo for this app's package;
     * versionCodeValue is null in the same case.
     */
    private val versionNameText: String?
    private val versionCodeValue: Long?

    init {
        // Each decode call writes its result into slot 0 of a fresh one-element array, which is
        // then cast to String and interned before hasSystemFeature gets it.
        val primaryName = arrayOfNulls<Any>(1)
        // The offset argument is built from a platform call on constant arguments, so it is the
        // same on every construction.
        decodeIndexed(null, null, 126 - ExpandableListView.getPackedPositionChild(0L), "", primaryName)
        primaryFeatureFlag = packageManager.hasSystemFeature((primaryName[0] as String).intern())
        val secondaryName = arrayOfNulls<Any>(1)
        decodeIndexed(null, null, 127 - TextUtils.indexOf("", ""), "", secondaryName)
        secondaryFeatureFlag = packageManager.hasSystemFeature((secondaryName[0] as String).intern())
        // The version lookup uses the app's own package name, so the version fields describe the
        // host app and not the device.
        val packageName = context.packageName
        val packageInfo = DeviceProbe.getPackageInfoCompat(packageManager, packageName)
        versionNameText = packageInfo?.versionName
        // DeviceProbe.getVersionCode runs only when package info exists, which keeps
        // versionCodeValue null rather than failing when it does not.
        versionCodeValue = packageInfo?.let { DeviceProbe.getVersionCode(it) }
    }

    /**
     * Decodes a system service name, fetches that service and casts it to TelephonyManager; the
     * cast fails with ClassCastException if the service returned is of another type.
     */
    fun getNetworkOperatorName(): String? {
        // Updates the shared step counter, which always stays in 0..127 because of the modulo.
        stepR = (stepL + 71) % 128
        val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
        val serviceName = arrayOfNulls<Any>(1)
        // The compareTo term is a sign (-1, 0 or 1) of a packed position built from constants, so
        // the decoder's offset does not vary between calls.
        decodeString(
            "", "", packedPosition.compareTo(0L) + 586302222,
            (Color.green(0) + 63437).toChar(), "", serviceName
        )
        val telephonyManager = context.getSystemService((serviceName[0] as String).intern()) as TelephonyManager
        // networkOperatorName is whatever TelephonyManager reports, and it can be empty when no
        // operator is registered.
        val operatorName = telephonyManager.networkOperatorName
        val step = stepL + 119
        stepR = step % 128
        if (step % 2 == 0) {
            throw NullPointerException()
        }
        return operatorName
    }

    /**
     * Chooses one of three labels: one when the first decoded feature is present, one when only
     * the second is present, and a fallback when neither is, checking the features in that order.
     */
    fun getPlatformLabel(): String {
        val packageManager = context.packageManager
        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        val firstFeature = arrayOfNulls<Any>(1)
        // The sign of a fraction computed from constant inputs feeds the offset, so the first
        // feature name is the same on every call.
        decodeIndexed(
            null, null, 127 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1), "", firstFeature
        )
        // The first feature takes priority, and the second feature is not checked at all once the
        // first is found.
        return if (packageManager.hasSystemFeature((firstFeature[0] as String).intern())) {
            val step = stepR + 93
            stepL = step % 128
            val label = arrayOfNulls<Any>(1)
            // The parity of the stepR-based counter picks between two decoder offsets for the
            // label; either way the decoded result is interned and returned.
            if (step % 2 != 0) {
                decodeIndexed(null, null, View.getDefaultSize(0, 0) + 68, "", label)
            } else {
                decodeIndexed(null, null, 127 - View.getDefaultSize(0, 0), "", label)
            }
            (label[0] as String).intern()
        } else {
            val packageManager = context.packageManager
            val secondFeature = arrayOfNulls<Any>(1)
            decodeIndexed(null, null, TextUtils.getOffsetAfter("", 0) + 127, "", secondFeature)
            // Reached only when the first feature is missing, and it uses the other decoder with a
            // separately decoded feature name.
            if (packageManager.hasSystemFeature((secondFeature[0] as String).intern())) {
                val step = stepR + 109
                stepL = step % 128
                val label = arrayOfNulls<Any>(1)
                // As in the first branch, counter parity chooses which constant expressions build
                // the offset and key for decodeString.
                if (step % 2 != 0) {
                    val offset = 943825200 % TextUtils.lastIndexOf("", '\u0004', 1, 1)
                    val packedGroup = ExpandableListView.getPackedPositionForGroup(1)
                    decodeString("", "", offset, packedGroup.compareTo(1L).toChar(), "", label)
                } else {
                    val offset = TextUtils.lastIndexOf("", '0', 0, 0) + 943825200
                    val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
                    decodeString("", "", offset, packedGroup.compareTo(0L).toChar(), "", label)
                }
                (label[0] as String).intern()
            } else {
                // Fallback when neither feature is reported; this label comes from decodeString
                // with a key derived from constants.
                val label = arrayOfNulls<Any>(1)
                decodeString(
                    "", "", Gravity.getAbsoluteGravity(0, 0),
                    (4738 - TextUtils.indexOf("", '0', 0, 0)).toChar(), "", label
                )
                (label[0] as String).intern()
            }
        }
    }

    /**
     * Returns true only when the decoded permission is granted and DeviceProbe then reports a
     * Wi-Fi connection, so a missing permission returns false without asking about Wi-Fi.
     */
    fun isEnabledForAccess(): Boolean {
        stepL = (stepR + 115) % 128
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val permissionName = arrayOfNulls<Any>(1)
        // The offset depends on the sign of elapsedRealtime compared with zero, so it is constant
        // as long as the clock reading stays positive.
        decodeString(
            "", "", -1286937613 - elapsedRealtime.compareTo(0L),
            (52325 - ExpandableListView.getPackedPositionGroup(0L)).toChar(), "", permissionName
        )
        if (!DeviceProbe.hasPermission(context, (permissionName[0] as String).intern())) {
            stepR = (stepL + 67) % 128
            return false
        }
        stepL = (stepR + 39) % 128
        // The Wi-Fi check runs only after the permission passes, so DeviceProbe is never asked for
        // connection state without it.
        return DeviceProbe.isWifiConnected(context)
    }

    /**
     * dispatchCheck's test reduces to p1 + p2; here -1410645658 + 1410645659 = 1, so this call
     * always takes resolveSystemFlag and returns DeviceProbe.isBluetoothEnabled.
     */
    fun isAnalyticsAllowed(): Boolean {
        return dispatchCheck(arrayOf<Any?>(this), -1410645658, 1410645659, System.identityHashCode(this)) as Boolean
    }

    /**
     * Here -882481580 + 882481580 = 0, which is not 1, so dispatchCheck always takes
     * resolveAllowedFlag (permission then network availability); the identity hash code in the
     * third argument cancels out of the test.
     */
    fun isTrackingAllowed(): Boolean {
        return dispatchCheck(arrayOf<Any?>(this), -882481580, 882481580, System.identityHashCode(this)) as Boolean
    }

    /**
     * Returns the flag cached at construction and also advances the shared counters, so reading it
     * is not free of side effects.
     */
    val hasPrimaryFeature: Boolean
        get() {
            val current = stepR
            stepL = (current + 37) % 128
            val flag = primaryFeatureFlag
            val next = current + 11
            stepL = next % 128
            if (next % 2 != 0) {
                throw NullPointerException()
            }
            return flag
        }

    val hasSecondaryFeature: Boolean
        get() {
            val step = stepR + 29
            stepL = step % 128
            val flag = secondaryFeatureFlag
            if (step % 2 != 0) {
                throw ArithmeticException("/ by zero")
            }
            return flag
        }

    val versionName: String?
        get() {
            val step = stepR + 103
            stepL = step % 128
            val value = versionNameText
            if (step % 2 != 0) {
                throw ArithmeticException("/ by zero")
            }
            return value
        }

    /**
     * Unlike the other getters, this one only updates stepL twice and has no parity branch before
     * returning the cached value.
     */
    val versionCode: Long?
        get() {
            val current = stepR
            stepL = (current + 35) % 128
            val value = versionCodeValue
            stepL = (current + 11) % 128
            return value
        }

    val configuration: Configuration
        get() {
            val step = stepL + 87
            stepR = step % 128
            if (step % 2 == 0) {
                throw NullPointerException()
            }
            return configurationValue
        }


    /**
     * Companion state is shared by every DeviceInfo instance, so counters and the decoder seeds
     * change across all instances and threads without any synchronization.
     */
    companion object {
        /**
         * Used as an XOR mask over seedLong, seedB and keyChar in decodeString, so those stored
         * values are never used bare.
         */
        private const val SEED_MASK = -0x5f93cee30f621ee7L
        /**
         * Filled by initStringPool during companion initialization and read by decodeName as a
         * table of byte increments.
         */
        private var namePool: ByteArray? = null
        private var namePoolSeed = 0

        /**
         * Runs after namePool and namePoolSeed are initialized and before the counter fields
         * below, because companion initializers run in source order.
         */
        init {
            initStringPool()
        }

        /**
         * stateA and stateB are the decoders' step counters, separate from stepL and stepR, which
         * the public methods use.
         */
        private var stateA = 0
        private var stateB = 1
        private var stepL = 0
        private var stepR = 1
        /**
         * Together with useBytes, picks which source decodeIndexed reads: the payload bytes when
         * useBytes is set, otherwise the mask characters or, when reverseOrder is clear, the index
         * array.
         */
        private var reverseOrder = true
        private var useBytes = true
        private var charTable: CharArray? = charArrayOf()
        private var seedA = 2069601050
        private var keyChar: Char = '\ue9e9'
        private var seedB = -258088679
        private var seedLong = -6887075729790607079L

        private fun initStringPool() {
            namePool = byteArrayOf()
            namePoolSeed = 149
        }

        // Picks one of the two network checks from a bitwise expression over the three parameters.
        @JvmStatic
        fun dispatchCheck(args: Array<Any?>, p1: Int, p2: Int, p3: Int): Any? {
            // With mixed = p2 & ~p1 & ~p3, the weighted sum below simplifies term by term to p1 +
            // p2 in 32-bit arithmetic, so p3 never affects the result.
            val notP2 = p2.inv()
            val mixed = (notP2 or p1 or p3).inv()
            // For example, p1 = 5 and p2 = -4 give 1, which selects resolveSystemFlag; any other
            // sum selects resolveAllowedFlag.
            return if (p1 * 477 + p2 * -475 + ((p1.inv() or p2).inv() or mixed) * -476 + mixed * 952 +
                (p1 or (notP2 or p3.inv())).inv() * 476 != 1
            ) {
                resolveAllowedFlag(args)
            } else {
                resolveSystemFlag(args)
            }
        }

        /**
         * Expects args[0] to be a DeviceInfo and throws ClassCastException otherwise; it checks a
         * decoded permission before asking DeviceProbe whether a network is available.
         */
        private fun resolveAllowedFlag(args: Array<Any?>): Any? {
            val self = args[0] as DeviceInfo
            stepR = (stepL + 1) % 128
            val permissionName = arrayOfNulls<Any>(1)
            // The shift of the maximum key code by 16 and the empty-string offset lookup make the
            // decoder offset fixed.
            decodeString(
                "", "", (KeyEvent.getMaxKeyCode() shr 16) - 1286937614,
                (52325 - TextUtils.getOffsetBefore("", 0)).toChar(), "", permissionName
            )
            // The network check only runs once the permission is granted
            if (DeviceProbe.hasPermission(self.context, (permissionName[0] as String).intern())) {
                return DeviceProbe.isNetworkAvailable(self.context)
            }
            val step = stepR + 81
            stepL = step % 128
            if (step % 2 != 0) {
                throw NullPointerException()
            }
            return false
        }

        /**
         * Returns DeviceProbe.isBluetoothEnabled for the instance in args[0]; no permission is
         * checked on this path.
         */
        private fun resolveSystemFlag(args: Array<Any?>): Any? {
            val self = args[0] as DeviceInfo
            val step = stepR + 123
            stepL = step % 128
            val enabled = DeviceProbe.isBluetoothEnabled(self.context)
            if (step % 2 != 0) {
                throw ArithmeticException("/ by zero")
            }
            return enabled
        }

        // Decodes a hidden string into outStorage[0]; the helper methods are looked up
        // reflectively on first use and cached under fixed keys.
        private fun decodeString(
            indices: String?,
            mask: String?,
            offset: Int,
            xorKey: Char,
            payload: String?,
            outStorage: Array<Any?>
        ) {
            // Each loop and branch below advances stateA from stateB; the counters only steer
            // branch parity and play no part in the decoded characters.
            var step = stateB
            stateA = (step + 125) % 128
            val payloadChars: CharArray?
            if (payload != null) {
                step += 17
                stateA = step % 128
                if (step % 2 != 0) {
                    payload.toCharArray()
                    throw NullPointerException()
                }
                payloadChars = payload.toCharArray()
            } else {
                payloadChars = null
            }
            // A null mask, indices or payload leaves its array null, and the !! checks further
            // down then throw NullPointerException, so all three must be non-null.
            val maskArray = mask?.toCharArray()
            val indicesArray: CharArray?
            if (indices != null) {
                stateA = (stateB + 23) % 128
                indicesArray = indices.toCharArray()
            } else {
                indicesArray = null
            }
            val cursor = CharIndex()
            // The decoder works on copies of mask and indices, so the caller's strings are never
            // altered.
            val maskLength = maskArray!!.size
            val maskCopy = CharArray(maskLength)
            val indicesLength = indicesArray!!.size
            val indicesCopy = CharArray(indicesLength)
            System.arraycopy(maskArray, 0, maskCopy, 0, maskLength)
            System.arraycopy(indicesArray, 0, indicesCopy, 0, indicesLength)
            // The first mask character is XORed with xorKey, and the third index character is
            // shifted by the low 16 bits of offset; these two edits are how the key and offset
            // enter the decoding.
            maskCopy[0] = (maskCopy[0].code xor xorKey.code).toChar()
            indicesCopy[2] = (indicesCopy[2].code + offset.toChar().code).toChar()
            val payloadLength = payloadChars!!.size
            val decoded = CharArray(payloadLength)
            cursor.index = 0
            // Produces one output character per payload character; CharIndex carries the loop
            // position and a letter that the reflective helpers read and write.
            while (cursor.index < payloadLength) {
                stateA = (stateB + 97) % 128
                val tableIndex = try {
                    // Each helper method is resolved at most once and stored under a fixed int
                    // key; later iterations and later calls reuse the cached Method.
                    var indexMethod: Any? = ReflectionCache.methodCache.get(386230242)
                    if (indexMethod == null) {
                        val ownerClass = ReflectionCache.resolveClass(
                            2126 - View.getDefaultSize(0, 0),
                            ((Process.getThreadPriority(0) + 20) shr 6).toChar(),
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 19
                        ) as Class<*>
                        val methodName = arrayOfNulls<Any>(1)
                        decodeName(0, 0, namePool!!.size.toByte().toInt(), methodName)
                        indexMethod = ownerClass.getMethod(methodName[0] as String, Any::class.java)
                        ReflectionCache.methodCache.put(386230242, indexMethod)
                    }
                    (indexMethod as Method).invoke(null, cursor) as Int
                } catch (error: Throwable) {
                    // Reflection wraps exceptions thrown inside the helper, so rethrowing the
                    // cause lets callers see the helper's own exception.
                    throw error.cause ?: error
                }
                val slotIndex = try {
                    var slotMethod: Any? = ReflectionCache.methodCache.get(-1684721868)
                    if (slotMethod == null) {
                        val minVolume = AudioTrack.getMinVolume()
                        slotMethod = (ReflectionCache.resolveClass(
                            973 - Color.red(0),
                            ((if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 36902).toChar(),
                            16 - View.resolveSize(0, 0)
                        ) as Class<*>).getMethod("", Any::class.java)
                        ReflectionCache.methodCache.put(-1684721868, slotMethod)
                    }
                    (slotMethod as Method).invoke(null, cursor) as Int
                } catch (error: Throwable) {
                    throw error.cause ?: error
                }
                // The step helper receives a mask character chosen by cycling through the first
                // four positions (index modulo 4), scaled by 32718, and an indices character
                // picked by the helper-supplied tableIndex.
                val stepKey = maskCopy[cursor.index % 4].code * 32718
                val stepChar = indicesCopy[tableIndex]
                try {
                    var stepMethod: Any? = ReflectionCache.methodCache.get(-1527941699)
                    if (stepMethod == null) {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        val uptimeMillis = SystemClock.uptimeMillis()
                        val threadTimeMillis = SystemClock.currentThreadTimeMillis()
                        val ownerClass = ReflectionCache.resolveClass(
                            elapsedRealtime.compareTo(0L) + 1725,
                            (839 - uptimeMillis.compareTo(0L)).toChar(),
                            18 - threadTimeMillis.compareTo(-1L)
                        ) as Class<*>
                        val methodName = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, methodName)
                        stepMethod = ownerClass.getMethod(
                            methodName[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        ReflectionCache.methodCache.put(-1527941699, stepMethod)
                    }
                    (stepMethod as Method).invoke(null, cursor, stepKey, stepChar.code)
                } catch (error: Throwable) {
                    throw error.cause ?: error
                }
                // The swap helper's result replaces the indices slot chosen by slotIndex, so later
                // iterations read a table that changes as decoding goes on.
                val swapKey = maskCopy[slotIndex].code * 32718
                val swapChar = indicesCopy[tableIndex]
                val swapped = try {
                    var swapMethod: Any? = ReflectionCache.methodCache.get(-201115866)
                    if (swapMethod == null) {
                        swapMethod = (ReflectionCache.resolveClass(
                            ExpandableListView.getPackedPositionChild(0L) + 906,
                            (25708 - View.getDefaultSize(0, 0)).toChar(),
                            17 - Color.green(0)
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.methodCache.put(-201115866, swapMethod)
                    }
                    (swapMethod as Method).invoke(null, swapKey, swapChar.code) as Char
                } catch (error: Throwable) {
                    throw error.cause ?: error
                }
                indicesCopy[slotIndex] = swapped
                // The mask slot takes the letter the step helper left in the cursor, and that
                // letter then keys this position's output character.
                maskCopy[slotIndex] = cursor.letter
                val targetPos = cursor.index
                // Each output character is the payload character XORed with the updated mask
                // character and with three seed values, each first unmasked by XOR with SEED_MASK,
                // and then cut to 16 bits.
                val mixed = (maskCopy[slotIndex].code xor payloadChars[cursor.index].code).toLong() xor
                        (seedLong xor SEED_MASK)
                decoded[targetPos] = ((seedB.toLong() xor SEED_MASK).toInt().toLong() xor mixed xor
                        (keyChar.code.toLong() xor SEED_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                cursor.index++
            }
            // An empty payload makes the loop run zero times and yields an empty result.
            outStorage[0] = String(decoded)
        }

        // Decodes a hidden string into outStorage[0] by reading the character table backwards,
        // from the payload bytes, the mask characters or the index array.
        private fun decodeIndexed(
            indices: IntArray?,
            mask: String?,
            offset: Int,
            payload: String?,
            outStorage: Array<Any?>
        ) {
            // Only the byte path needs the payload; on the other paths byteArray stays null.
            var byteArray: ByteArray? = null
            if (payload != null) {
                stateA = (stateB + 79) % 128
                byteArray = payload.toByteArray(charset(""))
            }
            val maskArray = mask?.toCharArray()
            val span = Span()
            // When charTable is set, each of its characters is first mapped through a reflectively
            // resolved helper into a new array, and the shared table itself is left unchanged.
            var table = charTable
            if (table != null) {
                val step = stateB + 69
                stateA = step % 128
                val length = table.size
                val rotated = CharArray(length)
                // Counter parity decides whether mapping starts at index 0 or 1.
                var index = if (step % 2 != 0) 1 else 0
                while (index < length) {
                    val charCode = table[index].code
                    val mapped = try {
                        var mapMethod: Any? = ReflectionCache.methodCache.get(1955049735)
                        if (mapMethod == null) {
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            val ownerClass = ReflectionCache.resolveClass(
                                2186 - elapsedRealtime.compareTo(0L),
                                (847 - TextUtils.indexOf("", "", 0)).toChar(),
                                AndroidCharacter.getMirror('0').code - 28
                            ) as Class<*>
                            val methodName = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0xa, methodName)
                            mapMethod = ownerClass.getMethod(methodName[0] as String, Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache.put(1955049735, mapMethod)
                        }
                        (mapMethod as Method).invoke(null, charCode) as Char
                    } catch (error: Throwable) {
                        throw error.cause ?: error
                    }
                    rotated[index] = mapped
                    index++
                }
                table = rotated
            }
            // The shift subtracted from every output character comes from seedA passed through a
            // cached reflective helper, so it is the same for every character of one call.
            val seed = seedA
            val shift = try {
                var shiftMethod: Any? = ReflectionCache.methodCache.get(-2058747952)
                if (shiftMethod == null) {
                    val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                    shiftMethod = (ReflectionCache.resolveClass(
                        938 - packedPosition.compareTo(0L),
                        ExpandableListView.getPackedPositionGroup(0L).toChar(),
                        Color.blue(0) + 17
                    ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                    ReflectionCache.methodCache.put(-2058747952, shiftMethod)
                }
                (shiftMethod as Method).invoke(null, seed) as Int
            } catch (error: Throwable) {
                throw error.cause ?: error
            }
            // Output is written from the source read backwards: output position i comes from
            // source position end - 1 - i, so the result is the source reversed and mapped through
            // the table.
            if (!useBytes) {
                if (reverseOrder) {
                    span.end = maskArray!!.size
                    val outputArray = CharArray(span.end)
                    span.start = 0
                    while (span.start < span.end) {
                        // Each mask character, minus offset, indexes the table, and the table
                        // character minus shift becomes the output; an index outside the table
                        // throws ArrayIndexOutOfBoundsException.
                        outputArray[span.start] =
                            (table!![maskArray[span.end - 1 - span.start].code - offset].code - shift).toChar()
                        try {
                            var advanceMethod: Any? = ReflectionCache.methodCache.get(-397210164)
                            if (advanceMethod == null) {
                                val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                                val ownerClass = ReflectionCache.resolveClass(
                                    1634 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1),
                                    (View.resolveSize(0, 0) + 1134).toChar(),
                                    View.MeasureSpec.getSize(0) + 19
                                ) as Class<*>
                                val methodName = arrayOfNulls<Any>(1)
                                decodeName(0, 0, 5, methodName)
                                advanceMethod = ownerClass.getMethod(
                                    methodName[0] as String, Any::class.java, Any::class.java
                                )
                                ReflectionCache.methodCache.put(-397210164, advanceMethod)
                            }
                            (advanceMethod as Method).invoke(null, span, span)
                        } catch (error: Throwable) {
                            throw error.cause ?: error
                        }
                        stateB = (stateA + 53) % 128
                    }
                    outStorage[0] = String(outputArray)
                    return
                }
                // Index-array path: it advances span.start itself by one per step, with no
                // reflective call, and subtracts offset from each int index.
                var next = 0
                span.end = indices!!.size
                val outputArray = CharArray(span.end)
                while (true) {
                    span.start = next
                    if (span.start >= span.end) {
                        break
                    }
                    outputArray[span.start] = (table!![indices[span.end - 1 - span.start] - offset].code - shift).toChar()
                    next = span.start + 1
                }
                outStorage[0] = String(outputArray)
                return
            }
            // Byte path: payload bytes are signed (-128 to 127), and here offset is added, not
            // subtracted, before the table lookup.
            span.end = byteArray!!.size
            val outputArray = CharArray(span.end)
            span.start = 0
            while (true) {
                if (span.start >= span.end) {
                    outStorage[0] = String(outputArray)
                    return
                }
                stateA = (stateB + 103) % 128
                outputArray[span.start] = (table!![byteArray[span.end - 1 - span.start] + offset].code - shift).toChar()
                try {
                    var advanceMethod: Any? = ReflectionCache.methodCache.get(-397210164)
                    if (advanceMethod == null) {
                        val ownerClass = ReflectionCache.resolveClass(
                            View.resolveSizeAndState(0, 0, 0) + 1634,
                            (1134 - (ViewConfiguration.getEdgeSlop() shr 16)).toChar(),
                            Color.argb(0, 0, 0, 0) + 19
                        ) as Class<*>
                        val methodName = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 5, methodName)
                        advanceMethod = ownerClass.getMethod(methodName[0] as String, Any::class.java, Any::class.java)
                        ReflectionCache.methodCache.put(-397210164, advanceMethod)
                    }
                    (advanceMethod as Method).invoke(null, span, span)
                } catch (error: Throwable) {
                    throw error.cause ?: error
                }
            }
        }

        // Builds a reflective method name from the name pool into out[0].
        private fun decodeName(key: Byte, span: Int, offset: Int, out: Array<Any?>) {
            // Builds span * 4 + 1 bytes: the first is 108 - offset and each later byte adds the
            // next pool byte to the previous value, starting at pool index key * 4 + 4.
            val poolBytes = namePool
            var readIndex = key * 4 + 4
            var value = 108 - offset
            // With span 0, as every call in this class passes, total is 1, so one byte is written
            // and the pool is never read.
            val total = span * 4 + 1
            val resultBuilder = ByteArray(total)
            var cursor = 0
            // With no pool, the start value is raised by the read index and the read position
            // moves forward by one.
            if (poolBytes == null) {
                val next = readIndex + 1
                value = readIndex + value
                readIndex = next
            }
            while (true) {
                val nextCursor = cursor + 1
                // Only the low 8 bits of the running value are kept, so sums wrap around instead
                // of overflowing.
                resultBuilder[cursor] = value.toByte()
                if (nextCursor == total) {
                    // ISO-8859-1 maps each byte to exactly one character, so the name has one
                    // character per byte built.
                    out[0] = String(resultBuilder, Charsets.ISO_8859_1)
                    return
                }
                val v = poolBytes!![readIndex]
                readIndex++
                cursor = nextCursor
                // Pool bytes are signed, so a step can lower the running value as well as raise
                // it.
                value = v + value
            }
        }
    }

}
