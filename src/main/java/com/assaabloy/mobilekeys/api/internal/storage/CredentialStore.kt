/*
 * Migrates credential data from an older storage layout in one shared preferences file into a
 * newer encrypted layout. migrate() goes through the companion's dispatch into runMigration, which
 * checks a stored count, chooses a cipher and decrypts the legacy data, trying a series of key
 * aliases. splitBlobs then cuts the result into a header and ASN.1 entries,
 * storeBlobsInSharedPreferences re-encrypts them and stores them with an Adler-32 checksum, and
 * only then does removeLegacyEntries delete the old entries. The preferences file name, key names
 * and log messages come from decodeText and decodeString, whose helper methods are resolved by
 * reflection once and kept in ReflectionCache. All counters and decoder keys live in the
 * companion, and every instance shares them without locking.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.storage.protocol.ProtocolHandler
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import com.selvarel.stream.IntTriple
import com.selvarel.stream.Offset
import org.bouncycastle.asn1.ASN1ApplicationSpecific
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Primitive
import java.io.IOException
import java.lang.reflect.Method
import java.util.Arrays
import java.util.zip.Adler32

/**
 * Migration handler bound to one Context. The context opens the preferences file, and it feeds
 * ContextKeySource when no preference-backed cipher applies. Instances share every counter and
 * decoded name held in the companion.
 */
class CredentialStore(private val context: Context) : ProtocolHandler {
    /**
     * Set once in init from a reflectively invoked static factory that is given this class. The
     * companion's runMigration reads it through the store passed in args.
     */
    private val logger: Log4KeysLogger

    init {
        logger = try {
            // The Method is looked up once per cache key and reused by later instances. On a cache
            // miss, ReflectionCache loads the owner class and the result is stored here.
            var method = ReflectionCache.cache[-697036319]
            if (method == null) {
                method = (ReflectionCache.loadClass(
                    752 - View.getDefaultSize(0, 0),
                    TextUtils.getTrimmedLength("").toChar(),
                    TextUtils.getTrimmedLength("") + 43
                ) as Class<*>).getMethod("", Class::class.java)
                ReflectionCache.cache[-697036319] = method
            }
            (method as Method).invoke(null, CredentialStore::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflection wraps failures of the invoked method in InvocationTargetException.
            // Rethrowing the cause lets callers see the original exception; the throwable itself
            // is rethrown when it has no cause.
            throw e.cause ?: e
        }
    }

    /**
     * Routes into the companion's dispatch with this store as the only argument. The two selectors
     * sum to 0, which dispatch treats as the migration case, so the result is the State from
     * runMigration. An ApiException from cipher.decrypt inside storeBlobsInSharedPreferences is
     * not caught before it leaves here.
     */
    @Throws(ApiException::class)
    override fun migrate(): ProtocolHandler.State =
        dispatch(arrayOf(this), 2083341981, -2083341981, System.identityHashCode(this)) as ProtocolHandler.State

    /**
     * Splits the decrypted data into a fixed-size header blob followed by the
     * application-specific ASN.1 entries, each copied into a fixed-size blob.
     */
    private fun splitBlobs(data: ByteArray): Array<ByteArray> {
        // Collects the header first, then one blob per accepted entry. Whatever was collected
        // before a failure is still returned.
        val collection = ArrayList<ByteArray>()
        try {
            // The header buffer is maxChunkSize (512) bytes, but only headerLength (134) bytes are
            // copied in, so bytes 134 to 511 stay zero. If data is shorter than 134 bytes,
            // copyOfRange pads with zeros instead of failing.
            val header = ByteArray(maxChunkSize)
            val headerBytes = Arrays.copyOfRange(data, 0, headerLength)
            for (index in headerBytes.indices) {
                header[index] = headerBytes[index]
            }
            collection.add(header)
            // Entries start at index 135, one past the header's end, so the byte at index 134 goes
            // into no blob. Data shorter than 135 bytes makes copyOfRange throw; the outer catch
            // logs it, leaving only the header in the result. Exactly 135 bytes gives an empty
            // stream and no entries.
            val rest = Arrays.copyOfRange(data, headerLength + 1, data.size)
            val stream = ASN1InputStream(rest)
            try {
                // readObject returns null at the end of input, which ends the loop normally.
                var primitive: ASN1Primitive? = stream.readObject()
                while (primitive != null) {
                    var seq = nextSeq + 77
                    lastSeq = seq % 128
                    // Parsing stops at the first object that is not an application-specific
                    // element with identifier byte 0x61 (application class, constructed, tag
                    // number 1). Later objects are ignored, even valid ones.
                    if (primitive !is ASN1ApplicationSpecific || primitive.encoded[0].toInt() != 97) {
                        break
                    }
                    // Each entry gets its own buffer of maxBlobSize (32767) bytes, zero-padded
                    // after the re-encoded entry. A longer re-encoding throws
                    // ArrayIndexOutOfBoundsException in the copy loop. That is not an IOException,
                    // so it escapes the inner catch and ends parsing through the outer one.
                    val blob = ByteArray(maxBlobSize)
                    val output = FluentOutputStream()
                    val contents = primitive.contents
                    // The entry is rebuilt from its contents rather than copied from
                    // primitive.encoded. It is written as identifier byte 97, then the content
                    // length via writeLength with argument 2, then the content bytes.
                    output.write(97.toByte())
                    output.writeLength(contents.size, 2)
                    output.write(contents)
                    val encoded = output.toByteArray()
                    for (index in encoded.indices) {
                        blob[index] = encoded[index]
                    }
                    collection.add(blob)
                    seq = lastSeq + 75
                    nextSeq = seq % 128
                    primitive = stream.readObject()
                }
            } catch (e: IOException) {
                // A malformed or truncated entry ends parsing here and the blobs already collected
                // are kept. The log records how many were gathered and the size of the remaining
                // input.
                val out = arrayOfNulls<Any>(1)
                decodeText("", (ViewConfiguration.getWindowTouchSlop() shr 8) + 80, out)
                logger.error((out[0] as String).intern(), collection.size, rest.size)
            }
        } catch (e: Exception) {
            // Any other exception ends parsing here, including a failed header or offset copy and
            // an oversized entry. It is logged with the exception, and the partial collection is
            // returned.
            val out = arrayOfNulls<Any>(1)
            decodeString(
                false,
                276 - (KeyEvent.getMaxKeyCode() shr 16),
                TextUtils.lastIndexOf("", '0') + 16,
                46 - (ViewConfiguration.getWindowTouchSlop() shr 8),
                "",
                out
            )
            logger.error((out[0] as String).intern(), e)
        }
        // Keeps insertion order: index 0 is the header, followed by the entries in stream order.
        // computeChecksum and encryptBlobs later receive them in this order.
        val blobs = collection.toTypedArray()
        val seq = lastSeq + 7
        nextSeq = seq % 128
        return blobs
    }

    /**
     * Reads the encrypted data and key strings stored under primaryKeyName and secondaryKeyName.
     * Returns the first successful decryption, or null when every attempt fails. Missing
     * preferences yield null strings, which go to the cipher as they are.
     */
    private fun decryptLegacyData(preferences: SharedPreferences, cipher: DataStorageCipher): ByteArray? {
        val primaryKey = preferences.getString(primaryKeyName, null)
        val secondaryKey = preferences.getString(secondaryKeyName, null)
        // The first attempt uses the alias stored under tertiaryKeyName, which may itself be null.
        var data = decrypt(primaryKey, cipher, secondaryKey, preferences.getString(tertiaryKeyName, null))
        if (data == null) {
            // Fallback attempts pass each of the three fallbackKeyNames strings directly as the
            // alias, not a value read from preferences under that name. They are tried in array
            // order, and the loop returns on the first non-null result.
            val names = fallbackKeyNames
            val length = names.size
            var seq = lastSeq + 119
            nextSeq = seq % 128
            var index = 0
            while (index < length) {
                seq = nextSeq + 7
                lastSeq = seq % 128
                if (seq % 2 != 0) {
                    decrypt(primaryKey, cipher, secondaryKey, names[index])
                    throw NullPointerException()
                }
                data = decrypt(primaryKey, cipher, secondaryKey, names[index])
                if (data == null) {
                    index++
                    seq = lastSeq + 17
                    nextSeq = seq % 128
                    continue
                }
                return data
            }
        }
        // Reached either with the first attempt's result or, when all fallbacks failed, with null.
        return data
    }

    /**
     * Wraps the two encoded strings and the alias in one EncryptedBlob marked LEGACY for both data
     * and key. An ApiException from the cipher becomes a logged null, so the caller can move on to
     * the next alias. Other exception types are not caught here.
     */
    private fun decrypt(
        encodedData: String?,
        cipher: DataStorageCipher,
        encodedKey: String?,
        keyAlias: String?
    ): ByteArray? {
        var data: ByteArray?
        try {
            data = cipher.decrypt(
                EncryptedBlob(
                    encodedData,
                    EncryptedBlob.Encoding.LEGACY,
                    encodedKey,
                    EncryptedBlob.Encoding.LEGACY,
                    keyAlias
                )
            )
        } catch (e: ApiException) {
            val out = arrayOfNulls<Any>(1)
            decodeString(
                true,
                276 - ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L),
                22 - (ViewConfiguration.getScrollBarSize() shr 8),
                ImageFormat.getBitsPerPixel(0) + 36,
                "",
                out
            )
            logger.error((out[0] as String).intern(), e)
            // Null tells decryptLegacyData to try the next alias.
            data = null
        }
        val seq = lastSeq + 93
        nextSeq = seq % 128
        if (seq % 2 == 0) {
            throw NullPointerException()
        }
        return data
    }

    /**
     * Chooses the cipher by whether one preference entry exists. If it exists, the result is a
     * SharedPreferencesCipher over the same preferences; otherwise it is a WrappedKeyCipher backed
     * by the store's context.
     */
    private fun createCipher(sharedPreferences: SharedPreferences): DataStorageCipher {
        val out = arrayOfNulls<Any>(1)
        decodeText("", 11 - (ViewConfiguration.getTapTimeout() shr 16), out)
        var found = 0
        if (sharedPreferences.getString((out[0] as String).intern(), null) != null) {
            val seq = nextSeq + 53
            lastSeq = seq % 128
            found = 1
        }
        // found xor 1 is nonzero only when found is 0, that is, when the entry was absent.
        if ((found xor 1) != 0) {
            return createWrappedKeyCipher()
        }
        val seq = nextSeq + 89
        lastSeq = seq % 128
        if (seq % 2 != 0) {
            createPreferencesCipher(sharedPreferences)
            throw NullPointerException()
        }
        return createPreferencesCipher(sharedPreferences)
    }

    /**
     * Builds the cipher used when the checked preference entry is absent. Its key material comes
     * from ContextKeySource over this store's context.
     */
    private fun createWrappedKeyCipher(): DataStorageCipher {
        val cipher: DataStorageCipher = WrappedKeyCipher(ContextKeySource(context))
        val seq = lastSeq + 73
        nextSeq = seq % 128
        if (seq % 2 == 0) {
            throw NullPointerException()
        }
        return cipher
    }

    /**
     * Static state shared by every CredentialStore: decoder keys and counters, the preference key
     * names decoded at class load, and the buffer size constants used by splitBlobs.
     */
    companion object {
        /**
         * Byte table that decodeMethodName reads when it builds names longer than one byte;
         * initPayload sets it.
         */
        private var encodedPayload: ByteArray? = null
        private var orCounter = 0
        /**
         * decodeString reads cipherKey and decodeText reads the four charMask values. initKeyChars
         * sets them, and must do so before either decoder runs.
         */
        private var cipherKey = 0
        private var charMaskL = '\u0000'
        private var charMaskN = '\u0000'
        private var charMaskO = '\u0000'
        private var charMaskP = '\u0000'
        /**
         * Counters advanced modulo 128 by the two decoders only.
         */
        private var decodeSeqA = 0
        private var decodeSeqB = 0
        /**
         * Counters advanced modulo 128 along the store and migration paths, and several branches
         * test their parity. They are mutable statics shared by all instances and threads without
         * locking.
         */
        private var lastSeq = 0
        private var nextSeq = 0
        /**
         * The file name and key names are decoded once in the companion init and interned. Every
         * preference read or write in this class relies on them.
         */
        private val prefsName: String
        private val primaryKeyName: String
        private val secondaryKeyName: String
        private val countKeyName: String
        private val tertiaryKeyName: String
        private val fallbackKeyNames: Array<String>
        /**
         * 512 bytes, the size of the header buffer in splitBlobs.
         */
        private const val maxChunkSize = 1 shl 9
        /**
         * 32767 bytes, the size of each entry buffer in splitBlobs.
         */
        private const val maxBlobSize = (1 shl 15) - 1
        /**
         * Number of leading bytes of decrypted data that form the header; the entry stream begins
         * one byte later.
         */
        private const val headerLength = 134

        init {
            // Order matters here. Both decoders read the payload and key characters, so those are
            // set before the first decodeText or decodeString call. The decoder counters are reset
            // to fixed starting values, so each class load starts from the same state.
            initPayload()
            decodeSeqA = 0
            decodeSeqB = 1
            lastSeq = 0
            nextSeq = 1
            initKeyChars()
            val out = arrayOfNulls<Any>(1)
            // Each decode call writes its String into out[0]. The same one-element array is reused
            // for every name, so each value is read before the next call.
            decodeText("", 7 - TextUtils.indexOf("", ""), out)
            prefsName = (out[0] as String).intern()
            decodeString(
                false,
                KeyEvent.getDeadChar(0, 0) + 287,
                8 - (ViewConfiguration.getLongPressTimeout() shr 16),
                Color.blue(0) + 10,
                "",
                out
            )
            primaryKeyName = (out[0] as String).intern()
            decodeString(
                false,
                ExpandableListView.getPackedPositionGroup(0L) + 284,
                SystemClock.currentThreadTimeMillis().compareTo(-1L) + 5,
                Process.getGidForName("") + 16,
                "",
                out
            )
            secondaryKeyName = (out[0] as String).intern()
            val scrollFriction = ViewConfiguration.getScrollFriction()
            decodeString(
                false,
                286 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1),
                Drawable.resolveOpacity(0, 0) + 3,
                AndroidCharacter.getMirror('0').code - 34,
                "",
                out
            )
            countKeyName = (out[0] as String).intern()
            decodeText("", ((Process.getThreadPriority(0) + 20) shr 6) + 11, out)
            tertiaryKeyName = (out[0] as String).intern()
            // Filled slot by slot below. All three slots are assigned before the unchecked cast,
            // so the cast array holds no nulls.
            val names = arrayOfNulls<String>(3)
            decodeString(
                true,
                TextUtils.getOffsetBefore("", 0) + 254,
                -TextUtils.indexOf("", '0', 0),
                14 - Color.alpha(0),
                "",
                out
            )
            names[0] = (out[0] as String).intern()
            decodeString(
                true,
                254 - (ViewConfiguration.getScrollBarSize() shr 8),
                13 - (ViewConfiguration.getTapTimeout() shr 16),
                14 - TextUtils.indexOf("", ""),
                "",
                out
            )
            names[1] = (out[0] as String).intern()
            decodeString(
                true,
                ViewConfiguration.getZoomControlsTimeout().compareTo(0L) + 253,
                (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 7,
                14 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                "",
                out
            )
            names[2] = (out[0] as String).intern()
            @Suppress("UNCHECKED_CAST")
            fallbackKeyNames = names as Array<String>
            val seq = lastSeq + 37
            nextSeq = seq % 128
        }

        /**
         * Selects, depending on the selector arguments, either the shared preferences
         * lookup for a context or the migration run for a store.
         */
        @JvmStatic
        fun dispatch(args: Array<Any?>, selectorA: Int, selectorB: Int, noise: Int): Any {
            // The selector test reduces to selectorA + selectorB == 1 under Int wrap-around, and
            // noise does not affect it. For example, migrate passes 2083341981 and -2083341981,
            // which sum to 0, so runMigration runs. getPreferences and runMigration pass
            // -409366462 and 409366463, which sum to 1, so the preferences are returned.
            val mask = (selectorA.inv() or selectorB).inv()
            val result: Any
            if (selectorA * 71 + selectorB * -69 + ((selectorB or noise).inv() or mask) * -140 +
                (selectorA or selectorB or noise).inv() * 70 +
                ((selectorA or noise).inv() or ((selectorB.inv() or selectorA).inv() or mask)) * 70 != 1
            ) {
                result = runMigration(args)
            } else {
                // In the preferences case args[0] must be a Context, or the cast fails.
                val context = args[0] as Context
                var seq = nextSeq + 3
                lastSeq = seq % 128
                result = if (seq % 2 != 0) {
                    context.getSharedPreferences(prefsName, 1)
                } else {
                    // Mode 0 is Context.MODE_PRIVATE.
                    context.getSharedPreferences(prefsName, 0)
                }
                seq = lastSeq + 101
                nextSeq = seq % 128
            }
            return result
        }

        /**
         * Runs one migration attempt for the store in args[0] and reports NOT_REQUIRED, FAILED or
         * COMPLETED. The steps run in a fixed order: check the count, choose the cipher, decrypt,
         * split, store the new form, and only then delete the legacy entries.
         */
        private fun runMigration(args: Array<Any?>): Any {
            val store = args[0] as CredentialStore
            var seq = nextSeq + 45
            lastSeq = seq % 128
            val preferences: SharedPreferences
            if (seq % 2 != 0) {
                preferences = dispatch(
                    arrayOf(store.context), -409366462, 409366463,
                    System.currentTimeMillis().toInt()
                ) as SharedPreferences
                // A missing count reads as 0. Like a zero or negative value, it ends the run as
                // NOT_REQUIRED without reading or changing any other entry. Both branches perform
                // the same lookup and check.
                if (preferences.getInt(countKeyName, 0) <= 0) {
                    return ProtocolHandler.State.NOT_REQUIRED
                }
            } else {
                preferences = dispatch(
                    arrayOf(store.context), -409366462, 409366463,
                    System.currentTimeMillis().toInt()
                ) as SharedPreferences
                if (preferences.getInt(countKeyName, 0) <= 0) {
                    return ProtocolHandler.State.NOT_REQUIRED
                }
            }
            // Chosen before decryption because decryptLegacyData and storeBlobsInSharedPreferences
            // both use this same cipher instance.
            val cipher = store.createCipher(preferences)
            val logger = store.logger
            val out = arrayOfNulls<Any>(1)
            decodeString(
                true,
                267 - MotionEvent.axisFromString(""),
                View.MeasureSpec.getMode(0) + 18,
                22 - KeyEvent.normalizeMetaState(0),
                "",
                out
            )
            logger.warn((out[0] as String).intern())
            // Null means the first attempt and every fallback alias failed. Nothing has been
            // written at this point, so the legacy entries remain.
            val data = store.decryptLegacyData(preferences, cipher)
            if (data == null) {
                seq = lastSeq + 53
                nextSeq = seq % 128
                if (seq % 2 == 0) {
                    decodeText("", 60 ushr TextUtils.lastIndexOf("", 'q'), out)
                    logger.error((out[0] as String).intern())
                    return ProtocolHandler.State.FAILED
                }
                decodeText("", 62 - TextUtils.lastIndexOf("", '0'), out)
                logger.error((out[0] as String).intern())
                return ProtocolHandler.State.FAILED
            }
            val blobs = store.splitBlobs(data)
            // Comparing with an empty array tests whether the split result is empty.
            if (Arrays.equals(arrayOf<ByteArray>(), blobs)) {
                decodeText("", 66 - (ViewConfiguration.getScrollDefaultDelay() shr 16), out)
                logger.error((out[0] as String).intern())
                val failed = ProtocolHandler.State.FAILED
                seq = nextSeq + 15
                lastSeq = seq % 128
                if (seq % 2 != 0) {
                    throw NullPointerException()
                }
                return failed
            }
            seq = lastSeq + 95
            nextSeq = seq % 128
            // Legacy entries are removed only after the new entries are committed, so a failed
            // store leaves the old data readable for a later attempt. COMPLETED also requires the
            // removal commit to succeed. If that commit fails, the new and legacy entries both
            // remain and FAILED is returned.
            if (storeBlobsInSharedPreferences(blobs, preferences, cipher)) {
                seq = lastSeq + 85
                nextSeq = seq % 128
                if (removeLegacyEntries(preferences)) {
                    seq = lastSeq + 45
                    nextSeq = seq % 128
                    if (seq % 2 == 0) {
                        throw NullPointerException()
                    }
                    return ProtocolHandler.State.COMPLETED
                }
                return ProtocolHandler.State.FAILED
            }
            // Reached when the commit in storeBlobsInSharedPreferences returned false.
            val minVolume = AudioTrack.getMinVolume()
            decodeText("", 61 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1), out)
            logger.error((out[0] as String).intern())
            return ProtocolHandler.State.FAILED
        }

        /**
         * Removes the primary, secondary and count entries in one commit and returns its result.
         * Removing the count entry makes later runs return NOT_REQUIRED. The tertiary alias entry
         * is not removed here.
         */
        private fun removeLegacyEntries(preferences: SharedPreferences): Boolean {
            val seq = lastSeq + 75
            nextSeq = seq % 128
            val commit: Boolean
            if (seq % 2 == 0) {
                val editor = preferences.edit()
                editor.remove(primaryKeyName)
                editor.remove(secondaryKeyName)
                editor.remove(countKeyName)
                // commit writes synchronously and reports success, which lets runMigration choose
                // between COMPLETED and FAILED.
                commit = editor.commit()
                @Suppress("DIVISION_BY_ZERO")
                val unused = 60 / 0
            } else {
                val editor = preferences.edit()
                editor.remove(primaryKeyName)
                editor.remove(secondaryKeyName)
                editor.remove(countKeyName)
                commit = editor.commit()
            }
            return commit
        }

        /**
         * Re-encrypts the blobs and stores them together with their checksum, moving any
         * previously stored data along to the new key.
         */
        private fun storeBlobsInSharedPreferences(
            blobs: Array<ByteArray>,
            preferences: SharedPreferences,
            cipher: DataStorageCipher
        ): Boolean {
            // Returns the result of one commit holding every new entry, so the caller learns
            // whether the whole set was written.
            var seq = nextSeq + 11
            lastSeq = seq % 128
            // The checksum is taken over the plaintext blobs, zero padding included, before
            // encryption.
            val checksum = computeChecksum(blobs)
            val out = arrayOfNulls<Any>(1)
            decodeText("", 11 - View.resolveSize(0, 0), out)
            val keyAliasName = (out[0] as String).intern()
            var previousData: ByteArray? = null
            // The alias stored under keyAliasName, possibly null, is used to decrypt any previous
            // data and as the input to resolveKeyAlias.
            val keyAlias = preferences.getString(keyAliasName, null)
            val length = PointF.length(0.0f, 0.0f)
            decodeString(
                false,
                TextUtils.getOffsetAfter("", 0) + 284,
                ExpandableListView.getPackedPositionForGroup(0).compareTo(0L) + 2,
                (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1) + 11,
                "",
                out
            )
            // An entry under this name marks data stored earlier in the new layout. When it is
            // absent, previousData stays null and nothing is carried over.
            val previousFirst = preferences.getString((out[0] as String).intern(), null)
            if (previousFirst != null) {
                decodeString(
                    true,
                    (KeyEvent.getMaxKeyCode() shr 16) + 282,
                    (ViewConfiguration.getPressedStateDuration() shr 16) + 14,
                    16 - Color.blue(0),
                    "",
                    out
                )
                val previousSecond = preferences.getString((out[0] as String).intern(), null)
                // Not wrapped in a try. An ApiException here leaves the method before the editor
                // is created, so nothing is written and the exception propagates out of migrate.
                previousData = cipher.decrypt(
                    EncryptedBlob(
                        previousFirst,
                        EncryptedBlob.Encoding.LEGACY,
                        previousSecond,
                        EncryptedBlob.Encoding.LEGACY,
                        keyAlias
                    )
                )
                seq = lastSeq + 81
                nextSeq = seq % 128
            }
            // The new blobs and any carried-over data are both encrypted under the alias returned
            // here.
            val newKeyAlias = cipher.resolveKeyAlias(keyAlias)
            val encryptedBlobs = cipher.encryptBlobs(blobs, newKeyAlias)
            // Every put below goes into this one editor and is written by the single commit at the
            // end.
            val editor = preferences.edit()
            decodeText("", (ViewConfiguration.getKeyRepeatDelay() shr 16) + 11, out)
            editor.putString((out[0] as String).intern(), encryptedBlobs.encodedData(EncryptedBlob.Encoding.CURRENT))
            decodeText("", 16 - TextUtils.getOffsetAfter("", 0), out)
            editor.putString((out[0] as String).intern(), encryptedBlobs.encodedKey(EncryptedBlob.Encoding.CURRENT))
            decodeText("", 12 - Process.getElapsedCpuTime().compareTo(0L), out)
            editor.putString((out[0] as String).intern(), newKeyAlias)
            decodeString(
                false,
                (KeyEvent.getMaxKeyCode() shr 16) + 282,
                -TextUtils.indexOf("", '0', 0),
                TextUtils.getOffsetAfter("", 0) + 18,
                "",
                out
            )
            // Stored as a long; Adler32 values fit in the low 32 bits.
            editor.putLong((out[0] as String).intern(), checksum)
            // Previous data is re-encrypted under the new alias and written back under its entry
            // names, so it stays readable after the alias changes.
            if (previousData != null) {
                val reencrypted = cipher.encrypt(previousData, newKeyAlias)
                val dispatchArgs = arrayOf<Any?>(reencrypted)
                decodeString(
                    false,
                    284 - KeyEvent.normalizeMetaState(0),
                    1 - ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L),
                    11 - (ViewConfiguration.getTouchSlop() shr 8),
                    "",
                    out
                )
                editor.putString((out[0] as String).intern(), reencrypted.encoded())
                decodeString(
                    true,
                    281 - ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L),
                    KeyEvent.getDeadChar(0, 0) + 14,
                    17 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L),
                    "",
                    out
                )
                editor.putString(
                    (out[0] as String).intern(),
                    EncryptedBlob.dispatch(dispatchArgs, 396866750, -396866750, System.identityHashCode(reencrypted)) as String
                )
            }
            // commit returns false when the write fails; runMigration then logs and returns
            // FAILED.
            return editor.commit()
        }

        /** Decodes an obfuscated string in two-character blocks with a 16-round cipher. */
        private fun decodeText(text: String?, length: Int, out: Array<Any?>) {
            val source: Any?
            if (text != null) {
                var seq = decodeSeqA + 63
                decodeSeqB = seq % 128
                source = text.toCharArray()
                seq = decodeSeqB + 93
                decodeSeqA = seq % 128
            } else {
                source = text
            }
            // A null text leaves source null and this cast fails, so callers must pass a string.
            val chars = source as CharArray
            val offset = Offset()
            val result = CharArray(chars.size)
            offset.offset = 0
            val pair = CharArray(2)
            val seq = decodeSeqB + 1
            decodeSeqA = seq % 128
            // Each pass reads the chars at offset and offset + 1, so the input length must be even
            // or the second read goes past the end. Only the reflected call at the end of the pass
            // changes offset.offset, and the loop depends on it to advance.
            while (offset.offset < chars.size) {
                pair[0] = chars[offset.offset]
                pair[1] = chars[offset.offset + 1]
                // The round constant starts at 58224 and drops by 40503 after each of the 16
                // rounds, so each round mixes in a different value.
                var sum = 58224
                var round = 0
                while (round < 16) {
                    val right = pair[1]
                    val left = pair[0]
                    // Combines the left char plus the running constant with the left char shifted
                    // left by 4 plus the low 16 bits of charMaskO xor a fixed constant. The
                    // result, the left char shifted right by 5, the right char and charMaskP go to
                    // a reflected four-int helper, which returns the new right char.
                    val mixedLeft = (left.code + sum) xor
                        ((left.code shl 4) + ((charMaskO.code.toLong() xor 0x443eee5a59870eedL).toInt() and 0xFFFF))
                    val shiftedLeft = left.code ushr 5
                    val maskP = charMaskP
                    val newRight = try {
                        // The helper Method is resolved once, with its name built by
                        // decodeMethodName, and cached under a fixed key. The second half-round
                        // below reuses the same cache entry.
                        var method = ReflectionCache.cache[-327420348]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                ExpandableListView.getPackedPositionChild(0L) + 2127,
                                (KeyEvent.getModifierMetaStateMask().toByte() + 1).toChar(),
                                18 - TextUtils.lastIndexOf("", '0', 0)
                            ) as Class<*>
                            val zero: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(zero.toInt(), (zero.toInt() or 0x1c).toByte(), zero, name)
                            method = owner.getMethod(
                                name[0] as String,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                            ReflectionCache.cache[-327420348] = method
                        }
                        (method as Method).invoke(null, right.code, mixedLeft, shiftedLeft, maskP.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    pair[1] = newRight
                    val originalLeft = pair[0]
                    // The second half-round mirrors the first with the roles swapped. Using the
                    // new right char, charMaskN and charMaskL, it produces the new left char from
                    // the original left char.
                    val mixedRight = (newRight.code + sum) xor
                        ((newRight.code shl 4) + ((charMaskN.code.toLong() xor 0x443eee5a59870eedL).toInt() and 0xFFFF))
                    val shiftedRight = newRight.code ushr 5
                    val maskL = charMaskL
                    val newLeft = try {
                        var method = ReflectionCache.cache[-327420348]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                ExpandableListView.getPackedPositionGroup(0L) + 2126,
                                (-1 - Process.getGidForName("")).toChar(),
                                ExpandableListView.getPackedPositionChild(0L) + 20
                            ) as Class<*>
                            val zero: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(zero.toInt(), (zero.toInt() or 0x1c).toByte(), zero, name)
                            method = owner.getMethod(
                                name[0] as String,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                            ReflectionCache.cache[-327420348] = method
                        }
                        (method as Method).invoke(null, originalLeft.code, mixedRight, shiftedRight, maskL.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    pair[0] = newLeft
                    sum -= 40503
                    round++
                }
                // Both transformed chars go back to the pair's own positions, so the result has
                // the same length as the input.
                result[offset.offset] = pair[0]
                result[offset.offset + 1] = pair[1]
                try {
                    var method = ReflectionCache.cache[-1488822954]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            SystemClock.currentThreadTimeMillis().compareTo(-1L) + 1907,
                            (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(),
                            View.MeasureSpec.getMode(0) + 20
                        ) as Class<*>
                        val zero: Byte = 0
                        val one = (zero + 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(zero.toInt(), one, (one - 1).toByte(), name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        ReflectionCache.cache[-1488822954] = method
                    }
                    (method as Method).invoke(null, offset, offset)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Only the first length chars are kept, so length must not exceed the input length.
            out[0] = String(result, 0, length)
        }

        /** Decodes an obfuscated string by offset and key substitution, rotation and optional reversal. */
        private fun decodeString(reverse: Boolean, base: Int, shift: Int, length: Int, text: String?, out: Array<Any?>) {
            val source: Any?
            if (text != null) {
                source = text.toCharArray()
                val seq = decodeSeqA + 117
                decodeSeqB = seq % 128
            } else {
                source = text
            }
            // A null text leaves source null and this cast fails, as in decodeText.
            val chars = source as CharArray
            val state = IntTriple()
            var result = CharArray(length)
            state.second = 0
            var seq = decodeSeqA + 123
            decodeSeqB = seq % 128
            // For each char, base is added to the source code unit and the sum is transformed with
            // cipherKey by a reflected two-int helper. Another reflected helper then advances
            // state.second, and nothing else moves the loop forward. The loop reads
            // chars[state.second], so the input must hold at least length chars.
            while (state.second < length) {
                state.third = chars[state.second].code
                result[state.second] = (base + state.third).toChar()
                val index = state.second
                val current = result[index]
                val key = cipherKey
                val decoded = try {
                    var method = ReflectionCache.cache[-858023218]
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            (ViewConfiguration.getEdgeSlop() shr 16) + 2624,
                            (31792 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)).toChar(),
                            KeyEvent.getDeadChar(0, 0) + 17
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.cache[-858023218] = method
                    }
                    (method as Method).invoke(null, current.code, key) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                result[index] = decoded
                try {
                    var method = ReflectionCache.cache[-1912469676]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 1908,
                            View.combineMeasuredStates(0, 0).toChar(),
                            20 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
                        ) as Class<*>
                        val zero: Byte = 0
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(zero.toInt(), zero, zero, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        ReflectionCache.cache[-1912469676] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Rotates left by shift: for length 5 and shift 2, "abcde" becomes "cdeab". A shift
            // greater than length puts the copies out of range, and a zero or negative shift
            // leaves the order unchanged.
            if (shift > 0) {
                seq = decodeSeqB + 9
                decodeSeqA = seq % 128
                state.first = shift
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                System.arraycopy(copy, 0, result, length - state.first, state.first)
                System.arraycopy(copy, state.first, result, 0, length - state.first)
                seq = decodeSeqA + 79
                decodeSeqB = seq % 128
            }
            // Reversal runs after the rotation and uses the same reflected helper to step
            // state.second.
            if (reverse) {
                seq = decodeSeqB + 111
                decodeSeqA = seq % 128
                val reversed = CharArray(length)
                state.second = 0
                while (state.second < length) {
                    reversed[state.second] = result[length - state.second - 1]
                    try {
                        var method = ReflectionCache.cache[-1912469676]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                1908 - View.resolveSize(0, 0),
                                (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                                TextUtils.getOffsetAfter("", 0) + 20
                            ) as Class<*>
                            val zero: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(zero.toInt(), zero, zero, name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            ReflectionCache.cache[-1912469676] = method
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                result = reversed
            }
            out[0] = String(result)
        }

        /**
         * Feeds each blob in array order into one Adler32, so the checksum depends on blob order
         * and on the zero padding of each fixed-size buffer.
         */
        private fun computeChecksum(blobs: Array<ByteArray>): Long {
            val checksum = Adler32()
            checksum.reset()
            val length = blobs.size
            var seq = lastSeq + 89
            nextSeq = seq % 128
            var index = 0
            while (index < length) {
                seq = nextSeq + 105
                lastSeq = seq % 128
                if (seq % 2 != 0) {
                    val blob = blobs[index]
                    checksum.update(blob, 1, blob.size)
                    index += 89
                    continue
                }
                val blob = blobs[index]
                checksum.update(blob, 0, blob.size)
                index++
            }
            // getValue returns the 32-bit checksum as a non-negative long.
            return checksum.value
        }

        /**
         * Used when the checked entry exists. The cipher works over the same preferences the
         * migration reads and writes.
         */
        private fun createPreferencesCipher(preferences: SharedPreferences): DataStorageCipher {
            val cipher: DataStorageCipher = SharedPreferencesCipher(preferences)
            val seq = nextSeq + 93
            lastSeq = seq % 128
            return cipher
        }

        /**
         * Fixed key values read by both decoders; the companion init calls this before any
         * decoding.
         */
        private fun initKeyChars() {
            cipherKey = 1656209730
            charMaskL = '\u1501'
            charMaskN = '\u93c6'
            charMaskO = '\u4e4a'
            charMaskP = '\ub9c4'
        }

        /**
         * Goes through dispatch with selectors that sum to 1, which selects the preferences
         * branch.
         */
        private fun getPreferences(context: Context): SharedPreferences =
            dispatch(arrayOf(context), -409366462, 409366463, System.currentTimeMillis().toInt()) as SharedPreferences

        /**
         * Sets an empty payload table. decodeMethodName then succeeds only when it stops before
         * reading a payload byte.
         */
        private fun initPayload() {
            encodedPayload = byteArrayOf()
            orCounter = 186
        }

        /** Builds a reflective method name from the encoded payload. */
        private fun decodeMethodName(seed: Int, factor: Byte, count: Byte, out: Array<Any?>) {
            // The output length is 1 - 3 * count and the starting payload index is 4 - 4 * seed.
            // All calls in this class pass count 0, which gives a one-byte name.
            val size = 1 - count * 3
            var index = 4 - seed * 4
            val payload = encodedPayload
            // The first byte is factor * 2 + 66. With size 1, the loop returns right after writing
            // it, so no payload byte is read.
            var value = factor * 2 + 66
            val bytes = ByteArray(size)
            var position: Int
            // When the table is null, the first byte is lowered by size and the index moves one
            // ahead. The later payload!! read then throws if more bytes are needed.
            if (payload == null) {
                position = 0
                value += -size
                index++
            } else {
                position = 0
            }
            while (true) {
                bytes[position] = value.toByte()
                if (++position == size) {
                    // ISO-8859-1 maps each byte to the char with the same code, so the name has
                    // one char per byte.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                // Each further byte is the previous one minus the next payload entry.
                value += -payload!![index]
                index++
            }
        }
    }
}
