/*
 * Tests ByteCodec's BER-TLV helpers: writing a tag-and-length header, then reading back the tag,
 * length, header size and total size, plus the constructed bit and an XOR copy. Write and copy
 * calls return the offset just past what they wrote. Each rejected encoding must throw a
 * FaultException with reason 0x6a80, which assertWrongData checks.
 */
package com.a.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.util.FaultException;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ByteCodecTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static void assertWrongData(ThrowingRunnable call) {
        assertEquals(0x6a80, assertThrows(FaultException.class, call).getReason());
    }

    @Test
    public void writtenTagsAndLengthsReadBack() {
        byte[] data = new byte[12];
        // Two-byte tag 5f 24 is followed by length 300 as 82 01 2c, since 300 needs two bytes.
        // Starting at 1, the header ends at 6. The header length is 2 + 3 = 5, and the total is 5
        // + 300 = 305.
        assertEquals(6, ByteCodec.writeHeader(data, (short) 1, (short) 0x5f24, (short) 300));
        assertArrayEquals(bytes(0, 0x5f, 0x24, 0x82, 0x01, 0x2c), java.util.Arrays.copyOf(data, 6));
        assertEquals(0x5f24, ByteCodec.readTag(data, (short) 1));
        assertEquals(300, ByteCodec.readLengthPrefix(data, (short) 1));
        assertEquals(5, ByteCodec.readHeaderLength(data, (short) 1));
        assertEquals(305, ByteCodec.readTotalLength(data, (short) 1));
        // 200 is above 127, so it takes the form 81 c8. The one-byte tag 5a at offset 6 ends at 9,
        // and the total is 3 + 200 = 203.
        assertEquals(9, ByteCodec.writeHeader(data, (short) 6, (short) 0x5a, (short) 200));
        assertArrayEquals(bytes(0x5a, 0x81, 0xc8), java.util.Arrays.copyOfRange(data, 6, 9));
        assertEquals(200, ByteCodec.readLengthPrefix(data, (short) 6));
        assertEquals(203, ByteCodec.readTotalLength(data, (short) 6));
        // Length 3 fits in one byte, so the header is two bytes and the total is 5.
        assertEquals(11, ByteCodec.writeHeader(data, (short) 9, (short) 0x70, (short) 3));
        assertEquals(0x70, ByteCodec.readTag(data, (short) 9));
        assertEquals(2, ByteCodec.readHeaderLength(data, (short) 9));
        assertEquals(5, ByteCodec.readTotalLength(data, (short) 9));
    }

    @Test
    public void longAndIndefiniteLengths() {
        // Leading zero bytes in a long length are accepted. 83 00 01 2c reads as 300, and 84 00 00
        // 01 2c gives a six-byte header plus 300, which is 306.
        assertEquals(300, ByteCodec.readLengthPrefix(bytes(0x5a, 0x83, 0, 1, 0x2c), (short) 0));
        assertEquals(306, ByteCodec.readTotalLength(bytes(0x5a, 0x84, 0, 0, 1, 0x2c), (short) 0));
        // Length byte 80 is the indefinite form: the length prefix reads as -1, but computing a
        // total length fails.
        assertEquals(-1, ByteCodec.readLengthPrefix(bytes(0x5a, 0x80), (short) 0));
        assertWrongData(() -> ByteCodec.readTotalLength(bytes(0x5a, 0x80), (short) 0));
        // Five length bytes (85) fail, and so does the three-byte value 0x010000, which is too
        // large for a short.
        assertWrongData(() -> ByteCodec.readLengthPrefix(bytes(0x5a, 0x85, 0, 0, 0, 0, 1), (short) 0));
        assertWrongData(() -> ByteCodec.readLengthPrefix(bytes(0x5a, 0x83, 1, 0, 0), (short) 0));
        // A second tag byte with its top bit set would continue the tag, and that form is refused.
        assertWrongData(() -> ByteCodec.readHeaderLength(bytes(0x5f, 0x81, 0x24, 1), (short) 0));
    }

    @Test
    public void constructedFlagAndXorCopy() {
        // Bit 0x20 of the first tag byte marks a constructed tag: 70 and 7f have it, while 5a and
        // 5f do not.
        assertTrue(ByteCodec.isConstructed((short) 0x70));
        assertFalse(ByteCodec.isConstructed((short) 0x5a));
        assertTrue(ByteCodec.isConstructed((short) 0x7f21));
        assertFalse(ByteCodec.isConstructed((short) 0x5f24));
        byte[] target = new byte[16];
        // XOR of 0f f0 ff 55 with ff ff 0f 55 gives f0 0f f0 00, written from offset 10, so the
        // call returns 10 + 4 = 14.
        assertEquals(14, ByteCodec.xorCopy(bytes(0, 0x0f, 0xf0, 0xff, 0x55), (short) 1, bytes(0xff, 0xff, 0x0f, 0x55),
                (short) 0, target, (short) 10, (short) 4));
        assertArrayEquals(bytes(0xf0, 0x0f, 0xf0, 0), java.util.Arrays.copyOfRange(target, 10, 14));
        // A zero length writes nothing and returns the target offset, 3.
        assertEquals(3, ByteCodec.xorCopy(target, (short) 0, target, (short) 0, target, (short) 3, (short) 0));
    }
}
