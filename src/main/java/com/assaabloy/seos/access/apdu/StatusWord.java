package com.assaabloy.seos.access.apdu;

/**
 * The two status bytes SW1 SW2 that end a response APDU.
 */
public final class StatusWord {

    private final int value;

    public StatusWord(int value) {
        this.value = value & 0xffff;
    }

    /**
     * The status word at the end of a response APDU.
     */
    public static StatusWord fromResponse(byte[] response) {
        if (response.length < 2) {
            throw new IllegalArgumentException("response APDU without a status word");
        }
        int length = response.length;
        return new StatusWord((response[length - 2] & 0xff) << 8 | response[length - 1] & 0xff);
    }

    public int value() {
        return value;
    }

    /**
     * 9000, or 61xx: success with more response bytes waiting.
     */
    public boolean isSuccess() {
        return value == 0x9000 || (value >> 8) == 0x61;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StatusWord && ((StatusWord) other).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("%04X", value);
    }
}
