package com.assaabloy.seos.access.internal.util;

/**
 * Checks of the values that Seos objects are built from; a value out of range throws
 * IllegalArgumentException naming it.
 */
public final class DataValidator {

    private DataValidator() {
    }

    public static void length(byte[] data, int expected, String name) {
        length(data, expected, expected, name);
    }

    public static void length(byte[] data, int min, int max, String name) {
        if (data == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        between(data.length, min, max, name + " length");
    }

    public static void notNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative: " + value);
        }
    }

    public static void between(int value, int min, int max, String name) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(name + " must be from " + min + " to " + max + ": " + value);
        }
    }
}
