package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;

/**
 * A session that passes command APDUs to the secure element as a reader would.
 */
public interface ReaderSession extends SessionBase {

    ResponseApdu process(ApduCommand command);
}
