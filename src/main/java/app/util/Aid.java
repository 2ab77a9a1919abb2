/*
 * Wraps an application identifier in its own byte array and compares identifiers by content. The
 * constructor checks the length before copying. equals is true only for another Aid whose array
 * has the same length and equal bytes, so one identifier that is a prefix of another never matches
 * it.
 */
package app.util;

public final class Aid {
    public byte[] bytes;

    public Aid(byte[] value, short offset, byte len) throws ParamException, NullPointerException,
            ArrayIndexOutOfBoundsException, SecurityException {
        // Only 5 to 16 bytes are accepted. The value is copied into a new array owned by this
        // object.
        if (len < 5 || len > 16) {
            throw new ParamException((short) 1);
        }
        this.bytes = new byte[len];
        ArrayUtil.copy(value, offset, this.bytes, (short) 0, len);
    }

    @Override
    public final boolean equals(Object obj) throws SecurityException {
        if (obj == null) {
            return false;
        }

        if (obj instanceof Aid) {
            byte[] otherValue = ((Aid) obj).bytes;

            if (otherValue.length == this.bytes.length) {
                if (ArrayUtil.compare(otherValue, (short) 0, this.bytes, (short) 0, (short) this.bytes.length) == 0)
                    return true;

            }

        }

        return false;
    }
}
