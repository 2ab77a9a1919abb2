package com.selvarel.stream;

public final class BitPermuter {
    public int startIndex;
    public int endIndex;

    /**
     * Permutes a char array based on a bitmask.
     * Chars whose bit in mask equals 'type' are placed in the first four
     * slots of the output while room remains; the others fill the rest.
     */
    public static char[] permute(long mask, char[] source, int type) {
        int len = source.length;
        char[] result = new char[len];

        int frontIdx = 0;
        int backIdx  = 4;

        for (int i = 0; i < source.length; i++) {
            boolean bit = ((mask >>> i) & 1) == type;
            if (bit && frontIdx < 4) {
                result[frontIdx++] = source[i];
            } else {
                if (backIdx < len) {
                    result[backIdx++] = source[i];
                } else {
                    result[frontIdx++] = source[i];
                }
            }
        }
        return result;
    }
}
