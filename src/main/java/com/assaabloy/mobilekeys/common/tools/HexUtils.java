/*
 * Writes bytes as lowercase hexadecimal through Bouncy Castle's Hex encoder.
 */
package com.assaabloy.mobilekeys.common.tools;

import org.bouncycastle.util.encoders.Hex;

public final class HexUtils {

    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        return Hex.toHexString(bytes);
    }
}
