package app.util;

public final class ArrayUtil {
    /**
     * Copies through a temporary buffer, so overlapping ranges are copied correctly.
     */
    public static final short copy(byte[] source, short srcOff, byte[] dest, short dstOff, short len)
            throws ArrayIndexOutOfBoundsException, NullPointerException {
        // A negative len fails here with NegativeArraySizeException, before any byte moves.
        byte[] tmp = new byte[len];
        int end = srcOff + len;
        int destOff = 0;
        for (int i = srcOff; i < end; i++) {
            tmp[destOff++] = source[i];
        }
        int i = 0;
        for (int j = dstOff; i < len; j++) {
            dest[j] = tmp[i];
            tmp[i] = 0;
            i++;
        }
        // Returns the offset just past the last byte written.
        return ((short) (dstOff + len));
    }

    public static final short fill(byte[] bArray, short bOff, short bLen, byte bValue)
            throws ArrayIndexOutOfBoundsException, NullPointerException {
        // A negative length is rejected; zero writes nothing and returns bOff unchanged.
        if (bLen < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }

        while (bLen > 0) {
            bArray[bOff++] = bValue;
            bLen--;
        }
        return bOff;
    }

    public static final byte compare(byte[] src1, short srcOff1, byte[] src2, short srcOff2,
            short len)
            throws ArrayIndexOutOfBoundsException, NullPointerException {
        if (len < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        byte left = 0;
        byte right = 0;

        if (len != 0) {
            left = src1[srcOff1 + (short) (len - 1)];

            right = src2[srcOff2 + (short) (len - 1)];
        }
        // Returns -1, 0 or 1 from the first differing byte, compared as signed values, so 0x80
        // sorts below 0x01.
        for (short f = 0; f < len; f++) {
            byte a = src1[srcOff1 + f];
            byte b = src2[srcOff2 + f];
            if (a != b) {
                return (byte) (a < b ? -1 : 1);
            }
        }
        return 0;
    }

    public static final short getShort(byte[] data, short offset) throws ArrayIndexOutOfBoundsException,
            NullPointerException {
        // Big-endian, with masks removing sign extension, so {0x12, 0xF0} gives 0x12F0.
        return (short) ((short) data[offset] << 8 & 0xff00 | (short) data[offset + 1] & 0xff);
    }

    public static final short putShort(byte[] data, short offset, short value)
            throws TransactionException, ArrayIndexOutOfBoundsException, NullPointerException {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
        // Writes big-endian and returns the offset just past both bytes.
        return (short) (offset + 2);
    }
}
