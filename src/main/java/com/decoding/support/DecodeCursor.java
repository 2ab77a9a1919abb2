package com.decoding.support;

/**
 * Position state of the string decoding that InvitationRedeemer hides its strings with. Part of the
 * hiding machinery: the table it unpacks from is not shipped, so nothing is decoded.
 */
public final class DecodeCursor {
    public int position;
    public int offset;

    public static char[] unpack(long key, char[] data, int length) {
        throw new UnsupportedOperationException("hidden string table is not shipped: string of length " + length);
    }
}
