package com.assaabloy.mobilekeys.common.tools;

/**
 * Hex text of bytes.
 */
public final class HexUtils {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtils() {
    }

    /** Two lowercase digits per byte, high nibble first. */
    public static String toHex(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            text[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
            text[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(text);
    }
}
