package com.assaabloy.mobilekeys.api.secureelement;

import app.util.DigestValue;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.session.ResponseApdu;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.garvira.session.SecureChannel;
import com.garvira.session.Session;

/**
 * A connection to the secure element, the card simulator: a SELECT by AID selects the applet installed
 * under the AID, and every other command goes to the selected applet.
 */
public class SecureElementConnection implements ReaderSession {

    // ISO 7816-4: file or application not found
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};

    private final SecureChannel channel;
    private boolean open = true;

    public SecureElementConnection(SecureChannel channel) {
        this.channel = channel;
    }

    @Override
    public ResponseApdu process(ApduCommand command) {
        if (!open) {
            throw new SecureElementException("the connection is closed");
        }
        Session response;
        if (command.getIns() == (byte) 0xA4 && command.getP1() == 0x04) {
            byte[] aid = command.getData();
            response = channel.connect(new DigestValue(aid, (short) 0, (byte) aid.length));
            if (response == null) {
                return new ResponseApdu(NOT_FOUND);
            }
        } else {
            response = channel.authenticate(command);
        }
        return new ResponseApdu(response.getBytes());
    }

    @Override
    public boolean isSessionOpen() {
        return open;
    }

    /**
     * Closes the connection and deselects the applet.
     */
    @Override
    public void close() {
        if (open) {
            open = false;
            channel.connect(null);
        }
    }
}
