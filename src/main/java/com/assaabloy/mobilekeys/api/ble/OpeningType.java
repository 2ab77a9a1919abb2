package com.assaabloy.mobilekeys.api.ble;

/**
 * The ways a reader can be opened. Each type has one bit in the flags byte of a reader's
 * advertisement (bits 0x80 and 0x40 of that byte carry other flags).
 */
public enum OpeningType {
    PROXIMITY(0x01),
    MOTION(0x02),
    SEAMLESS(0x04),
    PROXIMITY_ENHANCED(0x08);

    private final int bitMask;

    OpeningType(int bitMask) {
        this.bitMask = bitMask;
    }

    public int supportedBitMask() {
        return bitMask;
    }
}
