package com.selvarel.stream;

/**
 * Key schedule of the string-hiding streams (DecryptingInputStream, SboxTables). Its tables come
 * from hidden data that this project does not ship, so it derives nothing: building one throws,
 * and the shared instance stays unset.
 */
public final class KeySchedule {
    public static KeySchedule instance;
    public int[] subkeys;
    public int[][] sboxes;

    public KeySchedule(int[] key, int rounds, boolean decrypt, boolean shared) {
        throw new UnsupportedOperationException("hidden key schedule is not shipped");
    }
}
