/*
 * Tests ChannelState, the command and response object, with a small echo applet and hand-built
 * commands, and tests the applet registry in SessionUtil. All output lands in
 * SessionUtil.response, which is reset before each test so that sizes and contents can be
 * compared. The checks cover the order of receiving, setting the outgoing length and sending, the
 * reason code each wrong step throws, and the values left in status[1] and status[4].
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selvarel.bridge.session.SessionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ChannelStateTest {

    // Answers a command with its data reversed.
    static final class EchoApplet extends Applet implements Handle {
        @Override
        public void process(ChannelState apdu) {
            // nextChunk returns Lc, the number of data bytes that start at offset 5.
            short lc = apdu.nextChunk();
            apdu.takeByte();
            byte[] data = new byte[lc];
            ArrayUtil.copy(apdu.buffer, (short) 5, data, (short) 0, lc);
            // The data is copied out first because the reversed bytes are written from index 0 of
            // the same buffer, which overlaps the data once Lc exceeds 5.
            for (int i = 0; i < lc; i++) {
                apdu.buffer[i] = data[lc - 1 - i];
            }
            apdu.setLength(lc);
            apdu.consume(lc);
        }

        @Override
        public Handle acquire(Aid client) {
            return this;
        }

        boolean selecting() {
            return isSelecting();
        }
    }

    static void assertReason(int reason, Class<? extends CodedException> type, ThrowingRunnable call) {
        assertEquals(reason, assertThrows(type, call).getReason());
    }

    /**
     * Builds a five-byte header with Lc at index 4, followed by data bytes counting from 1; for
     * example, command(3) gives 00 10 00 00 03 01 02 03.
     */
    private static ChannelState command(int lc) {
        byte[] cmd = new byte[5 + lc];
        cmd[1] = 0x10;
        cmd[4] = (byte) lc;
        for (int i = 0; i < lc; i++) {
            cmd[5 + i] = (byte) (i + 1);
        }
        return new ChannelState(cmd);
    }

    @Before
    public void clearResponse() {
        SessionUtil.response.reset();
    }

    @Test
    public void appletReceivesACommandAndSendsAResponse() {
        new EchoApplet().process(command(3));
        assertArrayEquals(new byte[] {3, 2, 1}, SessionUtil.response.toByteArray());
    }

    @Test
    public void outgoingLengthRules() {
        ChannelState apdu = command(0);
        // Setting the length before takeByte throws reason 1. takeByte returns 256 here and cannot
        // be called a second time.
        assertReason(1, StatusException.class, () -> apdu.setLength((short) 4));
        assertEquals(256, apdu.takeByte());
        assertReason(1, StatusException.class, apdu::takeByte);
        assertReason(1, StatusException.class, apdu::nextChunk);
        // A length above the 256 that takeByte returned throws reason 3, and a length can be set
        // only once.
        assertReason(3, StatusException.class, () -> apdu.setLength((short) 257));
        apdu.setLength((short) 200);
        assertReason(1, StatusException.class, () -> apdu.setLength((short) 10));
        assertReason(2, StatusException.class, () -> apdu.consume((short) -1));
        // Sending more than the 200 bytes announced throws reason 1. After 50 of the 200 are sent,
        // status[1] holds the remaining 150 and status[4] is 5.
        assertReason(1, StatusException.class, () -> apdu.consume((short) 201));
        apdu.consume((short) 50);
        assertEquals(150, apdu.status[1] & 0xff);
        assertEquals(5, apdu.status[4]);
        assertEquals(50, SessionUtil.response.size());
        ChannelState full = command(0);
        full.takeByte();
        full.setLength((short) 256);
        full.consume((short) 100);
        // Sending 100 + 200 would pass the 256 announced, so it throws. Sending 100 + 156 reaches
        // 256 exactly, and status[4] becomes 6.
        assertReason(1, StatusException.class, () -> full.consume((short) 200));
        full.consume((short) 156);
        assertEquals(6, full.status[4]);
    }

    @Test
    public void writeSendsFromAnOffset() {
        ChannelState apdu = command(0);
        apdu.takeByte();
        apdu.setLength((short) 4);
        // Offset 2 skips the two 9s. The four bytes sent complete the announced length, so
        // status[4] is 6.
        apdu.write(new byte[] {9, 9, 1, 2, 3, 4}, (short) 2, (short) 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, SessionUtil.response.toByteArray());
        assertEquals(6, apdu.status[4]);
    }

    @Test
    public void resourceRegistersAndValidatesItsAid() {
        EchoApplet applet = new EchoApplet();
        byte[] aid = {0, 0, (byte) 0xa0, 0, 0, 4, 0x40, 1};
        // The AID is the six bytes that start at offset 2 of the array, and it is found again from
        // a separate copy of those bytes.
        applet.register(aid, (short) 2, (byte) 6);
        Aid found = ApiFacade.lookupAid(new byte[] {(byte) 0xa0, 0, 0, 4, 0x40, 1}, (short) 0, (byte) 6);
        assertSame(applet, ApiFacade.createHandle(found));
        // A five-byte prefix of the registered AID finds nothing, because lookupAid requires an
        // equal length.
        assertNull(ApiFacade.lookupAid(aid, (short) 2, (byte) 5));
        // A second applet under the same AID throws reason 4. AID lengths 4 and 17 throw reason 1.
        assertReason(4, ParamException.class, () -> new EchoApplet().register(aid, (short) 2, (byte) 6));
        assertReason(1, ParamException.class, () -> applet.register(aid, (short) 0, (byte) 4));
        assertReason(1, ParamException.class, () -> applet.register(new byte[20], (short) 0, (byte) 17));
        assertFalse(applet.selecting());
        // isSelecting compares against the static SessionUtil.selecting, so the test resets it to
        // null to leave other tests unaffected.
        SessionUtil.selecting = applet;
        assertTrue(applet.selecting());
        SessionUtil.selecting = null;
    }
}
