package com.assaabloy.seos.access.domain;

import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.selvarel.stream.Marker;

import java.lang.reflect.Method;
import java.util.Arrays;

public class OtpValue implements SeosObject {
    private static byte[] keyBytes;
    private static int seed;
    private static final int EIGHT_BITS_FILTER = 255;
    private static final int EXPECTED_MAC_LENGTH = 20;
    private static final int FOUR_LOWER_BITS_FILTER = 15;
    private static char[] charTable;
    private static int decodeGuardIndex;
    private static int decodeGuardCounter;
    private static int guardCounter;
    private static int guardIndex;
    static final SeosTag OTP_VALUE_NESTED_TAG;
    private final byte[] raw;
    private final OtpFormat format;

    static {
        initKeyBytes();
        decodeGuardIndex = 0;
        decodeGuardCounter = 1;
        guardCounter = 0;
        guardIndex = 1;
        initCharTable();
        OTP_VALUE_NESTED_TAG = new SeosTag(143);
        int next = guardCounter + 123;
        guardIndex = next % 128;
    }

    OtpValue(byte[] raw) {
        this.raw = ArrayUtils.copy(raw);
        if (raw.length == EXPECTED_MAC_LENGTH) {
            this.format = OtpFormat.rawHash();
        } else {
            this.format = OtpFormat.formatted(raw.length);
        }

    }

    @Override
    public SeosTag seosTag() {
        int index = OtpValue.guardIndex;
        int next = index + 59;
        guardCounter = next % 128;
        SeosTag tag = OTP_VALUE_NESTED_TAG;
        int after = index + 73;
        guardCounter = after % 128;
        if (after % 2 != 0) {
            int trap = 47 / 0;
        }
        return tag;
    }

    @Override
    public byte[] seosData() {
        int next = guardCounter + 31;
        guardIndex = next % 128;
        byte[] copy = ArrayUtils.copy(this.raw);
        int after = guardIndex + 57;
        guardCounter = after % 128;
        if (after % 2 != 0) {
            throw null;
        }
        return copy;
    }

    public OtpFormat format() {
        int index = OtpValue.guardIndex;
        int next = index + 35;
        guardCounter = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
        OtpFormat format = this.format;
        index += 117;
        guardCounter = index % 128;
        if (index % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return format;
    }

    public String formatted() {
        int next = guardCounter + 121;
        guardIndex = next % 128;
        if (this.format.type() != OtpFormat.Type.DIGITS) {
            throw new IllegalStateException("Value from Seos is not correctly formatted, OtpFormat: " + this.format);
        }
        StringBuilder builder = new StringBuilder();
        byte[] digits = this.raw;
        int length = digits.length;
        int position = 0;
        while (position < length) {
            int step = guardCounter + 31;
            guardIndex = step % 128;
            if (step % 2 == 0) {
                builder.append(digits[position]);
                position += 107;
                continue;
            }
            builder.append(digits[position]);
            position++;
        }
        return builder.toString();
    }

    public byte[] raw() {
        int next = guardIndex + 121;
        guardCounter = next % 128;
        check: {
            if (next % 2 != 0) {
                OtpFormat.Type type = this.format.type();
                OtpFormat.Type expected = OtpFormat.Type.RAW;
                int trap = 95 / 0;
                if (type != expected) {
                    break check;
                }
            } else if (this.format.type() != OtpFormat.Type.RAW) {
                break check;
            }
            byte[] copy = ArrayUtils.copy(this.raw);
            int after = guardIndex + 47;
            guardCounter = after % 128;
            if (after % 2 != 0) {
                int trap = 56 / 0;
            }
            return copy;
        }
        throw new IllegalStateException("Value from Seos is not raw, OtpFormat: " + this.format);
    }

    public String rawFormatted(int size) {
        int next = guardCounter + 113;
        guardIndex = next % 128;
        if (this.format.type() != OtpFormat.Type.RAW) {
            throw new IllegalStateException("Value from Seos is not raw, OtpFormat: " + this.format);
        }
        DataValidator.between(size, 6, 9, "size");
        byte[] source = this.raw;
        byte[] data = Arrays.copyOf(source, source.length);
        // Dynamic truncation: the low nibble of the last byte selects four bytes of the hash.
        int offset = data[data.length - 1] & FOUR_LOWER_BITS_FILTER;
        int high = (data[offset] & 0x7f) << 24 | (data[offset + 1] & EIGHT_BITS_FILTER) << 16
                | (data[offset + 2] & EIGHT_BITS_FILTER) << 8;
        String result = asString(size, (int) ((data[offset + 3] & EIGHT_BITS_FILTER | high) % Math.pow(10.0, size)));
        int after = guardIndex + 67;
        guardCounter = after % 128;
        return result;
    }

    // Left-pads the value until it has the requested number of characters.
    private static String asString(int size, int value) {
        StringBuilder builder = new StringBuilder(Integer.toString(value));
        while (builder.length() < size) {
            int next = guardCounter + 7;
            guardIndex = next % 128;
            Object padding;
            if (next % 2 == 0) {
                int[] params = {};
                Object[] out = new Object[1];
                decodeChars(true, params, "", out);
                padding = out[0];
            } else {
                int[] params = {};
                Object[] out = new Object[1];
                decodeChars(true, params, "", out);
                padding = out[0];
            }
            builder.insert(0, ((String) padding).intern());
            int after = guardCounter + 7;
            guardIndex = after % 128;
        }
        return builder.toString();
    }

    // Decodes a string from the shared character table into out[0].
    private static void decodeChars(boolean reverse, int[] params, String mask, Object[] out) {
        try {
            Object fallback = mask;
            int guard = decodeGuardIndex + 27;
            decodeGuardCounter = guard % 128;
            if (guard % 2 == 0) {
                ((Object) null).hashCode();
                throw null;
            }
            byte[] maskBytes = (byte[]) (mask != null ? mask.getBytes("ISO-8859-1") : fallback);
            Marker marker = new Marker();
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] table = OtpValue.charTable;
            Throwable failure;
            decode: {
                if (table != null) {
                    int tableGuard = decodeGuardIndex + 123;
                    decodeGuardCounter = tableGuard % 128;
                    char[] mapped;
                    int tableLength;
                    if (tableGuard % 2 == 0) {
                        tableLength = table.length;
                        mapped = new char[tableLength];
                    } else {
                        tableLength = table.length;
                        mapped = new char[tableLength];
                    }
                    for (int k = 0; k < tableLength; k++) {
                        int loopGuard = decodeGuardCounter + 17;
                        decodeGuardIndex = loopGuard % 128;
                        char current = table[k];
                        char charValue;
                        try {
                            Object[] args = {(int) current};
                            Object cached = ReflectionCache.methodCache.get(-960256294);
                            if (cached == null) {
                                int classId = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 2165;
                                float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                                Class holder = (Class) ReflectionCache.resolveClass(classId,
                                        (char) (43230
                                        - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1)),
                                        TextUtils.indexOf("", "", 0, 0) + 20);
                                byte nameOffset = (byte) 0;
                                byte nameBase = nameOffset;
                                Object[] name = new Object[1];
                                buildMethodName(nameOffset, nameBase, nameBase, name);
                                cached = holder.getMethod((String) name[0], int.class);
                                ReflectionCache.methodCache.put(-960256294, cached);
                            }
                            charValue = (Character) ((Method) cached).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decode;
                        }
                        mapped[k] = charValue;
                    }
                    table = mapped;
                }
                char[] chars = new char[length];
                System.arraycopy(table, start, chars, 0, length);
                if (maskBytes != null) {
                    int maskGuard = decodeGuardCounter + 47;
                    decodeGuardIndex = maskGuard % 128;
                    char[] decoded;
                    char previous;
                    if (maskGuard % 2 != 0) {
                        decoded = new char[length];
                        marker.index = 0;
                        previous = '\u0001';
                    } else {
                        decoded = new char[length];
                        marker.index = 0;
                        previous = '\0';
                    }
                    while (marker.index < length) {
                        if (maskBytes[marker.index] == 1) {
                            int slot = marker.index;
                            char current = chars[marker.index];
                            char charValue;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Object cached = ReflectionCache.methodCache.get(313208980);
                                if (cached == null) {
                                    cached = ((Class) ReflectionCache.resolveClass(
                                            472 - (ViewConfiguration.getScrollDefaultDelay() >> 16),
                                            (char) View.resolveSize(0, 0), 53 - TextUtils.getTrimmedLength("")))
                                            .getMethod("", int.class, int.class);
                                    ReflectionCache.methodCache.put(313208980, cached);
                                }
                                charValue = (Character) ((Method) cached).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decode;
                            }
                            decoded[slot] = charValue;
                        } else {
                            int slot = marker.index;
                            char current = chars[marker.index];
                            char charValue;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Object cached = ReflectionCache.methodCache.get(-1102400338);
                                if (cached == null) {
                                    int classId = 1154 - View.combineMeasuredStates(0, 0);
                                    char classKey = (char) (20922 - TextUtils.indexOf("", "", 0, 0));
                                    long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                                    Class holder = (Class) ReflectionCache.resolveClass(classId, classKey,
                                            19
                                            - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1));
                                    byte nameOffset = (byte) 0;
                                    byte nameBase = (byte) (nameOffset + 3);
                                    Object[] name = new Object[1];
                                    buildMethodName(nameOffset, nameBase, (byte) (nameBase - 3), name);
                                    cached = holder.getMethod((String) name[0], int.class, int.class);
                                    ReflectionCache.methodCache.put(-1102400338, cached);
                                }
                                charValue = (Character) ((Method) cached).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decode;
                            }
                            decoded[slot] = charValue;
                        }
                        previous = decoded[marker.index];
                        try {
                            Object[] args = new Object[2];
                            args[1] = marker;
                            args[0] = marker;
                            Object cached = ReflectionCache.methodCache.get(-1065176232);
                            if (cached == null) {
                                int classId = 1908 - View.MeasureSpec.getSize(0);
                                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                                Class holder = (Class) ReflectionCache.resolveClass(classId,
                                        (char) (1 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1)),
                                        68 - AndroidCharacter.getMirror('0'));
                                byte nameOffset = (byte) 0;
                                byte nameBase = (byte) (nameOffset + 1);
                                Object[] name = new Object[1];
                                buildMethodName(nameOffset, nameBase, (byte) (nameBase - 1), name);
                                cached = holder.getMethod((String) name[0], Object.class, Object.class);
                                ReflectionCache.methodCache.put(-1065176232, cached);
                            }
                            ((Method) cached).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decode;
                        }
                    }
                    chars = decoded;
                }
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int split = length - rotation;
                    System.arraycopy(copy, 0, chars, split, rotation);
                    System.arraycopy(copy, rotation, chars, 0, split);
                }
                if (reverse) {
                    int reverseGuard = decodeGuardIndex + 1;
                    decodeGuardCounter = reverseGuard % 128;
                    char[] reversed;
                    if (reverseGuard % 2 == 0) {
                        reversed = new char[length];
                        marker.index = 1;
                    } else {
                        reversed = new char[length];
                        marker.index = 0;
                    }
                    while (marker.index < length) {
                        reversed[marker.index] = chars[length - marker.index - 1];
                        marker.index++;
                    }
                    chars = reversed;
                }
                if (shift > 0) {
                    int shiftGuard = decodeGuardIndex + 77;
                    decodeGuardCounter = shiftGuard % 128;
                    marker.index = 0;
                    while (marker.index < length) {
                        chars[marker.index] = (char) (chars[marker.index] - params[2]);
                        marker.index++;
                        int stepGuard = decodeGuardIndex + 87;
                        decodeGuardCounter = stepGuard % 128;
                    }
                }
                out[0] = new String(chars);
                return;
            }
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable unexpected) {
            throw sneakyThrow(unexpected);
        }
    }

    static void initCharTable() {
        charTable = new char[]{'\u9caf'};
    }

    // Assembles a method name from keyBytes into out[0].
    private static void buildMethodName(byte offset, int base, short length, Object[] out) {
        byte[] table = keyBytes;
        int scaled = length * 3;
        int value = base + 69;
        int position = offset * 2 + 4;
        byte[] result = new byte[1 - scaled];
        int last = 0 - scaled;
        int written;
        if (table == null) {
            int previous = position;
            written = 0;
            position++;
            value = previous + last;
        } else {
            written = 0;
        }
        while (true) {
            result[written] = (byte) value;
            if (written == last) {
                out[0] = new String(result, 0);
                return;
            }
            written++;
            byte delta = table[position];
            position++;
            value += delta;
        }
    }

    static void initKeyBytes() {
        keyBytes = new byte[]{};
        seed = 101;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static class Parser implements Parsable<OtpValue> {
        Parser() {
        }

        @Override
        public OtpValue parse(SeosTag parentTag, SeosTag tag, byte[] value) {
            return new OtpValue(value);
        }

        @Override
        public boolean canParse(SeosTag parentTag, SeosTag tag, byte[] value) {
            return parentTag.equals(Otp.OTP_TAG) && tag.equals(OtpValue.OTP_VALUE_NESTED_TAG);
        }
    }
}
