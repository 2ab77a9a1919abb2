/*
 * Persists analytics state in one private SharedPreferences file per key prefix. It holds a single
 * JSON document under one key, long counters under keys that share a common prefix, and a random
 * instance id created when the file is first opened. The key names are built in the constructor by
 * decode. The file is opened lazily on first access through the preferences getter, whose delegate
 * gets the context through dispatch. The json getter also goes through dispatch, which chooses its
 * branch from the sum of its two selector ints, and companion counters advanced modulo 128 are
 * shared by every instance.
 */
package com.assaabloy.mobilekeys.api.analytics.storage

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.ImageFormat
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.selvarel.stream.CharIndex
import com.selvarel.stream.Header
import org.json.JSONObject
import java.lang.reflect.Method
import java.util.UUID

/**
 * Implements KeyValueStore on top of SharedPreferences. The context is kept so the file can be
 * opened lazily, and keyPrefix is appended to a decoded base name, so stores built with different
 * prefixes use separate files.
 */
class SharedPreferencesStorage(private val context: Context, private val keyPrefix: String) : KeyValueStore {
    /**
     * Decoded base name followed by keyPrefix; openPreferences uses it as the SharedPreferences
     * file name.
     */
    private val prefsName: String
    /**
     * Key under which the whole JSON document is stored as one string; putJson, removeJsonKey and
     * dispatch all read or write it.
     */
    private val jsonKey: String
    /**
     * Marker that sets long entries apart from the other keys in the same file: putLong and
     * removeLong prepend it, and longs filters on it and strips it.
     */
    private val entryPrefix: String
    /**
     * Key of the instance id string that openPreferences writes when it is missing.
     */
    private val instanceIdKey: String
    /**
     * Lazy, so the constructor does no disk access; the default lazy mode is synchronized, so the
     * file is opened once even if several threads touch it first at the same time.
     */
    private val preferencesDelegate: Lazy<SharedPreferences>

    init {
        val builder = StringBuilder()
        val prefsOut = arrayOfNulls<Any>(1)
        // Each key name is decoded into a one-slot array and then interned; prefsName and
        // instanceIdKey must be set before the delegate resolves, because openPreferences reads
        // both.
        decode((ImageFormat.getBitsPerPixel(0) + 42).toByte(), "", 12 - (ViewConfiguration.getKeyRepeatTimeout() shr 16), prefsOut)
        prefsName = builder.append((prefsOut[0] as String).intern()).append(keyPrefix).toString()
        val jsonOut = arrayOfNulls<Any>(1)
        decode((MotionEvent.axisFromString("") + 88).toByte(), "", 16 - View.MeasureSpec.makeMeasureSpec(0, 0), jsonOut)
        jsonKey = (jsonOut[0] as String).intern()
        val entryOut = arrayOfNulls<Any>(1)
        decode((49 - View.MeasureSpec.getSize(0)).toByte(), "", 13 - (ViewConfiguration.getMaximumFlingVelocity() shr 16), entryOut)
        entryPrefix = (entryOut[0] as String).intern()
        val instanceOut = arrayOfNulls<Any>(1)
        decode(((ViewConfiguration.getEdgeSlop() shr 16) + 114).toByte(), "", 11 - Color.alpha(0), instanceOut)
        instanceIdKey = (instanceOut[0] as String).intern()
        preferencesDelegate = lazy {
            // The selectors -634270622 and 634270622 sum to 0, so dispatch takes its context
            // branch and returns this instance's context; the clock value passed as salt does not
            // affect the branch.
            preferencesOf(this, dispatch(arrayOf<Any?>(this), -634270622, 634270622, System.currentTimeMillis().toInt()) as Context)
        }
    }

    /**
     * The selectors -2058149348 and 2058149349 sum to 1, so dispatch reads and parses the stored
     * string. Each read builds a new JSONObject, so changes to the returned object are not stored
     * until putJson is called.
     */
    override val json: JSONObject
        get() = dispatch(arrayOf<Any?>(this), -2058149348, 2058149349, System.identityHashCode(this)) as JSONObject

    /**
     * Rebuilds the map from every stored entry on each call. The JSON string and the instance id
     * are skipped by the prefix test, so only entries written by putLong are returned.
     */
    override val longs: Map<String, Long>
        get() {
            val longs = HashMap<String, Long>()
            val iterator = preferences.all.entries.iterator()
            while (iterator.hasNext()) {
                // These counter updates only move the shared companion fields; the contents of the
                // returned map do not depend on them.
                val step = flowCounter + 75
                flowToggle = step % 128
                val entry = iterator.next()
                val key = entry.key
                // Because the key starts with entryPrefix, replaceFirst removes that leading copy,
                // so the key entryPrefix + "visits" becomes "visits". The value is parsed from its
                // string form, so a non-numeric value under the prefix makes toLong throw
                // NumberFormatException.
                if (key.startsWith(entryPrefix)) {
                    longs[key.replaceFirst(entryPrefix, "")] = entry.value.toString().toLong()
                }
                val after = flowToggle + 53
                flowCounter = after % 128
            }
            val finalStep = flowToggle + 103
            flowCounter = finalStep % 128
            return longs
        }

    /**
     * openPreferences writes the id when the file is first opened, so a read after preferences
     * resolves normally finds it; the !! throws NullPointerException if the entry has been
     * removed.
     */
    override val instanceId: String
        get() {
            val step = flowCounter + 111
            flowToggle = step % 128
            if (step % 2 == 0) {
                preferences.getString(instanceIdKey, null)!!
                throw NullPointerException()
            }
            val value = preferences.getString(instanceIdKey, null)
            return value!!
        }

    /**
     * commit writes synchronously and its boolean result is ignored. The stored key entryPrefix +
     * key is what longs later strips back to key.
     */
    override fun putLong(key: String, value: Long) {
        preferences.edit().putLong(entryPrefix + key, value).commit()
        val step = flowCounter + 35
        flowToggle = step % 128
    }

    /**
     * Uses the same prefixed key form as putLong; removing a key that was never stored leaves the
     * file unchanged.
     */
    override fun removeLong(key: String) {
        preferences.edit().remove(entryPrefix + key).commit()
        val step = flowCounter + 101
        flowToggle = step % 128
        if (step % 2 == 0) {
            throw NullPointerException()
        }
    }

    /**
     * Overwrites the whole stored document with json.toString(), so keys that were stored before
     * but are absent from json are lost.
     */
    override fun putJson(json: JSONObject) {
        val step = flowToggle + 77
        flowCounter = step % 128
        preferences.edit().putString(jsonKey, json.toString()).commit()
        if (step % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
        val after = flowCounter + 89
        flowToggle = after % 128
    }

    /**
     * Does a read-modify-write: it loads the current document through the json getter, drops key
     * and writes the full string back. JSONObject.remove does nothing for a missing key, but the
     * document is still rewritten.
     */
    override fun removeJsonKey(key: String) {
        val step = flowToggle + 73
        flowCounter = step % 128
        val json: JSONObject = this.json
        json.remove(key)
        preferences.edit().putString(jsonKey, json.toString()).commit()
        if (step % 2 == 0) {
            val after = flowCounter + 49
            flowToggle = after % 128
            if (after % 2 == 0) {
                throw NullPointerException()
            }
            return
        }
        throw NullPointerException()
    }

    /**
     * The first access resolves preferencesDelegate, which opens the file and may write the
     * instance id; every later access returns the same SharedPreferences object.
     */
    private val preferences: SharedPreferences
        get() {
            val step = flowToggle + 61
            flowCounter = step % 128
            val value = preferencesDelegate.value
            if (step % 2 != 0) {
                throw ArithmeticException("/ by zero")
            }
            val after = flowCounter + 41
            flowToggle = after % 128
            return value
        }

    // Opens the backing preferences and assigns an instance id on first use.
    private fun openPreferences(context: Context): SharedPreferences {
        // Mode 0 is Context.MODE_PRIVATE. The file name includes keyPrefix, so each prefix gets
        // its own instance id.
        val prefs = context.getSharedPreferences(prefsName, 0)
        // A new random UUID is written only when no id is stored, so once committed the id stays
        // the same across process restarts.
        if (prefs.getString(instanceIdKey, null) == null) {
            val step = flowToggle + 115
            flowCounter = step % 128
            prefs.edit().putString(instanceIdKey, UUID.randomUUID().toString()).commit()
            val after = flowToggle + 11
            flowCounter = after % 128
        }
        return prefs
    }

    /**
     * Companion fields are shared by all instances. The name table, alphabet, grid seed and masks
     * feed the decoders, and the two counter pairs are advanced by fixed constants modulo 128,
     * which keeps them in 0..127.
     */
    companion object {
        private var nameBytes: ByteArray? = null
        private var nameBase: Int = 0
        private var cipherCounter: Int = 0
        private var cipherToggle: Int = 0
        private var flowCounter: Int = 0
        private var flowToggle: Int = 0
        private var alphabet: CharArray? = null
        private var gridSeed: Char = '\u0000'
        private var charMask: Char = '\u0000'
        private var intMask: Int = 0
        private var longMask: Long = 0L

        /**
         * Runs once when the class is first initialized, before any constructor's decode calls
         * read alphabet, gridSeed or the masks.
         */
        init {
            initNameTable()
            cipherCounter = 0
            cipherToggle = 1
            flowCounter = 0
            flowToggle = 1
            alphabet = charArrayOf()
            gridSeed = '\u556d'
            charMask = '\u26b8'
            intMask = -258088679
            longMask = -6887075729790607079L
        }

        // Returns the context when the selectors sum to anything but 1, otherwise the stored JSON.
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, salt: Int): Any? {
            // firstOnly holds the bits set in first but not in second, and secondOnly the bits set
            // in second but not in first.
            val firstOnly = (first.inv() or second).inv()
            val notSecond = second.inv()
            val secondOnly = (notSecond or first).inv()
            // The condition below reduces to first + second. With x = first xor second, the two OR
            // terms add up to 2x + (first and second), and the weights then cancel to x + 2(first
            // and second), which is first + second. salt drops out entirely.
            val result: Any?
            if (first * 399 + second * 399 + (firstOnly or secondOnly or (notSecond or salt).inv()) * 398 +
                (first or second) * -1194 + ((salt.inv() or notSecond).inv() or firstOnly or secondOnly) * 398 != 1
            ) {
                // Any sum other than 1 lands here, for example -634270622 + 634270622 = 0 from the
                // constructor's delegate and from contextOf.
                result = readContext(args)
            } else {
                // args[0] must be a SharedPreferencesStorage; any other value makes the cast throw
                // ClassCastException.
                val storage = args[0] as SharedPreferencesStorage
                val preferences = storage.preferences
                val key = storage.jsonKey
                val offset = TextUtils.getOffsetBefore("", 0)
                val mask = (Color.rgb(0, 0, 0) + 16825122).toChar()
                val fallback = arrayOfNulls<Any>(1)
                // The default passed to getString is produced by decodeKeyed and is used only
                // while no JSON document has been stored.
                decodeKeyed("", "", offset, mask, "", fallback)
                val stored = preferences.getString(key, (fallback[0] as String).intern())
                // JSONObject parses the stored text and throws JSONException if it is not a valid
                // JSON object.
                val json = JSONObject(stored!!)
                val step = flowToggle + 63
                flowCounter = step % 128
                result = json
            }
            return result
        }

        private fun readContext(args: Array<Any?>): Any? {
            // Serves the context branch of dispatch and returns the context given to the
            // constructor.
            val storage = args[0] as SharedPreferencesStorage
            val step = flowCounter + 55
            flowToggle = step % 128
            val context = storage.context
            if (step % 2 == 0) {
                throw NullPointerException()
            }
            return context
        }

        /**
         * Called by the lazy delegate to open the file for storage with the supplied context.
         */
        @JvmStatic
        fun preferencesOf(storage: SharedPreferencesStorage, context: Context): SharedPreferences {
            val step = flowToggle + 55
            flowCounter = step % 128
            if (step % 2 != 0) {
                storage.openPreferences(context)
                throw NullPointerException()
            }
            return storage.openPreferences(context)
        }

        @JvmStatic
        fun contextOf(storage: SharedPreferencesStorage): Context {
            // Uses the same selectors as the constructor's delegate, which sum to 0, so it returns
            // the storage's own context.
            return dispatch(arrayOf<Any?>(storage), -634270622, 634270622, System.currentTimeMillis().toInt()) as Context
        }

        // Decodes an obfuscated string into out[0] using a keyed character stream.
        private fun decodeKeyed(key: String?, seed: String?, keyOffset: Int, seedMask: Char, input: String?, out: Array<Any?>) {
            // Each input char yields one output char at the same position, so the result is
            // exactly as long as input. The seed and key are copied into working arrays that the
            // loop then changes.
            val inputChars = input?.toCharArray()
            val seedChars: CharArray?
            if (seed != null) {
                val step = cipherCounter + 65
                cipherToggle = step % 128
                seedChars = seed.toCharArray()
                if (step % 2 == 0) {
                    throw ArithmeticException("/ by zero")
                }
                val after = cipherCounter + 119
                cipherToggle = after % 128
            } else {
                seedChars = null
            }
            val keyChars = key?.toCharArray()
            val state = CharIndex()
            val seedLength = seedChars!!.size
            val seedCopy = CharArray(seedLength)
            val keyLength = keyChars!!.size
            val keyCopy = CharArray(keyLength)
            System.arraycopy(seedChars, 0, seedCopy, 0, seedLength)
            System.arraycopy(keyChars, 0, keyCopy, 0, keyLength)
            // Before the loop, seedCopy[0] is xored with seedMask and keyCopy[2] is raised by
            // keyOffset, so both parameters affect the stream from the first step on. Slots 0 and
            // 2 of the copies must exist.
            seedCopy[0] = (seedCopy[0].code xor seedMask.code).toChar()
            keyCopy[2] = (keyCopy[2].code + keyOffset.toChar().code).toChar()
            val inputLength = inputChars!!.size
            val output = CharArray(inputLength)
            state.index = 0
            while (state.index < inputLength) {
                // Each step's two indices come from reflected methods that take the CharIndex
                // state. firstIndex picks the key char, and secondIndex picks the seed and key
                // slots rewritten below.
                val firstIndex = try {
                    val indexArgs = arrayOf<Any?>(state)
                    // Each reflected method is resolved only once: the class is loaded through
                    // ReflectionCache.loadClass, the method is looked up by its decoded name, and
                    // the result is stored in methodCache under a fixed int key so later steps and
                    // calls skip the lookup.
                    var method = ReflectionCache.methodCache.get(386230242)
                    if (method == null) {
                        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                        val type = ReflectionCache.loadClass(
                            View.MeasureSpec.makeMeasureSpec(0, 0) + 2126,
                            (1 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)).toChar(),
                            TextUtils.lastIndexOf("", '0', 0) + 20
                        ) as Class<*>
                        val zero: Byte = 0
                        val name = arrayOfNulls<Any>(1)
                        decodeName(zero, (zero.toInt() or 0xb).toShort(), zero.toShort(), name)
                        method = type.getMethod(name[0] as String, Any::class.java)
                        ReflectionCache.methodCache.put(386230242, method)
                    }
                    (method as Method).invoke(null, *indexArgs) as Int
                } catch (e: Throwable) {
                    // Method.invoke wraps anything the target throws in InvocationTargetException;
                    // rethrowing the cause passes the original exception on to the caller.
                    throw e.cause ?: e
                }
                val secondIndex = try {
                    val indexArgs = arrayOf<Any?>(state)
                    var method = ReflectionCache.methodCache.get(-1684721868)
                    if (method == null) {
                        val complexToFloat = TypedValue.complexToFloat(0)
                        method = (ReflectionCache.loadClass(
                            973 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1),
                            ((ViewConfiguration.getLongPressTimeout() shr 16) + 36902).toChar(),
                            16 - View.getDefaultSize(0, 0)
                        ) as Class<*>).getMethod("", Any::class.java)
                        ReflectionCache.methodCache.put(-1684721868, method)
                    }
                    (method as Method).invoke(null, *indexArgs) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The seed char is taken from slots 0 to 3 in turn through state.index % 4 and
                // scaled by 32718. It is then passed with the key char to the reflected method
                // that advances the state.
                val mixedSeed = seedCopy[state.index % 4].code * 32718
                val keyChar = keyCopy[firstIndex]
                try {
                    val advanceArgs = arrayOf<Any?>(state, mixedSeed, keyChar.code)
                    var method = ReflectionCache.methodCache.get(-1527941699)
                    if (method == null) {
                        val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                        val uptimeMillis = SystemClock.uptimeMillis()
                        val type = ReflectionCache.loadClass(
                            1727 - (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1),
                            (839 - (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1)).toChar(),
                            17 - View.MeasureSpec.getSize(0)
                        ) as Class<*>
                        val zero: Byte = 0
                        val name = arrayOfNulls<Any>(1)
                        decodeName(zero, (zero.toInt() or 7).toShort(), zero.toShort(), name)
                        method = type.getMethod(name[0] as String, Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.methodCache.put(-1527941699, method)
                    }
                    (method as Method).invoke(null, *advanceArgs)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val mixedSecond = seedCopy[secondIndex].code * 32718
                val nextKeyChar = keyCopy[firstIndex]
                val mixed = try {
                    val mixArgs = arrayOf<Any?>(mixedSecond, nextKeyChar.code)
                    var method = ReflectionCache.methodCache.get(-201115866)
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            TextUtils.lastIndexOf("", '0', 0, 0) + 906,
                            (25708 - View.getDefaultSize(0, 0)).toChar(),
                            17 - KeyEvent.normalizeMetaState(0)
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.methodCache.put(-201115866, method)
                    }
                    (method as Method).invoke(null, *mixArgs) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Feedback step: the mixed char replaces keyCopy[secondIndex] and the state's
                // letter replaces seedCopy[secondIndex]. Later steps therefore depend on earlier
                // ones, so chars must be processed in order from index 0.
                keyCopy[secondIndex] = mixed
                seedCopy[secondIndex] = state.letter
                val position = state.index
                val current = inputChars[state.index]
                // The output char is the updated seed char xored with the input char and with
                // three values derived from the companion masks. The xor is done on Long and cut
                // to its low 16 bits by toInt().toChar().
                output[position] = ((seedCopy[secondIndex].code xor current.code).toLong()
                    xor (longMask xor 0xa06c311cf09de119uL.toLong())
                    xor (intMask.toLong() xor 0xa06c311cf09de119uL.toLong()).toInt().toLong()
                    xor (charMask.code.toLong() xor 0xa06c311cf09de119uL.toLong()).toInt().toChar().code.toLong()).toInt().toChar()
                state.index++
            }
            out[0] = String(output)
        }

        // Decodes an obfuscated string into out[0] using a character-pair grid.
        private fun decode(shift: Byte, input: String?, length: Int, out: Array<Any?>) {
            // Works in four stages: it may transform the alphabet char by char, derives the grid
            // width from gridSeed, substitutes the input two chars at a time through the grid, and
            // finally xors every char with 0x359a.
            val inputChars = input?.toCharArray()
            val pair = Header()
            // When alphabet is non-null, each of its chars goes through the reflected per-char
            // method to form the grid table used for lookups. With the empty array set in the
            // companion init, the loop runs zero times.
            var table = alphabet
            if (table != null) {
                val step = cipherToggle + 33
                cipherCounter = step % 128
                val tableLength = table.size
                val decoded = CharArray(tableLength)
                var position = 0
                while (position < tableLength) {
                    val inner = cipherCounter + 97
                    cipherToggle = inner % 128
                    if (inner % 2 == 0) {
                        val raw = table[position]
                        val decodedChar = try {
                            val charArgs = arrayOf<Any?>(raw.code)
                            var method = ReflectionCache.methodCache.get(-1133624659)
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    1653 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                                    (TextUtils.lastIndexOf("", '0') + 62042).toChar(),
                                    (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 18
                                ) as Class<*>
                                val zero: Byte = 0
                                val three = (zero + 3).toByte()
                                val name = arrayOfNulls<Any>(1)
                                decodeName(zero, three.toShort(), (three - 3).toByte().toShort(), name)
                                method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                ReflectionCache.methodCache.put(-1133624659, method)
                            }
                            (method as Method).invoke(null, *charArgs) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[position] = decodedChar
                        position = position shl 1
                        continue
                    }
                    val raw = table[position]
                    val decodedChar = try {
                        val charArgs = arrayOf<Any?>(raw.code)
                        var method = ReflectionCache.methodCache.get(-1133624659)
                        if (method == null) {
                            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                            val type = ReflectionCache.loadClass(
                                KeyEvent.getDeadChar(0, 0) + 1653,
                                (62042 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)).toChar(),
                                MotionEvent.axisFromString("") + 19
                            ) as Class<*>
                            val zero: Byte = 0
                            val three = (zero + 3).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(zero, three.toShort(), (three - 3).toByte().toShort(), name)
                            method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache.put(-1133624659, method)
                        }
                        (method as Method).invoke(null, *charArgs) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    decoded[position] = decodedChar
                    position++
                }
                table = decoded
            }
            val seed = gridSeed
            // The grid width is the char that the same per-char method returns for gridSeed; table
            // slots are addressed as row * width + column.
            val gridWidth = try {
                val charArgs = arrayOf<Any?>(seed.code)
                var method = ReflectionCache.methodCache.get(-1133624659)
                if (method == null) {
                    val type = ReflectionCache.loadClass(
                        1653 - View.MeasureSpec.makeMeasureSpec(0, 0),
                        (AndroidCharacter.getMirror('0').code + 61993).toChar(),
                        View.combineMeasuredStates(0, 0) + 18
                    ) as Class<*>
                    val zero: Byte = 0
                    val three = (zero + 3).toByte()
                    val name = arrayOfNulls<Any>(1)
                    decodeName(zero, three.toShort(), (three - 3).toByte().toShort(), name)
                    method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                    ReflectionCache.methodCache.put(-1133624659, method)
                }
                (method as Method).invoke(null, *charArgs) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val result = CharArray(length)
            val pairEnd: Int
            // With an odd length the last char has no partner, so it is only shifted down by
            // shift. For example, length 7 gives pairEnd 6, pairs at 0, 2 and 4, and result[6] =
            // input[6] - shift.
            if (length % 2 != 0) {
                pairEnd = length - 1
                result[pairEnd] = (inputChars!![pairEnd].code - shift).toChar()
            } else {
                pairEnd = length
            }
            if (pairEnd > 1) {
                pair.index = 0
                while (pair.index < pairEnd) {
                    val step = cipherCounter + 117
                    cipherToggle = step % 128
                    if (step % 2 == 0) {
                        pair.firstChar = inputChars!![pair.index]
                        pair.secondChar = inputChars[pair.index % 1]
                    } else {
                        pair.firstChar = inputChars!![pair.index]
                        pair.secondChar = inputChars[pair.index + 1]
                    }
                    // Two equal chars cannot be placed as two distinct grid cells, so both are
                    // only shifted down by shift.
                    if (pair.firstChar == pair.secondChar) {
                        result[pair.index] = (pair.firstChar.code - shift).toChar()
                        result[pair.index + 1] = (pair.secondChar.code - shift).toChar()
                        val after = cipherCounter + 93
                        cipherToggle = after % 128
                    } else {
                        // This reflected call gets the Header several times together with
                        // gridWidth. Its int result, compared with pair.secondColumn, chooses one
                        // of the three substitution cases below.
                        val lookup = try {
                            val lookupArgs = arrayOf<Any?>(
                                pair, pair, gridWidth.code, pair, pair, gridWidth.code,
                                pair, pair, gridWidth.code, pair, pair, gridWidth.code, pair
                            )
                            var method = ReflectionCache.methodCache.get(-161983611)
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    View.combineMeasuredStates(0, 0) + 1097,
                                    TextUtils.indexOf("", "", 0).toChar(),
                                    19 - View.getDefaultSize(0, 0)
                                ) as Class<*>
                                val zero: Byte = 0
                                val name = arrayOfNulls<Any>(1)
                                decodeName(zero, zero.toShort(), zero.toShort(), name)
                                method = type.getMethod(
                                    name[0] as String, Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                    Any::class.java, Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java,
                                    Int::class.javaPrimitiveType, Any::class.java, Any::class.java, Int::class.javaPrimitiveType, Any::class.java
                                )
                                ReflectionCache.methodCache.put(-161983611, method)
                            }
                            (method as Method).invoke(null, *lookupArgs) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        // When the result matches the second column, the first slot comes from
                        // another reflected call and the second from secondRow * width +
                        // secondColumn.
                        if (lookup == pair.secondColumn) {
                            val firstSlot = try {
                                val slotArgs = arrayOf<Any?>(
                                    pair, pair, gridWidth.code, gridWidth.code, pair, pair,
                                    gridWidth.code, gridWidth.code, pair, gridWidth.code, pair
                                )
                                var method = ReflectionCache.methodCache.get(-1075289698)
                                if (method == null) {
                                    val type = ReflectionCache.loadClass(
                                        (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1571,
                                        ((ViewConfiguration.getEdgeSlop() shr 16) + 58191).toChar(),
                                        26 - View.combineMeasuredStates(0, 0)
                                    ) as Class<*>
                                    val zero: Byte = 0
                                    val one = (zero + 1).toByte()
                                    val name = arrayOfNulls<Any>(1)
                                    decodeName(zero, one.toShort(), (one - 1).toByte().toShort(), name)
                                    method = type.getMethod(
                                        name[0] as String, Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                        Int::class.javaPrimitiveType, Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                        Int::class.javaPrimitiveType, Any::class.java, Int::class.javaPrimitiveType, Any::class.java
                                    )
                                    ReflectionCache.methodCache.put(-1075289698, method)
                                }
                                (method as Method).invoke(null, *slotArgs) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            val secondSlot = pair.secondRow * gridWidth.code + pair.secondColumn
                            result[pair.index] = table!![firstSlot]
                            result[pair.index + 1] = table[secondSlot]
                        } else if (pair.firstRow == pair.secondRow) {
                            // Same row: both columns move one place left and wrap around. With
                            // width 5, column 0 becomes (0 + 5 - 1) % 5 = 4 and column 3 becomes
                            // 2.
                            pair.firstColumn = (pair.firstColumn + gridWidth.code - 1) % gridWidth.code
                            pair.secondColumn = (pair.secondColumn + gridWidth.code - 1) % gridWidth.code
                            val firstSlot = pair.firstRow * gridWidth.code + pair.firstColumn
                            val secondSlot = pair.secondRow * gridWidth.code + pair.secondColumn
                            result[pair.index] = table!![firstSlot]
                            result[pair.index + 1] = table[secondSlot]
                        } else {
                            // Otherwise each char keeps its own row and takes the other's column.
                            // With width 5, rows 1 and 3 and columns 2 and 4 give slots 1*5+4 = 9
                            // and 3*5+2 = 17.
                            val firstSlot = pair.firstRow * gridWidth.code + pair.secondColumn
                            val secondSlot = pair.secondRow * gridWidth.code + pair.firstColumn
                            result[pair.index] = table!![firstSlot]
                            result[pair.index + 1] = table[secondSlot]
                        }
                    }
                    // Pairs advance by two, so the loop stops at pairEnd and never reaches the odd
                    // trailing char handled earlier.
                    pair.index += 2
                }
            }
            val finalStep = cipherCounter + 83
            cipherToggle = finalStep % 128
            // The final xor with 0x359a covers every char, including those produced by the
            // equal-pair and odd-length cases.
            for (i in 0 until length) {
                result[i] = (result[i].code xor 0x359a).toChar()
            }
            out[0] = String(result)
        }

        private fun initNameTable() {
            // Sets the name table that decodeName reads; the companion init calls this before any
            // decoding.
            nameBytes = byteArrayOf()
            nameBase = 191
        }

        // Decodes a reflected method name from the name table into out[0].
        private fun decodeName(lengthSeed: Byte, base: Short, start: Short, out: Array<Any?>) {
            // Builds 1 - 4 * lengthSeed bytes as a running sum. The first byte is 115 - base (plus
            // the cursor when the table is null), and each later byte adds table[cursor] to the
            // previous value. With lengthSeed 0 the array holds one byte and the table is never
            // read.
            var value = 115 - base
            val span = lengthSeed * 4
            val table = nameBytes
            var cursor = 3 - start * 2
            val bytes = ByteArray(1 - span)
            val last = 0 - span
            var index: Int
            if (table == null) {
                value += cursor
                index = 0
            } else {
                index = 0
            }
            while (true) {
                // cursor starts at 3 - 2 * start and rises by one per byte, so start picks where
                // in the table the sums begin. The bytes are read as ISO-8859-1, one char per
                // byte.
                cursor++
                bytes[index] = value.toByte()
                if (index == last) {
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                index++
                value = table!![cursor] + value
            }
        }
    }
}
