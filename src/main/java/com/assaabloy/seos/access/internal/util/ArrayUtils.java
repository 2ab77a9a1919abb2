package com.assaabloy.seos.access.internal.util;

/**
 * Array helpers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * A copy of the array, or null for null.
     */
    public static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }
}
