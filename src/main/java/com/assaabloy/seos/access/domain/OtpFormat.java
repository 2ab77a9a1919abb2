package com.assaabloy.seos.access.domain;

/**
 * How a Seos gives a one-time value: the raw 20-byte hash, or a number of digits.
 */
public final class OtpFormat {

    public enum Type {
        RAW, DIGITS
    }

    private final Type type;
    private final int length;

    private OtpFormat(Type type, int length) {
        this.type = type;
        this.length = length;
    }

    static OtpFormat rawHash() {
        return new OtpFormat(Type.RAW, 20);
    }

    static OtpFormat formatted(int digits) {
        return new OtpFormat(Type.DIGITS, digits);
    }

    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        return type + "(" + length + ")";
    }
}
