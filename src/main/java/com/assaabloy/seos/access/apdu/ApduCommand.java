package com.assaabloy.seos.access.apdu;

import org.bouncycastle.util.encoders.Hex;

import java.util.Arrays;

/**
 * A command APDU in the short form of ISO 7816-4: CLA INS P1 P2, then Lc and data when there is
 * data, then Le when a response is expected (Le byte 00 means 256).
 */
public class ApduCommand {

    private final byte[] bytes;
    private final int lc;
    private final int le;

    /**
     * Reads a command from its bytes: 4 bytes (no data, no Le), 5 (Le), 5 + Lc (data) or
     * 6 + Lc (data and Le). Any other length does not match its Lc and is refused.
     */
    public ApduCommand(byte[] apdu) {
        if (apdu.length < 4) {
            throw new IllegalArgumentException("command APDU shorter than its header: " + apdu.length);
        }
        this.bytes = apdu.clone();
        if (apdu.length == 4) {
            this.lc = 0;
            this.le = 0;
        } else if (apdu.length == 5) {
            this.lc = 0;
            this.le = lengthOf(apdu[4]);
        } else {
            this.lc = apdu[4] & 0xff;
            if (lc == 0 || apdu.length < 5 + lc || apdu.length > 6 + lc) {
                throw new IllegalArgumentException("command APDU length " + apdu.length + " does not match Lc " + lc);
            }
            this.le = apdu.length == 6 + lc ? lengthOf(apdu[5 + lc]) : 0;
        }
    }

    /**
     * Builds a command; le 0 expects no response data.
     */
    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data, int le) {
        this(encode(cla, ins, p1, p2, data, le));
    }

    /**
     * Reads a command from hexadecimal text, as the server sends it.
     */
    public static ApduCommand parseHexString(String hex) {
        return new ApduCommand(Hex.decode(hex));
    }

    private static int lengthOf(byte value) {
        return value == 0 ? 256 : value & 0xff;
    }

    private static byte[] encode(int cla, int ins, int p1, int p2, byte[] data, int le) {
        int lc = data == null ? 0 : data.length;
        byte[] apdu = new byte[4 + (lc > 0 ? 1 + lc : 0) + (le > 0 ? 1 : 0)];
        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        if (lc > 0) {
            apdu[4] = (byte) lc;
            System.arraycopy(data, 0, apdu, 5, lc);
        }
        if (le > 0) {
            apdu[apdu.length - 1] = (byte) le;
        }
        return apdu;
    }

    public byte getCla() {
        return bytes[0];
    }

    public byte getIns() {
        return bytes[1];
    }

    public byte getP1() {
        return bytes[2];
    }

    public byte getP2() {
        return bytes[3];
    }

    public int getLc() {
        return lc;
    }

    public byte[] getData() {
        return Arrays.copyOfRange(bytes, 5, 5 + lc);
    }

    public int getLe() {
        return le;
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        return Hex.toHexString(bytes);
    }
}
