/*
 * Null-tolerant copies of byte arrays: null stays null, and a two-dimensional array is cloned row
 * by row, so the copy shares no row with its source.
 */
package com.assaabloy.mobilekeys.common.tools;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static byte[] copy(byte[] array) {
        return array == null ? null : array.clone();
    }

    public static byte[][] copy(byte[][] arrays) {
        if (arrays == null) {
            return null;
        }
        byte[][] copy = new byte[arrays.length][];
        for (int index = 0; index < arrays.length; index++) {
            copy[index] = copy(arrays[index]);
        }
        return copy;
    }
}
