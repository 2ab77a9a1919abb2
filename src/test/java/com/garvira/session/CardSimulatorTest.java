/*
 * Exercises CardSimulator, a simulated card that installs applets under AIDs and connects to one
 * by key. install hands the AID to a callback that has to register the applet, and findEntry looks
 * entries up by AID. The tests cover lookup, the outcome of connect for installed, unknown and
 * null keys, and that a failed install leaves nothing behind.
 */
package com.garvira.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.util.ChannelState;
import app.util.Aid;
import app.util.ParamException;
import app.util.Applet;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.selvarel.bridge.session.SessionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardSimulatorTest {

    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x02};

    /**
     * An applet that ignores every APDU, since these tests only need it to register.
     */
    private static final class EmptyApplet extends Applet {
        @Override
        public void process(ChannelState apdu) {
        }
    }

    // Install, select, send a command. It stops where authenticate decodes its hidden
    // strings: the class lookup of ReflectionCache throws, and connect gives null with no key active.
    @Test
    public void installSelectAndSendStopAtTheHiddenStrings() {
        CardSimulator channel = new CardSimulator();
        EmptyApplet applet = new EmptyApplet();
        // The callback passes the install data straight to register, which records this applet
        // under the AID.
        Aid key = channel.install(AID, (data, offset, length) -> applet.register(data, offset, length));

        // A fresh Aid over the same bytes finds the entry, so lookup compares AID content rather
        // than the key object.
        CardSimulator.AppletEntry entry = channel.findEntry(new Aid(AID, (short) 0, (byte) AID.length));
        assertSame(applet, entry.info);

        assertNull(channel.connect(key));
        assertNull(channel.activeKey);
        assertNull(SessionUtil.selected);
        assertNull(SessionUtil.selecting);
        assertNull(channel.selectedApplet);

        UnsupportedOperationException stop = assertThrows(UnsupportedOperationException.class,
                () -> channel.authenticate(new ApduCommand(new byte[]{0x00, 0x10, 0x00, 0x00, 0x01, 0x05, 0x00})));
        assertTrue(stop.getMessage().contains("hidden class table"));
    }

    @Test
    public void unknownAidSelectsNothing() {
        CardSimulator channel = new CardSimulator();
        byte[] other = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x09, 0x09};
        assertNull(channel.findEntry(new Aid(other, (short) 0, (byte) other.length)));
        assertNull(channel.connect(new Aid(other, (short) 0, (byte) other.length)));
        assertNull(channel.activeKey);
        // A null key is answered with null as well.
        assertNull(channel.connect(null));
    }

    @Test
    public void installNeedsTheAppletToRegisterUnderTheAid() {
        CardSimulator channel = new CardSimulator();
        byte[] aid = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x07, 0x07};
        // The callback returns without registering, so install fails with reason 1.
        ParamException notRegistered = assertThrows(ParamException.class,
                () -> channel.install(aid, (data, offset, length) -> { }));
        assertEquals(1, notRegistered.getReason());
        // The failed install adds no entry.
        assertTrue(channel.entries.isEmpty());
    }
}
