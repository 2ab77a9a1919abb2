package com.assaabloy.mobilekeys.api.internal.endpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.util.ChannelState;
import app.util.Applet;

import com.assaabloy.mobilekeys.api.internal.readersession.SeosSecureElementSession;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.util.SeosConstants;
import com.garvira.session.CardSimulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndpointReadTest {

    private static final class SeosApplet extends Applet {
        @Override
        public void process(ChannelState apdu) {
        }
    }

    private static CardSimulator simulatorWithSeos() {
        CardSimulator channel = new CardSimulator();
        SeosApplet applet = new SeosApplet();
        channel.install(SeosConstants.getSeosAppletAid(), (data, offset, length) -> applet.register(data, offset, length));
        return channel;
    }

    // Reads the endpoint info and lists the keys through a Seos session on the card simulator. Selecting
    // the Seos applet stops in CardSimulator.authenticate, whose hidden strings' class lookup throws; connect
    // swallows that and selects nothing, so the selection answers 6A82 and no session opens (the admin
    // parameters nor the Genesis fallback).
    @Test
    public void readingTheEndpointStopsAtTheSimulatorsSelection() {
        SeosSecureElementSession secureElement = new SeosSecureElementSession(simulatorWithSeos());

        SessionException info = assertThrows(SessionException.class,
                () -> new EndpointInfoLoader(secureElement, null, null).readEndpointInfo());
        assertTrue(info.getMessage().endsWith("6A82"));

        SessionException keys = assertThrows(SessionException.class, () -> new MobileKeyLister(secureElement).listKeys());
        assertTrue(keys.getMessage().endsWith("6A82"));
    }

    // The simulator as a secure element connection: a SELECT goes to connect (6A82 when it selects nothing),
    // any other command towards the selected applet, which is where the hidden strings stop it.
    @Test
    public void simulatorRoutesSelectionAndCommands() {
        CardSimulator channel = new CardSimulator();
        byte[] otherAid = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x09, 0x09};
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82},
                channel.transceive(new ApduCommand(0x00, 0xA4, 0x04, 0x00, otherAid, 256).toByteArray()));

        UnsupportedOperationException stop = assertThrows(UnsupportedOperationException.class,
                () -> channel.transceive(new byte[]{(byte) 0x80, (byte) 0xCA, 0x01, 0x00, 0x00}));
        assertTrue(stop.getMessage().contains("hidden class table"));
    }
}
