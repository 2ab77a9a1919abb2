/*
 * Builds one SparseArray of five interned strings under keys 0 to 4, once per class load, and
 * hands it out through getCache. The static block of StringTable creates the singleton and then
 * the nested IndexedStrings table, whose constructor calls decode five times with different
 * offsets. decode maps an internal alphabet through a reflectively found method and derives a key
 * value from a fixed seed. It then reads the input codes back to front, indexes the mapped
 * alphabet with each one and subtracts the key. Reflected methods are looked up once and kept in
 * ReflectionCache.methods, and the names used to find some of them come from decodeName.
 */
package com.assaabloy.mobilekeys.api.internal.log;

import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.os.Process;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.selvarel.stream.Span;

import java.lang.reflect.Method;

/**
 * Table of indexed strings that are decoded once when the class is loaded.
 */
public final class StringTable {

    private static int seedCounter = 1;

    /**
     * The only instance, because the constructor is private.
     */
    public static final StringTable INSTANCE;

    /**
     * Filled by the IndexedStrings constructor during static initialization, so it is ready before
     * any outside call to getCache.
     */
    private static final SparseArray<String> cache;

    /**
     * Together with seedCounter, which starts at 1, this is kept in the range 0 to 127 by the %
     * 128 updates in this class.
     */
    private static int mixCounter;

    static {
        // Runs before INSTANCE and cache are assigned. warmUp has an empty body, and the results
        // of the three platform calls after it are discarded.
        warmUp();
        Process.getGidForName("");
        ViewConfiguration.getWindowTouchSlop();
        ViewConfiguration.getScrollFriction();
        INSTANCE = new StringTable();
        // Creating IndexedStrings first runs its static block, which sets the name data, the
        // flags, the alphabet and the key seed. Only then does its constructor run, so decode sees
        // those fields already set.
        cache = new IndexedStrings();
        int mixed = seedCounter + 119;
        mixCounter = mixed % 128;
        if (mixed % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
    }

    /**
     * Holds the five indexed strings, decoded when the table is built.
     */
    private static final class IndexedStrings extends SparseArray<String> {
        /**
         * Delta table read by decodeName. It is assigned by initNameData from the static block.
         */
        private static byte[] nameData = null;
        /**
         * Only its low three bits are used, as the base passed to decodeName, so that base is 0 to
         * 7.
         */
        private static int nameSeed;
        private static int mixCounter;
        private static int seedCounter;
        private static boolean useChars;
        /**
         * decode tries the byte path first when useBytes is set and the char path next when
         * useChars is set. It falls back to the int array only when both flags are clear.
         */
        private static boolean useBytes;
        /**
         * Lookup table indexed by each input code plus or minus the offset. decode maps every
         * entry through a reflected method before using it.
         */
        private static char[] alphabet;
        /**
         * Argument to the reflected method whose result is subtracted from every decoded
         * character.
         */
        private static int keySeed;

        static {
            nameSeed = 0;
            // Runs before the later fields are set. It assigns nameData and replaces the zero just
            // written to nameSeed.
            initNameData();
            mixCounter = 0;
            seedCounter = 1;
            useChars = true;
            useBytes = true;
            alphabet = new char[]{};
            keySeed = 2069600887;
        }

        IndexedStrings() {
            // A capacity of 5 matches the five appends. The keys go in ascending order 0 to 4, so
            // SparseArray.append adds each one at the end without a search.
            super(5);
            int firstOffset = 127 - TextUtils.indexOf("", "", 0, 0);
            Object[] first = new Object[1];
            decode(null, null, firstOffset, "", first);
            // Each result is interned, so equal strings share one instance. The cast holds because
            // every normal return of decode stores a String in out[0], and every other path
            // throws.
            append(0, ((String) first[0]).intern());
            double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            // The nested ternary gives the sign of degrees as -1, 0 or 1, so this offset is 126,
            // 127 or 128. The fourth and fifth offsets use the same pattern around 128, which
            // gives 127 to 129.
            int secondOffset = (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1) + 127;
            Object[] second = new Object[1];
            decode(null, null, secondOffset, "", second);
            append(1, ((String) second[0]).intern());
            int thirdOffset = TextUtils.getCapsMode("", 0, 0) + 127;
            Object[] third = new Object[1];
            decode(null, null, thirdOffset, "", third);
            append(2, ((String) third[0]).intern());
            long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
            int fourthOffset = 128 - (zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1);
            Object[] fourth = new Object[1];
            decode(null, null, fourthOffset, "", fourth);
            append(3, ((String) fourth[0]).intern());
            long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
            int fifthOffset = (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 128;
            Object[] fifth = new Object[1];
            decode(null, null, fifthOffset, "", fifth);
            append(4, ((String) fifth[0]).intern());
        }

        /**
         * Writes one decoded string into the single-element out array. Errors leave through
         * rethrow, so checked exceptions from reflection need no throws clause.
         */
        private static void decode(int[] codes, String charText, int offset, String byteText, Object[] out) {
            try {
                int mixed = mixCounter + 51;
                seedCounter = mixed % 128;
                if (mixed % 2 == 0) {
                    ((Object) null).hashCode();
                    throw null;
                }
                // ISO-8859-1 turns each char from 0 to 255 into one byte, and Java bytes are
                // signed, so chars 128 to 255 arrive as -128 to -1. With an offset of 128, a byte
                // of -128 indexes table[0].
                byte[] byteCodes = byteText != null ? byteText.getBytes("ISO-8859-1") : null;
                char[] charCodes = charText != null ? charText.toCharArray() : null;
                Span span = new Span();
                char[] table = alphabet;
                Throwable failure;
                decoding: {
                    // Builds a fresh mapped copy of the alphabet and leaves the static alphabet
                    // array unchanged.
                    if (table != null) {
                        int length = table.length;
                        char[] mapped = new char[length];
                        for (int index = 0; index < length; index++) {
                            char source = table[index];
                            char converted;
                            try {
                                Object[] args = {(int) source};
                                // The conversion method is looked up once under a fixed id and
                                // then cached. Later characters and later decode calls skip
                                // findFirstClass and getMethod.
                                Object method = ReflectionCache.methods.get(1955049735);
                                if (method == null) {
                                    int classId = 2185 - (ViewConfiguration.getWindowTouchSlop() >> 8);
                                    char classKey = (char) (847 - TextUtils.getOffsetAfter("", 0));
                                    double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                    Class owner = (Class) ReflectionCache.findFirstClass(classId, classKey,
                                            20 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1));
                                    byte nameBase = (byte) 0;
                                    byte nameStart = nameBase;
                                    Object[] name = new Object[1];
                                    decodeName(nameBase, nameStart, nameStart, name);
                                    // The method must be static and take an int, since it is
                                    // invoked with a null receiver and the char widened to int.
                                    method = owner.getMethod((String) name[0], int.class);
                                    ReflectionCache.methods.put(1955049735, method);
                                }
                                converted = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                // Any failure, including an InvocationTargetException from invoke,
                                // jumps out of the labeled block to the unwrapping code after it.
                                break decoding;
                            }
                            mapped[index] = converted;
                        }
                        int step = seedCounter + 121;
                        mixCounter = step % 128;
                        table = mapped;
                    }
                    // Computed once per call and subtracted from every output character.
                    int key = keySeed;
                    int keyValue;
                    try {
                        Object[] args = {key};
                        Object method = ReflectionCache.methods.get(-2058747952);
                        if (method == null) {
                            int classId = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 939;
                            char classKey = (char) (ViewConfiguration.getScrollBarFadeDuration() >> 16);
                            float maxVolume = AudioTrack.getMaxVolume();
                            method = ((Class) ReflectionCache.findFirstClass(classId, classKey,
                                    (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 16))
                                    .getMethod("", int.class);
                            ReflectionCache.methods.put(-2058747952, method);
                        }
                        keyValue = (Integer) ((Method) method).invoke(null, args);
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break decoding;
                    }
                    if (useBytes) {
                        // span.start is the output position and span.end is the length. Only the
                        // reflected method called below moves start forward, so the loop ends
                        // through that call.
                        span.end = byteCodes.length;
                        char[] result = new char[span.end];
                        span.start = 0;
                        while (span.start < span.end) {
                            // Reads the input back to front: for a 3-byte input, result[0] comes
                            // from byteCodes[2] and result[2] from byteCodes[0]. This path adds
                            // the offset to each code, while the char and int paths subtract it.
                            result[span.start] = (char) (table[byteCodes[span.end - 1 - span.start] + offset] - keyValue);
                            try {
                                // the resolved method advances span.start
                                Object[] args = new Object[2];
                                args[1] = span;
                                args[0] = span;
                                Object method = ReflectionCache.methods.get(-397210164);
                                if (method == null) {
                                    double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                    int classId = 1634 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
                                    char classKey = (char) (1134 - KeyEvent.normalizeMetaState(0));
                                    float maxVolume = AudioTrack.getMaxVolume();
                                    Class owner = (Class) ReflectionCache.findFirstClass(classId, classKey,
                                            (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 18);
                                    // nameSeed & 7 is 0 to 7 and the start is one less, so
                                    // decodeName gets a start from -1 to 6.
                                    byte nameBase = (byte) (nameSeed & 7);
                                    byte nameStart = (byte) (nameBase - 1);
                                    Object[] name = new Object[1];
                                    decodeName(nameBase, nameStart, nameStart, name);
                                    method = owner.getMethod((String) name[0], Object.class, Object.class);
                                    ReflectionCache.methods.put(-397210164, method);
                                }
                                ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decoding;
                            }
                        }
                        String decoded = new String(result);
                        int step = mixCounter + 117;
                        seedCounter = step % 128;
                        out[0] = decoded;
                        return;
                    }
                    if (useChars) {
                        int step = seedCounter + 103;
                        mixCounter = step % 128;
                        span.end = charCodes.length;
                        char[] result = new char[span.end];
                        span.start = 0;
                        while (span.start < span.end) {
                            // Same back-to-front walk as the byte path, but the offset is
                            // subtracted from each char code.
                            result[span.start] = (char) (table[charCodes[span.end - 1 - span.start] - offset] - keyValue);
                            try {
                                // the resolved method advances span.start
                                Object[] args = new Object[2];
                                args[1] = span;
                                args[0] = span;
                                Object method = ReflectionCache.methods.get(-397210164);
                                if (method == null) {
                                    Class owner = (Class) ReflectionCache.findFirstClass(1633 - (byte) KeyEvent.getModifierMetaStateMask(),
                                            (char) (1134 - (ViewConfiguration.getScrollBarSize() >> 8)),
                                            18 - ImageFormat.getBitsPerPixel(0));
                                    byte nameBase = (byte) (nameSeed & 7);
                                    byte nameStart = (byte) (nameBase - 1);
                                    Object[] name = new Object[1];
                                    decodeName(nameBase, nameStart, nameStart, name);
                                    method = owner.getMethod((String) name[0], Object.class, Object.class);
                                    ReflectionCache.methods.put(-397210164, method);
                                }
                                ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decoding;
                            }
                        }
                        out[0] = new String(result);
                        return;
                    }
                    // Here the loop advances span.start itself instead of through reflection.
                    span.end = codes.length;
                    char[] result = new char[span.end];
                    span.start = 0;
                    while (span.start < span.end) {
                        result[span.start] = (char) (table[codes[span.end - 1 - span.start] - offset] - keyValue);
                        span.start++;
                    }
                    out[0] = new String(result);
                    return;
                }
                // A reflected call wraps whatever it throws in InvocationTargetException. The
                // cause is rethrown when present, so the original error reaches the caller.
                Throwable cause = failure.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw failure;
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        /**
         * Builds a name of count * 3 + 1 bytes. The first byte is base * 5 + 98, and each next one
         * subtracts the next nameData entry, reading from index start * 3 + 4; for a count of 2
         * that is 7 bytes from 6 entries. String(byte[], 0) puts each byte's value 0 to 255 into a
         * char with a high byte of 0.
         */
        private static void decodeName(byte base, int start, short count, Object[] out) {
            int current = base * 5 + 98;
            int last = count * 3;
            byte[] data = nameData;
            int position = start * 3 + 4;
            byte[] name = new byte[last + 1];
            int index = -1;
            // When nameData is null, reading starts one entry later and the first value becomes
            // last minus base * 5 + 98.
            if (data == null) {
                position++;
                current = -current + last;
                index = -1;
            }
            while (true) {
                index++;
                name[index] = (byte) current;
                if (index == last) {
                    out[0] = new String(name, 0);
                    return;
                }
                byte delta = data[position];
                position++;
                current = -delta + current;
            }
        }

        /**
         * Called from the static block of IndexedStrings. The nameSeed set here stays, because the
         * later assignments in that block do not touch it.
         */
        static void initNameData() {
            nameData = new byte[]{};
            nameSeed = 89;
        }
    }

    private StringTable() {
    }

    /**
     * Returns the same shared, mutable table on every call. The counter updates here do not change
     * which object is returned.
     */
    public static SparseArray<String> getCache() {
        int mixed = mixCounter + 47;
        int reduced = seedCounter = mixed % 128;
        SparseArray<String> cache = StringTable.cache;
        int step = reduced + 45;
        mixCounter = step % 128;
        return cache;
    }

    static void warmUp() {
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown without a throws
     * clause. The RuntimeException return type only lets callers write throw rethrow(...), so the
     * compiler treats that path as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
