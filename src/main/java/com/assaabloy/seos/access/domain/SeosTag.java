package com.assaabloy.seos.access.domain;

/**
 * The BER-TLV tag of a Seos object, such as DF47.
 */
public final class SeosTag {

    private final int tag;

    public SeosTag(int tag) {
        this.tag = tag;
    }

    /**
     * The tag's bytes, most significant first: DF47 gives {DF, 47}.
     */
    public byte[] encoded() {
        int size = tag > 0xFFFF ? 3 : tag > 0xFF ? 2 : 1;
        byte[] bytes = new byte[size];
        for (int index = 0; index < size; index++) {
            bytes[index] = (byte) (tag >> 8 * (size - 1 - index));
        }
        return bytes;
    }

    /**
     * A constructed object (bit 6 of the first byte set) holds further TLVs as its value.
     */
    public boolean isConstructed() {
        return (encoded()[0] & 0x20) != 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SeosTag && ((SeosTag) other).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }

    @Override
    public String toString() {
        return Integer.toHexString(tag).toUpperCase();
    }
}
