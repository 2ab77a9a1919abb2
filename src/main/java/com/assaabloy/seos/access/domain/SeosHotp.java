/*
 * Models the Seos HOTP object in two modes: built from a counter and shared secret so it can be
 * written, or built from an HMAC read back from Seos so it can yield a one-time password. The
 * public constructor packs counter and secret through encodeData and marks the object PUT. The
 * Parser builds it from raw data and marks it GET, and writeEmpty and format each refuse the wrong
 * mode. format truncates the HMAC to a number, and asString left-pads that number with text built
 * by transformInPlace, which resolves helper methods reflectively and gets their names from
 * decodeString. Many methods also step the shared static counters stateLow, stateHigh, stateSlot
 * and stateIndex.
 */
package com.assaabloy.seos.access.domain;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.selvarel.stream.Marker;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Both constructors pass the same tag, the flag false and RESERVED_TAGS_PRIORITY to the base
 * class, so every instance shares them and differs only in data and mode.
 */
public final class SeosHotp extends WritableSeosObjectBase {
    /**
     * Key bytes that decodeString walks to build method names; initDecodeKeys fills them from the
     * static initializer before any decoding can run.
     */
    private static byte[] decKeys; // set by initDecodeKeys
    /**
     * Masked with 7 or 5 in transformInPlace to choose the starting arguments passed to
     * decodeString.
     */
    private static int decSeed; // set by initDecodeKeys
    /**
     * Eight, the number of bytes the counter takes at the front of the encoded data.
     */
    private static final int BYTES_IN_LONG = Long.SIZE / Byte.SIZE;
    private static final int EIGHT_BITS_FILTER = 0xff;
    /**
     * Length the package constructor checks on data read from Seos; twenty bytes is the size of an
     * HMAC-SHA-1 result, and format relies on it so that offset plus 3 stays inside the array.
     */
    private static final int EXPECTED_MAC_LENGTH = 20;
    /**
     * Picks the truncation offset, 0 to 15, from the low nibble of the last HMAC byte.
     */
    private static final int FOUR_LOWER_BITS_FILTER = 0x0F;
    /**
     * Inclusive bounds that encodeData enforces on the shared secret length.
     */
    private static final int SHARED_SECRET_MAX_LENGTH = 64;
    private static final int SHARED_SECRET_MIN_LENGTH = 1;
    /**
     * Source characters that transformInPlace maps and slices; set by initCharTable.
     */
    private static char[] charTable;
    /**
     * Step counters shared by static and instance methods; every update stores a non-negative sum
     * modulo 128, so each stays between 0 and 127.
     */
    private static int stateLow;
    private static int stateHigh;
    private static int stateSlot;
    private static int stateIndex;
    /**
     * Tag under which this object is stored; both constructors pass it to the base class and
     * Parser.canParse accepts only data carrying it.
     */
    public static final SeosTag HOTP_TAG;
    /**
     * PUT when built for writing, GET when read from Seos; only the constructors assign it, and
     * writeEmpty and format check it.
     */
    private Mode mode;

    static {
        // initDecodeKeys and initCharTable run first, so decodeString and transformInPlace find
        // their tables already set on any later call.
        decSeed = 0;
        initDecodeKeys();
        stateLow = 0;
        stateHigh = 1;
        stateSlot = 0;
        stateIndex = 1;
        initCharTable();
        HOTP_TAG = new SeosTag(0xDF47);
        int next = stateSlot + 19;
        stateIndex = next % 128;
        if (next % 2 == 0) {
            int fault = 55 / 0;
        }
    }

    /**
     * Like the other overrides below, returns the value computed by the base class while advancing
     * stateSlot and stateIndex.
     */
    @Override
    public final AmrObjectPriority amrObjectPriority() {
        int next = stateIndex + 15;
        stateSlot = next % 128;
        if (next % 2 != 0) {
            super.amrObjectPriority();
            ((Object) null).hashCode();
            throw null;
        }
        AmrObjectPriority priority = super.amrObjectPriority();
        int after = stateIndex + 15;
        stateSlot = after % 128;
        return priority;
    }

    @Override
    public final boolean equals(Object other) {
        int next = stateIndex + 85;
        stateSlot = next % 128;
        if (next % 2 != 0) {
            super.equals(other);
            throw null;
        }
        boolean equals = super.equals(other);
        int after = stateSlot + 15;
        stateIndex = after % 128;
        if (after % 2 == 0) {
            throw null;
        }
        return equals;
    }

    /**
     * Delegates to the base class, which keeps it consistent with the delegated equals.
     */
    @Override
    public final int hashCode() {
        int next = stateIndex + 45;
        stateSlot = next % 128;
        int hashCode = super.hashCode();
        int after = stateSlot + 123;
        stateIndex = after % 128;
        return hashCode;
    }

    @Override
    public final byte[] seosData() {
        int next = stateIndex + 27;
        stateSlot = next % 128;
        byte[] seosData = super.seosData();
        int after = stateSlot + 19;
        stateIndex = after % 128;
        if (after % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return seosData;
    }

    @Override
    public final SeosTag seosTag() {
        int next = stateIndex + 45;
        stateSlot = next % 128;
        SeosTag seosTag = super.seosTag();
        int after = stateSlot + 101;
        stateIndex = after % 128;
        return seosTag;
    }

    @Override
    public final byte[] tlvEncode() {
        int next = stateSlot + 113;
        stateIndex = next % 128;
        byte[] encoded = super.tlvEncode();
        int after = stateSlot + 119;
        stateIndex = after % 128;
        if (after % 2 == 0) {
            int fault = 17 / 0;
        }
        return encoded;
    }

    @Override
    public final String toString() {
        int next = stateIndex + 21;
        stateSlot = next % 128;
        if (next % 2 != 0) {
            super.toString();
            ((Object) null).hashCode();
            throw null;
        }
        String text = super.toString();
        int after = stateIndex + 119;
        stateSlot = after % 128;
        return text;
    }

    /**
     * Creates a SeosHotp object holding the counter state and shared secret that Seos uses to calculate the HOTP hash.
     *
     * @param counter the current counter state, must not be negative
     * @param sharedSecret 1 to 64 bytes, used to generate the hash
     */
    public SeosHotp(long counter, byte[] sharedSecret) {
        // encodeData runs as the argument to super, so counter and secret are validated before the
        // base class stores any bytes.
        super(HOTP_TAG, encodeData(counter, sharedSecret), false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        // PUT lets writeEmpty proceed and makes format refuse.
        this.mode = Mode.PUT;
    }

    SeosHotp(byte[] data) {
        super(HOTP_TAG, data, false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        // The length check runs after the base class has received the data, comparing it against
        // EXPECTED_MAC_LENGTH.
        DataValidator.length(data, EXPECTED_MAC_LENGTH, "Seos HOTP HMAC");
        // GET makes format usable and writeEmpty refuse.
        this.mode = Mode.GET;
    }

    /**
     * Only an object created from a counter and shared secret can be written; one read from Seos is rejected.
     */
    @Override
    public final boolean writeEmpty() {
        int next = stateIndex + 117;
        stateSlot = next % 128;
        if (next % 2 != 0) {
            Mode mode = Mode.GET;
            throw null;
        }
        // The mode check comes before the base call, so nothing is written for an object read from
        // Seos.
        if (this.mode == Mode.GET) {
            throw new IllegalStateException("SeosHotp not correctly initialized. You can't write a SeosHotp read from Seos, counter and shared secret required");
        }
        boolean empty = super.writeEmpty();
        int after = stateIndex + 11;
        stateSlot = after % 128;
        return empty;
    }

    /**
     * Returns the OTP derived from the HMAC read from Seos, reduced to the given number of digits.
     */
    public final String format(int digits) {
        int next = stateIndex + 93;
        stateSlot = next % 128;
        if (next % 2 != 0) {
            Mode mode = Mode.PUT;
            ((Object) null).hashCode();
            throw null;
        }
        if (this.mode == Mode.PUT) {
            throw new IllegalStateException("Hash not initialized, SeosHotp needs to be read from Seos to contain a valid OTP");
        }
        // Indexes a copy of the HMAC rather than the array seosData returns.
        byte[] myCopy = Arrays.copyOf(seosData(), seosData().length);
        // The low nibble of the last byte gives a start between 0 and 15; with a 20-byte HMAC the
        // four bytes from offset to offset plus 3 always fit, e.g. a last byte of 0x3A gives
        // offset 10 and reads bytes 10 to 13.
        int offset = myCopy[myCopy.length - 1] & FOUR_LOWER_BITS_FILTER;
        // Builds a 31-bit big-endian value; masking the first byte with 0x7f clears the sign bit,
        // so the int is never negative.
        int binary = (myCopy[offset] & 0x7f) << 24 | (myCopy[offset + 1] & EIGHT_BITS_FILTER) << 16
                | (myCopy[offset + 2] & EIGHT_BITS_FILTER) << 8;
        // Reduces modulo 10 to the power of digits in double arithmetic and casts back; e.g. bytes
        // 1A 2B 3C 4D give 439041101, and six digits leave 41101, which asString pads to six
        // characters.
        String binaryString = asString(digits, (int) ((myCopy[offset + 3] & EIGHT_BITS_FILTER | binary) % Math.pow(10.0, digits)));
        int after = stateSlot + 73;
        stateIndex = after % 128;
        return binaryString;
    }

    /**
     * Converts value to decimal text and prepends the string produced by transformInPlace, once
     * per pass, until the text has at least digits characters; text already that long is returned
     * unchanged.
     */
    static String asString(int digits, int value) {
        StringBuilder builder = new StringBuilder(Integer.toString(value));
        while (builder.length() < digits) {
            int[] params = {};
            Object[] decoded = new Object[1];
            transformInPlace(true, params, "", decoded);
            // intern yields the canonical instance of the decoded text before it is inserted at
            // position 0.
            builder.insert(0, ((String) decoded[0]).intern());
            int next = stateSlot + 75;
            stateIndex = next % 128;
        }
        String result = builder.toString();
        int next = stateSlot + 65;
        stateIndex = next % 128;
        if (next % 2 == 0) {
            int fault = 95 / 0;
        }
        return result;
    }

    /**
     * Lays out the counter as eight big-endian bytes followed by the secret, e.g. counter 5 with a
     * 20-byte secret gives 28 bytes whose first eight are 00 00 00 00 00 00 00 05.
     */
    private static byte[] encodeData(long counter, byte[] sharedSecret) {
        int next = stateIndex + 99;
        stateSlot = next % 128;
        final int bufferSize;
        if (next % 2 != 0) {
            DataValidator.length(sharedSecret, 0, 88, "sharedSecret");
            DataValidator.notNegative(counter, "counter");
            bufferSize = sharedSecret.length / 126;
        } else {
            // The secret must be 1 to 64 bytes and the counter non-negative; the buffer is sized
            // exactly, so the two puts fill it with no spare bytes.
            DataValidator.length(sharedSecret, SHARED_SECRET_MIN_LENGTH, SHARED_SECRET_MAX_LENGTH, "sharedSecret");
            DataValidator.notNegative(counter, "counter");
            bufferSize = sharedSecret.length + BYTES_IN_LONG;
        }
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        buffer.putLong(counter);
        buffer.put(sharedSecret);
        // array returns the backing array of the heap buffer, which holds exactly the encoded
        // bytes.
        return buffer.array();
    }

    // Decodes a string out of the character table; the characters are mapped through
    // reflectively looked-up methods, then rotated, optionally reversed and shifted.
    private static void transformInPlace(boolean reverse, int[] params, String mask, Object[] out) {
        // Every throwable, checked or not, leaves through rethrow, so the method needs no throws
        // clause.
        try {
            Object maskData = mask;
            if (mask != null) {
                // ISO-8859-1 gives one byte per char, so maskBytes at index i lines up with the
                // i-th char being decoded.
                maskData = mask.getBytes("ISO-8859-1");
                int next = stateHigh + 75;
                stateLow = next % 128;
            }
            byte[] maskBytes = (byte[]) maskData;
            Marker cursor = new Marker();
            // params holds, in order, the start offset into the table, the slice length, the
            // amount the shift step subtracts and the left-rotation count.
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            // The static table is read into a local, and mapping writes a new array, so charTable
            // itself is never changed.
            char[] table = SeosHotp.charTable;
            Throwable failure;
            // Labelled block: each reflective failure breaks out with failure set, skipping normal
            // completion and reaching the rethrow logic after the block.
            decoding: {
                if (table != null) {
                    int tableLength = table.length;
                    char[] mapped = new char[tableLength];
                    int index = 0;
                    while (index < tableLength) {
                        char original = table[index];
                        char charValue;
                        try {
                            Object[] args = {(int) original};
                            // The method is looked up once and cached in ReflectionCache under a
                            // fixed key, so later calls skip class loading and name decoding.
                            Object method = ReflectionCache.cache.get(-960256294);
                            if (method == null) {
                                int classId = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 2165;
                                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                                Class holder = (Class) ReflectionCache.loadClass(classId,
                                        (char) (43231
                                        - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)),
                                        (ViewConfiguration.getWindowTouchSlop() >> 8) + 20);
                                byte base = (byte) 0;
                                byte count = base;
                                Object[] name = new Object[1];
                                decodeString(base, count, count, name);
                                // Resolved as a one-int method; invoking it with a null receiver
                                // means it is static, and its result is unboxed as a Character.
                                method = holder.getMethod((String) name[0], int.class);
                                ReflectionCache.cache.put(-960256294, method);
                            }
                            charValue = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decoding;
                        }
                        mapped[index] = charValue;
                        index++;
                        int next = stateLow + 11;
                        stateHigh = next % 128;
                    }
                    // Later steps read the mapped copy, not the raw table.
                    table = mapped;
                }
                char[] chars = new char[length];
                // Takes length chars starting at offset; the range must lie inside the table,
                // otherwise arraycopy throws.
                System.arraycopy(table, offset, chars, 0, length);
                if (maskBytes != null) {
                    int next = stateLow + 23;
                    stateHigh = next % 128;
                    char[] masked = new char[length];
                    cursor.mark = 0;
                    // previous starts as char zero and afterwards holds the last output char, so
                    // each position's result depends on the one before it.
                    char previous = '\0';
                    while (cursor.mark < length) {
                        // A mask byte of 1 selects one cached two-int method, and any other value
                        // selects another; both receive the current char and previous.
                        if (maskBytes[cursor.mark] == 1) {
                            int branch = stateLow + 109;
                            stateHigh = branch % 128;
                            if (branch % 2 == 0) {
                                int position = cursor.mark;
                                char current = chars[cursor.mark];
                                char charValue;
                                try {
                                    Object[] args = new Object[2];
                                    args[1] = (int) previous;
                                    args[0] = (int) current;
                                    Object method = ReflectionCache.cache.get(313208980);
                                    if (method == null) {
                                        method = ((Class) ReflectionCache.loadClass(471 - TextUtils.lastIndexOf("", '0'),
                                                (char) (ViewConfiguration.getTouchSlop() >> 8),
                                                TextUtils.indexOf("", "") + 53)).getMethod("", int.class, int.class);
                                        ReflectionCache.cache.put(313208980, method);
                                    }
                                    charValue = (Character) ((Method) method).invoke(null, args);
                                } catch (Throwable thrown) {
                                    failure = thrown;
                                    break decoding;
                                }
                                masked[position] = charValue;
                                throw null;
                            }
                            int position = cursor.mark;
                            char current = chars[cursor.mark];
                            char charValue;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Object method = ReflectionCache.cache.get(313208980);
                                if (method == null) {
                                    int classId = ExpandableListView.getPackedPositionChild(0L) + 473;
                                    float complexToFloat = TypedValue.complexToFloat(0);
                                    method = ((Class) ReflectionCache.loadClass(classId,
                                            (char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                                            Color.argb(0, 0, 0, 0) + 53)).getMethod("", int.class, int.class);
                                    ReflectionCache.cache.put(313208980, method);
                                }
                                charValue = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decoding;
                            }
                            masked[position] = charValue;
                            int after = stateHigh + 67;
                            stateLow = after % 128;
                        } else {
                            int position = cursor.mark;
                            char current = chars[cursor.mark];
                            char charValue;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Object method = ReflectionCache.cache.get(-1102400338);
                                if (method == null) {
                                    int classId = 1154 - Color.argb(0, 0, 0, 0);
                                    char classKey = (char) ((ViewConfiguration.getWindowTouchSlop() >> 8) + 20922);
                                    float complexToFloat = TypedValue.complexToFloat(0);
                                    Class holder = (Class) ReflectionCache.loadClass(classId, classKey,
                                            (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 19);
                                    byte base = (byte) (decSeed & 7);
                                    byte count = (byte) (base - 3);
                                    Object[] name = new Object[1];
                                    decodeString(base, count, count, name);
                                    method = holder.getMethod((String) name[0], int.class, int.class);
                                    ReflectionCache.cache.put(-1102400338, method);
                                }
                                charValue = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decoding;
                            }
                            masked[position] = charValue;
                        }
                        // Carries this output into the call for the next position.
                        previous = masked[cursor.mark];
                        try {
                            Object[] args = new Object[2];
                            // The same Marker goes in as both arguments; the loop body never
                            // advances cursor.mark itself, so progress through the chars depends
                            // on this reflective call.
                            args[1] = cursor;
                            args[0] = cursor;
                            Object method = ReflectionCache.cache.get(-1065176232);
                            if (method == null) {
                                Class holder = (Class) ReflectionCache.loadClass(1908 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                                        (char) Gravity.getAbsoluteGravity(0, 0), 20 - (KeyEvent.getMaxKeyCode() >> 16));
                                byte base = (byte) (decSeed & 5);
                                byte count = (byte) (base - 1);
                                Object[] name = new Object[1];
                                decodeString(base, count, count, name);
                                method = holder.getMethod((String) name[0], Object.class, Object.class);
                                ReflectionCache.cache.put(-1065176232, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decoding;
                        }
                    }
                    chars = masked;
                }
                // Rotation runs before reversal, so the order of these steps fixes the final text.
                if (rotation > 0) {
                    int next = stateHigh + 45;
                    stateLow = next % 128;
                    if (next % 2 != 0) {
                        char[] copy = new char[length];
                        System.arraycopy(chars, 0, copy, 1, length);
                        System.arraycopy(copy, 0, chars, length << rotation, rotation);
                        System.arraycopy(copy, rotation, chars, 0, length - rotation);
                    } else {
                        char[] copy = new char[length];
                        System.arraycopy(chars, 0, copy, 0, length);
                        // Left rotation: e.g. length 5 and rotation 2 turn abcde into cdeab,
                        // moving the first rotation chars to the end and the rest to the front.
                        int split = length - rotation;
                        System.arraycopy(copy, 0, chars, split, rotation);
                        System.arraycopy(copy, rotation, chars, 0, split);
                    }
                }
                if (reverse) {
                    char[] reversed = new char[length];
                    cursor.mark = 0;
                    while (cursor.mark < length) {
                        reversed[cursor.mark] = chars[length - cursor.mark - 1];
                        cursor.mark++;
                    }
                    chars = reversed;
                }
                if (shift > 0) {
                    int index = 0;
                    while (true) {
                        cursor.mark = index;
                        if (cursor.mark >= length) {
                            break;
                        }
                        int next = stateLow + 3;
                        stateHigh = next % 128;
                        if (next % 2 == 0) {
                            chars[cursor.mark] = (char) (chars[cursor.mark] % params[5]);
                            index = cursor.mark;
                            continue;
                        }
                        // Lowers each char by params[2], the same value read as shift; e.g. a
                        // shift of 3 turns d into a.
                        chars[cursor.mark] = (char) (chars[cursor.mark] - params[2]);
                        index = cursor.mark + 1;
                    }
                }
                // Only normal completion reaches here; the result goes back through out[0] because
                // the method returns nothing.
                out[0] = new String(chars);
                return;
            }
            // Reflective invoke wraps exceptions from the target method in
            // InvocationTargetException, so its cause is thrown instead and the caller sees the
            // original failure.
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
     * Replaces charTable with a one-element table; the offset and length passed to
     * transformInPlace must fall inside it.
     */
    static void initCharTable() {
        charTable = new char[]{'\u9c91'};
    }

    // Builds a method name from the decode key bytes.
    private static void decodeString(short mask, short init, int size, Object[] decrypted) {
        // Output length is 1 minus twice init, so init must be zero or negative, e.g. init -1
        // gives three bytes; the first byte is mask plus 69 and each later byte subtracts the next
        // key byte from a running value, reading from position 4 minus three times size.
        int dataPos = 4 - size * 3;
        byte[] byteArray = decKeys;
        int length = 1 - init * 2;
        int seedByte = mask + 69;
        byte[] result = new byte[length];
        int i;
        if (byteArray == null) {
            seedByte = length + -dataPos;
            dataPos++;
            i = 0;
        } else {
            i = 0;
        }
        while (true) {
            int nextIndex = i + 1;
            result[i] = (byte) seedByte;
            if (nextIndex == length) {
                // The String constructor taking a byte array and a high byte uses 0 as the high
                // byte, so each char is its byte's value read as 0 to 255.
                decrypted[0] = new String(result, 0);
                return;
            }
            seedByte += -byteArray[dataPos];
            dataPos++;
            i = nextIndex;
        }
    }

    /**
     * Called from the static initializer; the value of decSeed assigned here replaces the zero set
     * just before the call.
     */
    static void initDecodeKeys() {
        decKeys = new byte[]{};
        decSeed = 27;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Turns any payload under HOTP_TAG into a GET-mode SeosHotp; canParse looks at the tag alone,
     * not at applicationTag or data.
     */
    static class Parser implements Parsable<SeosHotp> {

        @Override
        public SeosHotp parse(SeosTag tag, SeosTag applicationTag,
                        byte[] data) {
            // The length check in the constructor runs here, after canParse has looked only at the
            // tag.
            return new SeosHotp(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag applicationTag,
                        byte[] data) {
            return tag.equals(SeosHotp.HOTP_TAG);
        }
    }

    /**
     * GET holds an HMAC read from Seos and serves format; PUT holds counter and secret and serves
     * writeEmpty.
     */
    enum Mode {
        GET, PUT
    }
}
