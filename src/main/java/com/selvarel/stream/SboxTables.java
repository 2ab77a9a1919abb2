package com.selvarel.stream;

/**
 * Holds three words and helpers for the shared key schedule's tables.
 */
public final class SboxTables {
    public int wordA;
    public int wordB;
    public int wordC;
    public int index;
    public int left;
    public int right;

    public static void reverse(int[] values) {
        for (int i = 0; i < values.length / 2; i++) {
            int temp = values[i];
            values[i] = values[values.length - i - 1];
            values[values.length - i - 1] = temp;
        }
    }

    // round function over the S-boxes of the shared key schedule
    public static int roundFunction(int input) {
        KeySchedule key = KeySchedule.instance;
        return (key.sboxes[0][input >>> 24 & 0xff] + key.sboxes[1][input >>> 16 & 0xff] ^ key.sboxes[2][input >>> 8 & 0xff])
                + key.sboxes[3][input & 0xff];
    }
}
