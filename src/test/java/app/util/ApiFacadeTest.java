/*
 * Tests ApiFacade's system calls and the ArrayUtil helpers. It covers transient arrays cleared by
 * their event, the memory lookup by index, the one-level transaction, and array copy, fill,
 * compare and the short helpers, which return end offsets. Reason codes are checked through
 * ChannelStateTest.assertReason.
 */
package app.util;

import static app.util.ChannelStateTest.assertReason;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApiFacadeTest {

    @Test
    public void wipeClearsTheTransientArraysOfItsEventOnly() {
        byte[] reset = ApiFacade.newBytes((short) 3, (byte) 1);
        byte[] deselect = ApiFacade.newBytes((short) 3, (byte) 2);
        reset[1] = 7;
        deselect[1] = 7;
        // Wiping event 2 (deselect) clears only the deselect array and leaves the reset array
        // untouched.
        ApiFacade.wipe((byte) 2);
        assertEquals(7, reset[1]);
        assertEquals(0, deselect[1]);
        assertReason(1, ParamException.class, () -> ApiFacade.newBytes((short) 3, (byte) 3));
        // A negative size passes the event check and fails at the array allocation, not with a
        // ParamException.
        assertThrows(NegativeArraySizeException.class, () -> ApiFacade.newBytes((short) -1, (byte) 1));
    }

    @Test
    public void lookupShortTakesIndicesZeroToTwo() {
        assertTrue(ApiFacade.lookupShort((byte) 2) > 0);
        // Index 3 is past the last valid index and throws reason 1.
        assertReason(1, ParamException.class, () -> ApiFacade.lookupShort((byte) 3));
    }

    @Test
    public void transactionsNest() {
        ApiFacade.beginTransaction();
        assertEquals(1, ApiFacade.getTransactionDepth());
        // Depth goes no higher than 1: a second begin throws reason 1, and a commit at depth 0
        // throws reason 2.
        assertReason(1, TransactionException.class, ApiFacade::beginTransaction);
        ApiFacade.commitTransaction();
        assertEquals(0, ApiFacade.getTransactionDepth());
        assertReason(2, TransactionException.class, ApiFacade::commitTransaction);
    }

    @Test
    public void arrayUtil() {
        byte[] data = {1, 2, 3, 4, 5, 0, 0};
        // copy returns the end offset in the target, 2 + 4 = 6. The overlapping copy reads the
        // source as it was before, giving 1, 2, 1, 2, 3, 4.
        assertEquals(6, ArrayUtil.copy(data, (short) 0, data, (short) 2, (short) 4));
        assertArrayEquals(new byte[] {1, 2, 1, 2, 3, 4, 0}, data);
        // fill returns offset plus length, 3 + 2 = 5.
        assertEquals(5, ArrayUtil.fill(data, (short) 3, (short) 2, (byte) 9));
        assertEquals(9, data[4]);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArrayUtil.fill(data, (short) 0, (short) -1, (byte) 0));
        // compare treats bytes as signed: 0x80 is -128, which is below 1, so the result is -1.
        assertEquals(-1, ArrayUtil.compare(new byte[] {(byte) 0x80}, (short) 0, new byte[] {1}, (short) 0, (short) 1));
        assertEquals(1, ArrayUtil.compare(data, (short) 0, new byte[] {1, 2, 0}, (short) 0, (short) 3));
        assertEquals(0, ArrayUtil.compare(data, (short) 1, new byte[] {2, 1}, (short) 0, (short) 2));
        // putShort writes big-endian, 0x12 at index 2 and 0xf0 at index 3, and returns 2 + 2 = 4.
        assertEquals(4, ArrayUtil.putShort(data, (short) 2, (short) 0x12f0));
        assertEquals((short) 0x12f0, ArrayUtil.getShort(data, (short) 2));
        assertEquals((byte) 0xf0, data[3]);
        assertEquals((short) 0x9000, new StatusException((short) 0x9000).getReason());
    }
}
