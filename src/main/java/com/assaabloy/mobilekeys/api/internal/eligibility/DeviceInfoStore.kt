/*
 * Stores and reports device and app details, keeping some values in the default preferences file
 * and others in an encrypted preferences file that falls back to the default file when it can't be
 * opened. Several instance methods reach their routine through the static dispatch, whose branch
 * comes from the sum of its two selector ints, so the selector pair decides the operation.
 * Preference keys, file names and other text are rebuilt at run time by decodeString and
 * decodeBlock, whose helper steps are looked up by reflection and cached in ReflectionCache.
 * Construction migrates two older preference files, starts a root check and then updates the
 * shared root flag, in that order.
 */
package com.assaabloy.mobilekeys.api.internal.eligibility

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Build
import android.os.SystemClock
import android.telephony.TelephonyManager

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.internal.InternalMobileKeys
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.statistics.CaughtFailureEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsCollector
import com.assaabloy.mobilekeys.api.internal.util.SecurityUtil
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil
import com.selvarel.stream.IntTriple
import com.selvarel.stream.SboxTables

import java.io.File
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.security.GeneralSecurityException
import java.util.UUID

/**
 * The DataStore overrides are final, so a subclass can add members but can't change these results.
 */
open class DeviceInfoStore(context: Context) : DataStore {

    /**
     * Null until the first getSecurePreferences call; after that it holds either the encrypted
     * preferences or, after a failed open, the default preferences, so a failed open is not
     * retried by this instance.
     */
    private var cachedPreferences: SharedPreferences? = null
    /**
     * Taken once at construction and used as the baseline for getElapsedTime.
     */
    private val creationTime: Long = SystemClock.elapsedRealtime()
    /**
     * Declared above the init block so it is assigned before init runs; Kotlin runs property
     * initializers and init blocks in declaration order, and every step of init reads context.
     */
    private val context: Context = context

    init {
        // The selector sum 745133465 + -745133461 = 4 picks migrateLegacyPreferences, so the
        // migrated values are already in the default preferences before any other method of this
        // instance can read them.
        dispatch(arrayOf<Any?>(this), 745133465, -745133461, System.identityHashCode(this))
        // With a null listener no one hears the outcome; here the call only starts the checker
        // when the shared flag is still unset.
        checkRootDetection(null)
        // Runs after the checker has started, so checkRootDetection above saw the flag as it stood
        // before this call.
        initSecurity()
    }

    companion object {

        /**
         * Byte steps that decodeName subtracts from its running value, one for each output byte
         * after the first.
         */
        private val NAME_TABLE: ByteArray? = byteArrayOf()
        /**
         * Masked with 5 in advance before it becomes decodeName's seed.
         */
        private const val NAME_SEED = 203
        /**
         * Second argument to the reflected per-character call in decodeString, the same for every
         * character.
         */
        private const val CHAR_KEY = 1656209887
        /**
         * Each entry goes through transformKey to form the round keys in decodeBlock; its length
         * also sets how many keys are copied.
         */
        private val KEY_SCHEDULE: IntArray? = intArrayOf()

        /**
         * Resolved once, when the companion is initialized, by calling a reflected static factory
         * with this class; a failure is unwrapped by rethrowCause and so fails class
         * initialization.
         */
        private val LOGGER: Log4KeysLogger = try {
            // Each reflected member in this file is found the same way: look it up in
            // ReflectionCache by a fixed int key, resolve and store it on a miss, then reuse it.
            var factory = ReflectionCache.cache.get(-697036319)
            if (factory == null) {
                factory = (ReflectionCache.loadClass(752, 0.toChar(), 43) as Class<*>)
                    .getMethod("", Class::class.java)
                ReflectionCache.cache.put(-697036319, factory)
            }
            (factory as Method).invoke(null, DeviceInfoStore::class.java) as Log4KeysLogger
        } catch (thrown: Throwable) {
            rethrowCause(thrown)
        }

        // Routes to a routine selected by the sum of both selectors; the salt is not used.
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, salt: Int): Any? {
            // Callers use these sums: 0 for saveString (the else branch), 1 loadSetting, 2
            // getOsVersion, 3 secure preferences, 4 migration, 5 key building, 6 carrier name, 7
            // encrypted file creation; for example 678421630 + -678421623 = 7.
            return when (first + second) {
                1 -> {
                    val store = args[0] as DeviceInfoStore
                    // Reads the same secure key that storeSetting writes or removes; null when it
                    // is absent.
                    store.getSecurePreferences().getString(decodeString(false, 151, 17, 18, "").intern(), null)
                }
                2 -> buildOsVersion(args)
                3 -> openSecurePreferences(args)
                4 -> migrateLegacyPreferences(args)
                5 -> {
                    // StringBuilder.append of a null String adds the text "null", so a null name
                    // still yields a key.
                    val key = args[0] as String?
                    StringBuilder().append(key)
                        .append(decodeString(true, 142, 1, 1, "").intern())
                        .append(decodeString(true, 151, 10, 12, "").intern())
                        .toString()
                }
                6 -> {
                    val store = args[0] as DeviceInfoStore
                    val context = store.context
                    // A missing TelephonyManager or an empty SIM operator name both give the
                    // fallback constant, the same one getAppVersion returns when the package is
                    // not found.
                    val telephony = context.getSystemService(decodeString(true, 154, 1, 5, "").intern()) as TelephonyManager?
                    if (telephony != null && !telephony.simOperatorName.isEmpty()) {
                        telephony.simOperatorName
                    } else {
                        decodeBlock(intArrayOf(), 7).intern()
                    }
                }
                7 -> {
                    val context = args[0] as Context
                    val keyAlias = args[1] as String
                    val fileName = args[2] as String
                    // May throw GeneralSecurityException or IOException, which
                    // getSecurePreferences catches. Pref names use deterministic AES256-SIV so one
                    // name always maps to the same stored key and lookups work; values use
                    // AES256-GCM under a MasterKey built for the given alias.
                    EncryptedSharedPreferences.create(
                        context,
                        fileName,
                        MasterKey.Builder(context, keyAlias).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    )
                }
                else -> {
                    // Reached by saveString with sum 0; it writes the secure key that loadString
                    // reads, while setStoredValue writes that key in the default file. The commit
                    // result is ignored.
                    val store = args[0] as DeviceInfoStore
                    val value = args[1] as String?
                    store.getSecurePreferences().edit().putString(decodeBlock(intArrayOf(), 15).intern(), value).commit()
                    null
                }
            }
        }

        /**
         * A fixed prefix followed by Build.VERSION.RELEASE; args is not read.
         */
        private fun buildOsVersion(args: Array<Any?>): Any? {
            return StringBuilder()
                .append(decodeString(true, 139, 1, 8, "").intern())
                .append(Build.VERSION.RELEASE)
                .toString()
        }

        /**
         * Supplies a fixed key alias and file name, then lets branch 7 create the encrypted file;
         * nothing is cached here.
         */
        private fun openSecurePreferences(args: Array<Any?>): Any? {
            val store = args[0] as DeviceInfoStore
            val createArgs = arrayOfNulls<Any?>(3)
            createArgs[0] = store.context
            createArgs[1] = decodeBlock(intArrayOf(), 19).intern()
            createArgs[2] = decodeBlock(intArrayOf(), 23).intern()
            // dispatch ignores this last argument, so truncating the timestamp to Int has no
            // effect.
            return dispatch(createArgs, 678421630, -678421623, System.currentTimeMillis().toInt()) as SharedPreferences
        }

        // Copies a boolean and a long value from two older preference files into the default
        // preferences, then clears and deletes those files.
        private fun migrateLegacyPreferences(args: Array<Any?>): Any? {
            val store = args[0] as DeviceInfoStore
            val legacyPreferences = store.context.getSharedPreferences(decodeBlock(intArrayOf(), 17).intern(), 0)
            // Each block runs only while its source key exists; since the source file is cleared
            // afterwards, later runs skip it.
            if (legacyPreferences.contains(decodeString(false, 149, 4, 7, "").intern())) {
                val editor = store.getDefaultPreferences().edit()
                val key = decodeString(false, 149, 4, 7, "").intern()
                val source = store.context.getSharedPreferences(decodeBlock(intArrayOf(), 17).intern(), 0)
                // Committed before the source is cleared, so the value sits in the default file
                // before the old copy goes away.
                editor.putBoolean(key, source.getBoolean(decodeString(false, 149, 4, 7, "").intern(), false)).commit()
                store.context.getSharedPreferences(decodeBlock(intArrayOf(), 17).intern(), 0).edit().clear().commit()
                // Removes the leftover backing file; a failed delete is logged, not thrown.
                deleteStoreFile(store.context, decodeBlock(intArrayOf(), 17).intern(), LOGGER)
            }
            val legacyLongPreferences = store.context.getSharedPreferences(decodeString(true, 153, 11, 18, "").intern(), 0)
            if (legacyLongPreferences.contains(decodeString(false, 153, 2, 8, "").intern())) {
                val editor = store.getDefaultPreferences().edit()
                val key = decodeString(false, 153, 2, 8, "").intern()
                val source = store.context.getSharedPreferences(decodeString(true, 153, 11, 18, "").intern(), 0)
                // -1L matches the default that getStoredLong uses for a missing value.
                editor.putLong(key, source.getLong(decodeString(false, 153, 2, 8, "").intern(), -1L)).commit()
                store.context.getSharedPreferences(decodeString(true, 153, 11, 18, "").intern(), 0).edit().clear().commit()
                deleteStoreFile(store.context, decodeString(true, 153, 11, 18, "").intern(), LOGGER)
            }
            return null
        }

        /**
         * Opens the same file as getDefaultPreferences, for callers without an instance; mode 0 is
         * Context.MODE_PRIVATE.
         */
        @JvmStatic
        fun getPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(decodeBlock(intArrayOf(), 20).intern(), 0)
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class, IOException::class)
        fun createEncryptedPreferences(context: Context, keyAlias: String, fileName: String): SharedPreferences {
            return dispatch(arrayOf<Any?>(context, keyAlias, fileName), 678421630, -678421623,
                System.currentTimeMillis().toInt()) as SharedPreferences
        }

        /**
         * Builds the path from the parent of filesDir, a fixed subdirectory and the name plus a
         * fixed suffix. A missing file is a no-op, and a failed delete is logged at info level
         * with the absolute path.
         */
        @JvmStatic
        fun deleteStoreFile(context: Context, name: String?, logger: Log4KeysLogger) {
            val directory = StringBuilder().append(context.filesDir.parent).append(File.separator)
                .append(decodeString(true, 152, 8, 12, "").intern()).toString()
            val fileName = StringBuilder().append(name)
                .append(decodeString(true, 142, 1, 4, "").intern()).toString()
            val file = File(directory, fileName)
            if (file.exists()) {
                if (!file.delete()) {
                    logger.info(decodeString(false, 140, 33, 36, "").intern(), file.absolutePath)
                }
            }
        }

        /**
         * Builds the same name-plus-suffixes key that readLong and storeValue build inline.
         */
        private fun resolveKey(key: String?): String {
            return dispatch(arrayOf<Any?>(key), -1474617015, 1474617020, System.currentTimeMillis().toInt()) as String
        }

        /**
         * Casts the API's mobileKeys to InternalMobileKeys; the collector may be null, in which
         * case the caller skips reporting.
         */
        private fun getStatisticsCollector(): StatisticsCollector? {
            return (MobileKeysApi.getInstance().mobileKeys as InternalMobileKeys).getStatisticsCollector()
        }

        /**
         * Method.invoke and Constructor.newInstance wrap a target's exception in
         * InvocationTargetException; throwing the cause restores the original type. Returning
         * Nothing lets it serve as the value of a catch branch.
         */
        private fun rethrowCause(thrown: Throwable): Nothing {
            throw thrown.cause ?: thrown
        }

        // Decodes an obfuscated string constant.
        private fun decodeString(reverse: Boolean, offset: Int, rotation: Int, length: Int, data: String?): String {
            // Each character code has offset added, truncated to 16 bits, and is mixed with
            // CHAR_KEY by a reflected call; the array is then rotated and, if asked, reversed.
            val chars = data?.toCharArray()
            val state = IntTriple()
            var result = CharArray(length)
            state.second = 0
            // Only advance changes state.second inside the loop, so the loop ends only if that
            // call moves it toward length.
            while (state.second < length) {
                state.third = chars!![state.second].code
                result[state.second] = (offset + state.third).toChar()
                val position = state.second
                val shifted = result[position]
                val mixed = try {
                    var method = ReflectionCache.cache.get(-858023218)
                    if (method == null) {
                        method = (ReflectionCache.loadClass(2624, 31792.toChar(), 17) as Class<*>)
                            .getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.cache.put(-858023218, method)
                    }
                    (method as Method).invoke(null, shifted.code, CHAR_KEY) as Char
                } catch (thrown: Throwable) {
                    rethrowCause(thrown)
                }
                result[position] = mixed
                advance(state)
            }
            // Rotates left by rotation, which must not exceed length: with length 5 and rotation
            // 2, "abcde" becomes "cdeab".
            if (rotation > 0) {
                state.first = rotation
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                System.arraycopy(copy, 0, result, length - state.first, state.first)
                System.arraycopy(copy, state.first, result, 0, length - state.first)
            }
            // Reverses the rotated chars, so "cdeab" becomes "baedc".
            if (reverse) {
                val reversed = CharArray(length)
                state.second = 0
                while (state.second < length) {
                    reversed[state.second] = result[length - state.second - 1]
                    advance(state)
                }
                result = reversed
            }
            return String(result)
        }

        /**
         * Invokes a reflected static method with state in both arguments; its name comes from
         * decodeName.
         */
        private fun advance(state: IntTriple) {
            try {
                var method = ReflectionCache.cache.get(-1912469676)
                if (method == null) {
                    val owner = ReflectionCache.loadClass(1908, 0.toChar(), 20) as Class<*>
                    val seed = (NAME_SEED and 5).toByte()
                    val negated = (-seed).toByte()
                    method = owner.getMethod(decodeName(seed, negated.toInt(), (negated + 1).toByte().toInt()),
                        Any::class.java, Any::class.java)
                    ReflectionCache.cache.put(-1912469676, method)
                }
                (method as Method).invoke(null, state, state)
            } catch (thrown: Throwable) {
                rethrowCause(thrown)
            }
        }

        // Decodes a block-enciphered string constant.
        private fun decodeBlock(data: IntArray, length: Int): String {
            val block = SboxTables()
            val quad = CharArray(4)
            val output = CharArray(data.size * 2)
            // keys sets keyCount, and source supplies the values copied into schedule; both go
            // through the same transformKey pass.
            var keys = KEY_SCHEDULE
            if (keys != null) {
                val transformed = IntArray(keys.size)
                for (index in keys.indices) {
                    transformed[index] = transformKey(keys[index])
                }
                keys = transformed
            }
            val keyCount = keys!!.size
            val schedule = IntArray(keyCount)
            var source = KEY_SCHEDULE
            if (source != null) {
                val transformed = IntArray(source.size)
                for (index in source.indices) {
                    transformed[index] = transformKey(source[index])
                }
                source = transformed
            }
            System.arraycopy(source, 0, schedule, 0, keyCount)
            block.index = 0
            while (block.index < data.size) {
                // Each block takes two ints, splits them into four 16-bit chars and rejoins them
                // as two 32-bit halves.
                quad[0] = (data[block.index] shr 16).toChar()
                quad[1] = data[block.index].toChar()
                quad[2] = (data[block.index + 1] shr 16).toChar()
                quad[3] = data[block.index + 1].toChar()
                block.left = (quad[0].code shl 16) + quad[1].code
                block.right = (quad[2].code shl 16) + quad[3].code
                // Reversed here and again after the block, so each block starts from the same
                // schedule as long as reverse undoes itself.
                SboxTables.reverse(schedule)
                // Sixteen rounds: xor a round key into the left half, mix it with roundFunction,
                // let feistelStep combine it, then swap the halves.
                for (round in 0 until 16) {
                    block.left = block.left xor schedule[round]
                    val mixed = SboxTables.roundFunction(block.left)
                    val next = feistelStep(block, mixed)
                    block.left = block.right
                    block.right = next
                }
                // Undoes the last round's swap and xors in schedule[16] and schedule[17], so the
                // schedule needs at least 18 entries.
                val swap = block.left
                block.left = block.right
                block.right = swap
                block.right = block.right xor schedule[16]
                block.left = block.left xor schedule[17]
                // ushr splits each half into two 16-bit chars without sign fill.
                quad[0] = (block.left ushr 16).toChar()
                quad[1] = block.left.toChar()
                quad[2] = (block.right ushr 16).toChar()
                quad[3] = block.right.toChar()
                SboxTables.reverse(schedule)
                // Each block of two ints gives four chars at block.index * 2; the block at index 2
                // fills output[4..7], which assumes advanceBlock moves the index on by two.
                output[block.index * 2] = quad[0]
                output[block.index * 2 + 1] = quad[1]
                output[block.index * 2 + 2] = quad[2]
                output[block.index * 2 + 3] = quad[3]
                advanceBlock(block)
            }
            // The output holds data.size * 2 chars; length picks the prefix to return and must not
            // exceed that.
            return String(output, 0, length)
        }

        /**
         * Passes one schedule entry through a reflected static Int-to-Int method.
         */
        private fun transformKey(value: Int): Int {
            try {
                var method = ReflectionCache.cache.get(463610232)
                if (method == null) {
                    method = (ReflectionCache.loadClass(922, 0.toChar(), 17) as Class<*>)
                        .getMethod("", Int::class.javaPrimitiveType)
                    ReflectionCache.cache.put(463610232, method)
                }
                return (method as Method).invoke(null, value) as Int
            } catch (thrown: Throwable) {
                rethrowCause(thrown)
            }
        }

        /**
         * Reflected call that receives the block state and the mixed round value and returns the
         * new right half.
         */
        private fun feistelStep(block: SboxTables, mixed: Int): Int {
            try {
                var method = ReflectionCache.cache.get(-1767166647)
                if (method == null) {
                    method = (ReflectionCache.loadClass(181, 18064.toChar(), 53) as Class<*>)
                        .getMethod("", Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                    ReflectionCache.cache.put(-1767166647, method)
                }
                return (method as Method).invoke(null, block, mixed, block, block) as Int
            } catch (thrown: Throwable) {
                rethrowCause(thrown)
            }
        }

        /**
         * Reflected call that moves block.index on to the next block; its name comes from
         * decodeName.
         */
        private fun advanceBlock(block: SboxTables) {
            try {
                var method = ReflectionCache.cache.get(-1262417949)
                if (method == null) {
                    val owner = ReflectionCache.loadClass(1761, 0.toChar(), 19) as Class<*>
                    val seed: Byte = 0
                    val previous = (seed - 1).toByte()
                    method = owner.getMethod(decodeName(seed, previous.toInt(), (previous + 1).toByte().toInt()),
                        Any::class.java, Any::class.java)
                    ReflectionCache.cache.put(-1262417949, method)
                }
                (method as Method).invoke(null, block, block)
            } catch (thrown: Throwable) {
                rethrowCause(thrown)
            }
        }

        // Decodes the name of a method that is looked up reflectively.
        private fun decodeName(seed: Byte, offset: Int, half: Int): String {
            // The output holds 1 - 2 * half bytes and the loop stops when index reaches -2 * half;
            // for example, half = -1 gives three bytes, with two table entries subtracted from the
            // running value between them.
            var value = 117 - seed * 51
            val table = NAME_TABLE
            val doubled = half * 2
            var position = offset + 4
            val out = ByteArray(1 - doubled)
            val last = 0 - doubled
            var index = -1
            if (table == null) {
                value += -position
                index = -1
            }
            while (true) {
                index++
                position++
                out[index] = value.toByte()
                if (index == last) {
                    return String(out, Charsets.ISO_8859_1)
                }
                value += -table!![position]
            }
        }
    }

    /**
     * Runs the same migration as the constructor; once the legacy keys are gone, a repeat call
     * does nothing.
     */
    private fun migratePreferences() {
        dispatch(arrayOf<Any?>(this), 745133465, -745133461, System.identityHashCode(this))
    }

    /**
     * Opens a fresh encrypted file on each call, without the cache or the fallback, so its
     * exceptions reach the caller.
     */
    private fun createSecurePreferences(): SharedPreferences {
        return dispatch(arrayOf<Any?>(this), 1350733881, -1350733878, System.identityHashCode(this)) as SharedPreferences
    }

    private fun getSecurePreferences(): SharedPreferences {
        cachedPreferences?.let { return it }
        val created = try {
            dispatch(arrayOf<Any?>(this), 1350733881, -1350733878, System.identityHashCode(this)) as SharedPreferences
        } catch (e: Exception) {
            // Only these two checked types trigger the fallback; any other exception propagates
            // and leaves the cache null, so the next call tries again.
            if (e !is GeneralSecurityException && e !is IOException) throw e
            val collector = getStatisticsCollector()
            LOGGER.error(decodeString(false, 140, 41, 64, "").intern(), e)
            collector?.report(CaughtFailureEvent(e, CaughtFailureEvent.Category.ERROR))
            // From here on, for this instance, every secure read and write goes to the default
            // file.
            val fallback = getDefaultPreferences()
            cachedPreferences = fallback
            return fallback
        }
        cachedPreferences = created
        return created
    }

    private fun getDefaultPreferences(): SharedPreferences {
        return context.getSharedPreferences(decodeBlock(intArrayOf(), 20).intern(), 0)
    }

    /**
     * SharedPreferences keeps listeners through weak references, so the caller has to keep its own
     * reference for callbacks to continue.
     */
    fun registerPreferenceListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        getDefaultPreferences().registerOnSharedPreferenceChangeListener(listener)
    }

    final override fun getPlatform(): String? {
        return decodeString(true, 96, 3, 8, "").intern()
    }

    final override fun supportsBle(): Boolean {
        return BleSupportHelper.supportsBle(context)
    }

    final override fun hasFeature(): Boolean {
        // True only if the package manager reports the one fixed feature name.
        return context.packageManager.hasSystemFeature(decodeString(false, 144, 8, 24, "").intern())
    }

    final override fun getAppVersion(): String? {
        val versionName = try {
            // Flags 0 ask for the basic package info; versionName may still be null.
            context.packageManager.getPackageInfo(decodeString(true, 148, 14, 37, "").intern(), 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            return decodeBlock(intArrayOf(), 7).intern()
        }
        return versionName
    }

    final override fun getManufacturer(): String? {
        return Build.MANUFACTURER
    }

    final override fun getModel(): String? {
        return Build.MODEL
    }

    final override fun getStoredLong(): Long {
        // Returns -1L when absent; this is the key that migration fills from the older long file.
        return getDefaultPreferences().getLong(decodeString(false, 153, 2, 8, "").intern(), -1L)
    }

    final override fun setStoredValue(value: String?) {
        getDefaultPreferences().edit().putString(decodeBlock(intArrayOf(), 15).intern(), value).commit()
    }

    final override fun getStoredValue(): String? {
        // Reads the default file, while loadString reads the same key name from the secure file.
        return getDefaultPreferences().getString(decodeBlock(intArrayOf(), 15).intern(), null)
    }

    final override fun getShortCode(): String? {
        return decodeString(false, 118, 1, 3, "").intern()
    }

    final override fun checkRootDetection(listener: RootCheckListener?) {
        if (!RootCheckState.rootChecked) {
            try {
                var constructor = ReflectionCache.cache.get(696245114)
                if (constructor == null) {
                    constructor = (ReflectionCache.loadClass(136, 0.toChar(), 45) as Class<*>)
                        .getDeclaredConstructor(Context::class.java, RootCheckListener::class.java)
                    ReflectionCache.cache.put(696245114, constructor)
                }
                // Builds the checker through a reflected constructor and starts it through a
                // reflected no-arg method; on this path the listener goes to the checker and is
                // not called here.
                val checker = (constructor as Constructor<*>).newInstance(context, listener)
                var start = ReflectionCache.cache.get(1888659244)
                if (start == null) {
                    start = (ReflectionCache.loadClass(136, 0.toChar(), 45) as Class<*>).getMethod("")
                    ReflectionCache.cache.put(1888659244, start)
                }
                (start as Method).invoke(checker)
                return
            } catch (thrown: Throwable) {
                rethrowCause(thrown)
            }
        }
        // The flag is already set, so the listener hears true at once.
        listener?.onRootCheckCompleted(true)
    }

    final override fun initSecurity() {
        // Sets the shared flag only when SecurityUtil reports the device compromised; it is never
        // cleared here.
        if (!RootCheckState.rootChecked && SecurityUtil.isCompromised(context)) {
            RootCheckState.markRootChecked()
        }
    }

    final override fun isRooted(): Boolean {
        // Reports the shared RootCheckState flag, which all instances read.
        return RootCheckState.rootChecked
    }

    final override fun isNfcEnabled(): Boolean {
        // False when there is no NfcManager, no default adapter, or the adapter is off.
        val manager = context.getSystemService(decodeString(true, 150, 3, 3, "").intern()) as NfcManager?
        if (manager != null) {
            val adapter: NfcAdapter? = manager.defaultAdapter
            if (adapter != null) {
                if (!adapter.isEnabled) {
                    return false
                }
                return true
            }
        }
        return false
    }

    final override fun isHceEnabled(): Boolean {
        // Reports whether HceService is enabled as a component of this app.
        return AndroidComponentUtil.isComponentEnabled(context, HceService::class.java)
    }

    final override fun storeSetting(value: String?) {
        // A null value removes the key instead of storing null.
        if (value == null) {
            getSecurePreferences().edit().remove(decodeString(false, 151, 17, 18, "").intern()).commit()
            return
        }
        getSecurePreferences().edit().putString(decodeString(false, 151, 17, 18, "").intern(), value).commit()
    }

    final override fun readLong(name: String?): Long {
        // The name is joined with two fixed suffixes to form the key; -1L is returned when the key
        // is absent.
        return getDefaultPreferences().getLong(
            dispatch(arrayOf<Any?>(name), -1474617015, 1474617020, System.currentTimeMillis().toInt()) as String, -1L)
    }

    final override fun storeValue(name: String?, value: Long) {
        getDefaultPreferences().edit().putLong(
            dispatch(arrayOf<Any?>(name), -1474617015, 1474617020, System.currentTimeMillis().toInt()) as String, value)
            .commit()
    }

    final override fun loadString(): String? {
        return getSecurePreferences().getString(decodeBlock(intArrayOf(), 15).intern(), null)
    }

    final override fun getUuid(): String? {
        return getSecurePreferences().getString(decodeString(false, 123, 2, 12, "").intern(), null)
    }

    final override fun generateUuid(): String? {
        val uuid = UUID.randomUUID().toString()
        // Replaces any stored UUID with a new random one on each call; commit writes it
        // synchronously.
        getSecurePreferences().edit().putString(decodeString(false, 123, 2, 12, "").intern(), uuid).commit()
        return uuid
    }

    final override fun clearUuid() {
        getSecurePreferences().edit().remove(decodeString(false, 123, 2, 12, "").intern()).commit()
    }

    final override fun setSecureValue(value: String?) {
        getSecurePreferences().edit().putString(decodeBlock(intArrayOf(), 19).intern(), value).commit()
    }

    final override fun getSecureValue(): String? {
        return getSecurePreferences().getString(decodeBlock(intArrayOf(), 19).intern(), null)
    }

    final override fun loadBoolean(): Boolean {
        // False when the key is absent.
        return getDefaultPreferences().getBoolean(decodeString(false, 150, 4, 15, "").intern(), false)
    }

    final override fun getElapsedTime(): Long {
        // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes, so the
        // result is the milliseconds since construction.
        return SystemClock.elapsedRealtime() - creationTime
    }

    final override fun saveString(value: String?) {
        // Sum 0 reaches dispatch's else branch, which writes to the secure file.
        dispatch(arrayOf<Any?>(this, value), -1605202454, 1605202454, System.identityHashCode(this))
    }

    final override fun loadSetting(): String? {
        // Sum 1 reads the secure key that storeSetting manages.
        return dispatch(arrayOf<Any?>(this), 1426239742, -1426239741, System.identityHashCode(this)) as String?
    }

    final override fun getCarrierName(): String? {
        // Sum 6 returns the SIM operator name or the fallback constant.
        return dispatch(arrayOf<Any?>(this), -1817022967, 1817022973, System.identityHashCode(this)) as String?
    }

    final override fun getOsVersion(): String? {
        // Sum 2 returns the fixed prefix joined with the OS release.
        return dispatch(arrayOf<Any?>(this), 286275932, -286275930, System.identityHashCode(this)) as String?
    }
}
