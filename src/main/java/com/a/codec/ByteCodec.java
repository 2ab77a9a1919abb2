/*
 * Encodes and decodes tag-length-value headers with one- or two-byte tags and short-form or
 * 0x81/0x82 long-form lengths, and XORs byte ranges between arrays. The wrappers isConstructed,
 * readTotalLength and xorCopy pack their arguments into an Object array and route them through
 * dispatch, which picks a private routine. readHeaderLength, readLengthPrefix, readTag and
 * writeHeader are called directly. The routines read and rewrite the two static counters sequence
 * and position, and several branches test their parity, so the path a call takes can depend on
 * earlier calls. Malformed tags or lengths raise FaultException with the code 27264.
 */
package com.a.codec;

import app.util.FaultException;

public final class ByteCodec {
    /**
     * Counter shared by all calls; each update folds a sum modulo 128, so it stays in 0..127.
     */
    private static int sequence = 1;
    /**
     * Second shared counter, kept in 0..127 by the same modulo-128 updates as sequence.
     */
    private static int position;

    // The operation is chosen by the sum of the first two selectors; the salt does not change it.
    public static Object dispatch(Object[] data, int selectorA, int selectorB, int salt) {
        // The public wrappers pass selector pairs that sum to 0, 1 or 2. For example, 1694960953 +
        // -1694960953 = 0 picks the constructed-tag test, 1 picks xorArrays and 2 picks computeTotalLength.
        int selector = selectorA + selectorB;
        Object result;
        if (selector != 1) {
            if (selector != 2) {
                // data[0] must be a Short. A tag with no high byte is tested against mask 110 or
                // 32, chosen by the parity of the updated counter. A two-byte tag is tested
                // against 8192, the 0x20 bit of its high byte.
                short tag = (Short) data[0];
                int step = sequence + 89;
                int counter = step % 128;
                position = counter;
                int mask;
                if ((tag & ~0xff) == 0) {
                    int next = counter + 41;
                    sequence = next % 128;
                    mask = next % 2 == 0 ? 110 : 32;
                } else {
                    int next = counter + 0x11;
                    sequence = next % 128;
                    mask = 8192;
                }
                // Returns true only when the tag has a mask bit set and the new sequence value is
                // odd; every other path ends with false.
                if ((tag & mask) != 0) {
                    int next = counter + 0x37;
                    sequence = next % 128;
                    if (next % 2 != 0) {
                        return true;
                    }
                } else {
                    int next = sequence + 0x49;
                    position = next % 128;
                }
                result = false;
            } else {
                result = computeTotalLength(data);
            }
        } else {
            result = xorArrays(data);
        }
        return result;
    }

    /**
     * data[0..6] hold source, sourceOffset, key, keyOffset, target, targetOffset and count. Each
     * source byte is XORed with the matching key byte into target, and the result is the target
     * offset after the last byte written. For example, targetOffset 4 and count 3 give 7. A count
     * of zero or less writes nothing.
     */
    private static Object xorArrays(Object[] data) {
        byte[] source = (byte[]) data[0];
        short sourceOffset = (Short) data[1];
        byte[] key = (byte[]) data[2];
        short keyOffset = (Short) data[3];
        byte[] target = (byte[]) data[4];
        short targetOffset = (Short) data[5];
        short remaining = (Short) data[6];
        while (true) {
            short left = (short) (remaining - 1);
            if (remaining <= 0) {
                break;
            }
            int step = sequence + 0x4f;
            position = step % 128;
            short nextTarget = (short) (targetOffset + 1);
            // An offset past an array's end raises ArrayIndexOutOfBoundsException. Offsets are
            // shorts, so increments past 32767 wrap negative.
            target[targetOffset] = (byte) (source[sourceOffset] ^ key[keyOffset]);
            step = sequence + 105;
            position = step % 128;
            sourceOffset = (short) (sourceOffset + 1);
            targetOffset = nextTarget;
            remaining = left;
            keyOffset++;
        }
        int step = sequence + 89;
        position = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
        return targetOffset;
    }

    // Size of the tag and length fields of the TLV at pos.
    public static short readHeaderLength(byte[] data, short pos) {
        int step = sequence + 91;
        position = step % 128;
        short cursor;
        int tagLength;
        parse:
        {
            // The tag test depends on the counter's parity. The even branch steps past the first
            // byte and treats a low-five-bits value of 31 as the start of a two-byte tag.
            if (step % 2 != 0) {
                cursor = pos;
                if ((data[pos] & 0x4a) != 64) {
                    tagLength = 1;
                    break parse;
                }
            } else {
                cursor = (short) (pos + 1);
                if ((data[pos] & 0x1f) != 31) {
                    tagLength = 1;
                    break parse;
                }
            }
            short next = (short) (cursor + 1);
            // A second tag byte with its top bit set would mean a longer tag, which is rejected.
            if (data[cursor] < 0) {
                throw new FaultException((short) 27264);
            }
            cursor = next;
            tagLength = 2;
        }
        byte first = data[cursor];
        // Short form: the header is the tag bytes plus one length byte.
        if (first >= 0) {
            step = sequence + 0x4f;
            position = step % 128;
            short headerLength = (short) (tagLength + 1);
            step = sequence + 1;
            position = step % 128;
            if (step % 2 != 0) {
                throw null;
            }
            return headerLength;
        }
        // Long form: the low seven bits give the number of extra length bytes. For example, on the
        // even path, 9F 01 82 at pos 0 gives tagLength 2 and a header of 2 + 1 + 2 = 5.
        short headerLength = (short) (tagLength + 1 + (first & 0x7f));
        step = sequence + 107;
        position = step % 128;
        if (step % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return headerLength;
    }

    // Value of the length field of the TLV at offset; -1 for the indefinite form.
    public static short readLengthPrefix(byte[] data, short offset) {
        int step = sequence + 0x35;
        position = step % 128;
        short cursor = (short) (offset + 1);
        // Low five bits of 31 mark a two-byte tag. Counter parity decides whether cursor also
        // advances past the second tag byte.
        if ((data[offset] & 0x1f) == 31) {
            step = sequence + 0x15;
            position = step % 128;
            short next;
            if (step % 2 != 0) {
                next = cursor;
            } else {
                next = (short) (cursor + 1);
            }
            if (data[cursor] < 0) {
                throw new FaultException((short) 27264);
            }
            cursor = next;
        }
        short lengthIndex = (short) (cursor + 1);
        short first = data[cursor];
        // Lengths 0..127 come straight from the single length byte.
        if (first >= 0) {
            return first;
        }
        // For a first byte of 0x8n, count is n, the number of length bytes that follow.
        int count = (short) (first & 0x7f);
        if (count == 1) {
            step = sequence + 0x63;
            position = step % 128;
            return (short) (data[lengthIndex] & 0xff);
        }
        if (count == 0) {
            step = position + 91;
            sequence = step % 128;
            if (step % 2 == 0) {
                int fault = 65 / 0;
            }
            return -1;
        }
        // More than four length bytes cannot fit and are rejected.
        if (count > 4) {
            throw new FaultException((short) 27264);
        }
        // With three or four length bytes, the leading ones must be zero, so only the last two
        // carry the value. For example, 83 00 01 2C returns 300.
        while (count > 2) {
            step = position + 0x1d;
            sequence = step % 128;
            short next = (short) (lengthIndex + 1);
            if (data[lengthIndex] != 0) {
                throw new FaultException((short) 27264);
            }
            count--;
            step = sequence + 0x65;
            position = step % 128;
            lengthIndex = next;
        }
        // The high byte is shifted as a signed byte, so values of 0x8000 or more come back
        // negative.
        return (short) ((data[lengthIndex] << 8) + (data[lengthIndex + 1] & 0xff));
    }

    // Total size of the TLV at the given offset.
    private static Object computeTotalLength(Object[] data) {
        // data[0] is the buffer and data[1] a Short offset. The total counts the tag bytes, the
        // length bytes and the value.
        byte[] buffer = (byte[]) data[0];
        short offset = (Short) data[1];
        int step = position + 5;
        int counter = step % 128;
        sequence = counter;
        short cursor = (short) (offset + 1);
        int tagLength;
        if ((buffer[offset] & 0x1f) == 31) {
            int next = counter + 101;
            position = next % 128;
            cursor++;
            counter += 11;
            position = counter % 128;
            tagLength = 2;
        } else {
            tagLength = 1;
        }
        short lengthIndex = (short) (cursor + 1);
        short first = buffer[cursor];
        // Short form example: tag 04 with length byte 03 gives 3 + 1 + 1 = 5.
        if (first >= 0) {
            step = position + 0x4b;
            sequence = step % 128;
            short total = (short) (first + (tagLength + 1));
            step = position + 0x59;
            sequence = step % 128;
            if (step % 2 == 0) {
                ((Object) null).hashCode();
                throw null;
            }
            return total;
        }
        short count = (short) (first & 0x7f);
        if (count == 1) {
            // For the 0x81 form, length byte C8 after a one-byte tag gives 1 + 2 + 200 = 203.
            short total = (short) (tagLength + 2 + (buffer[lengthIndex] & 0xff));
            step = sequence + 0x5f;
            position = step % 128;
            if (step % 2 != 0) {
                int fault = 24 / 0;
                return total;
            }
            return total;
        }
        if (count != 0) {
            step = position + 11;
            sequence = step % 128;
            if (count <= 4) {
                // headerLength leaves out the 0x8n byte, which the +1 at the return adds back. For
                // example, 82 01 00 after a one-byte tag gives 256 + 3 + 1 = 260. Totals above
                // 32767 wrap in the short cast.
                short headerLength = (short) (tagLength + count);
                while (count > 2) {
                    step = position + 107;
                    sequence = step % 128;
                    short next = (short) (lengthIndex + 1);
                    if (buffer[lengthIndex] != 0) {
                        throw new FaultException((short) 27264);
                    }
                    count--;
                    step = sequence + 0x6f;
                    position = step % 128;
                    lengthIndex = next;
                }
                short length = (short) ((buffer[lengthIndex] << 8) + (buffer[lengthIndex + 1] & 0xff));
                return (short) (length + (headerLength + 1));
            }
        }
        // Reached for 0x80, the indefinite form, and for more than four length bytes.
        throw new FaultException((short) 27264);
    }

    // Reads a one- or two-byte tag.
    public static short readTag(byte[] data, short pos) {
        int step = position + 0x65;
        int counter = step % 128;
        sequence = counter;
        short tag;
        // The branch depends on the parity of the updated counter. The odd branch returns the
        // unsigned first byte unless its low five bits are all ones.
        if (step % 2 == 0) {
            tag = (short) (data[pos] & 0x41fd);
            if ((tag & 0xd) != 99) {
                counter += 65;
                position = counter % 128;
                return tag;
            }
        } else {
            tag = (short) (data[pos] & 0xff);
            if ((tag & 0x1f) != 31) {
                counter += 65;
                position = counter % 128;
                return tag;
            }
        }
        // A two-byte tag is packed high byte first, so 9F 36 becomes 0x9F36, which is negative as
        // a short.
        short twoByteTag = (short) ((data[pos] << 8) + (data[pos + 1] & 0xff));
        step = sequence + 0x3b;
        position = step % 128;
        return twoByteTag;
    }

    // Writes a tag and a length field; returns the offset after them.
    public static short writeHeader(byte[] data, short off, short tag, short length) {
        int step = sequence + 0x21;
        position = step % 128;
        short cursor;
        // On even counters, a tag with a nonzero high byte is written as two bytes, high first. On
        // odd counters the test uses mask 0x2892 instead.
        if (step % 2 != 0 ? (tag & 0x2892) != 0 : (tag & ~0xff) != 0) {
            data[off] = (byte) (tag >> 8);
            data[off + 1] = (byte) tag;
            cursor = (short) (off + 2);
        } else {
            data[off] = (byte) tag;
            step = sequence + 0x21;
            position = step % 128;
            cursor = (short) (off + 1);
        }
        short end;
        encode:
        {
            // Lengths 0..127 take one byte, and 128..255 take 0x81 plus one byte. For example,
            // length 200 writes 81 C8 and ends two bytes after the tag.
            if (length >= 0) {
                step = sequence + 0x21;
                int counter = step % 128;
                position = counter;
                if (length <= 255) {
                    if (length < 128) {
                        step = counter + 0x27;
                        sequence = step % 128;
                        end = (short) (cursor + 1);
                        data[cursor] = (byte) length;
                        break encode;
                    }
                    short next = (short) (cursor + 1);
                    data[cursor] = -127;
                    data[next] = (byte) length;
                    step = sequence + 53;
                    position = step % 128;
                    end = (short) (next + 1);
                    break encode;
                }
            }
            // Lengths above 255, and negative lengths, take 0x82 and two big-endian bytes of the
            // 16-bit value.
            short next = (short) (cursor + 1);
            data[cursor] = -126;
            data[next] = (byte) (length >> 8);
            data[next + 1] = (byte) length;
            end = (short) (next + 2);
        }
        step = position + 0x7b;
        sequence = step % 128;
        return end;
    }

    /**
     * Uses the selector-0 branch of dispatch, so the mask rules described there decide the answer.
     */
    public static boolean isConstructed(short tag) {
        return (Boolean) dispatch(new Object[]{Short.valueOf(tag)}, 1694960953, -1694960953,
                (int) System.currentTimeMillis());
    }

    /**
     * The selectors sum to 2, so the size comes from computeTotalLength.
     */
    public static short readTotalLength(byte[] data, short pos) {
        return (Short) dispatch(new Object[]{data, Short.valueOf(pos)}, 1428560585, -1428560583,
                (int) System.currentTimeMillis());
    }

    /**
     * The selectors sum to 1, which runs xorArrays and returns the target offset just past the
     * copied bytes.
     */
    public static short xorCopy(byte[] source, short sourceOffset, byte[] key, short keyOffset, byte[] target,
            short targetOffset, short count) {
        return (Short) dispatch(new Object[]{source, Short.valueOf(sourceOffset), key, Short.valueOf(keyOffset), target,
                Short.valueOf(targetOffset), Short.valueOf(count)}, 712456334, -712456333, (int) System.currentTimeMillis());
    }
}
