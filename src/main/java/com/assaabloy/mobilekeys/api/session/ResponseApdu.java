package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.StatusWord;

import org.bouncycastle.util.encoders.Hex;

/**
 * A response APDU from the secure element: its data, then the status word.
 */
public final class ResponseApdu {

    private final byte[] bytes;

    public ResponseApdu(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public StatusWord statusWord() {
        return StatusWord.fromResponse(bytes);
    }

    public boolean isValidStatus() {
        return statusWord().isSuccess();
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toHexString() {
        return Hex.toHexString(bytes);
    }
}
