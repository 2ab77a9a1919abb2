/*
 * Runs a Feistel network over a pair of 32-bit words, with four S-boxes feeding the round function
 * and the last two schedule entries used as a final whitening step. Decryption runs the same loop
 * with the schedule reversed in place and restored afterwards, so nothing else may read that
 * shared array during a call.
 */
package com.selvarel.stream;

public final class FeistelCore {

    public static void feistelRounds(int left, int right, boolean mode, int rounds, int[] schedule, int[][] sbox, int[] output) {
        if (!mode) {
            reverseArray(schedule);
        }

        for (int i = 0; i < rounds; i++) {
            int temp = left ^ schedule[i];
            left = right ^ feistelF(temp, sbox);
            right = temp;
        }

        // For decryption, after the reversal these are the original first two entries, which
        // undoes the whitening that encryption applied.
        int temp = left ^ schedule[schedule.length - 2];
        left = right ^ schedule[schedule.length - 1];
        right = temp;

        if (!mode) {
            reverseArray(schedule);
        }

        output[0] = left;
        output[1] = right;
    }

    private static void reverseArray(int[] arr) {
        for (int i = 0; i < arr.length >> 1; i++) {
            int temp = arr[i];
            arr[i] = arr[arr.length - i - 1];
            arr[arr.length - i - 1] = temp;
        }
    }

    /**
     * Looks up one S-box per byte, most significant byte first, then adds, XORs and adds, all
     * wrapping in 32 bits.
     */
    private static int feistelF(int input, int[][] sbox) {
        return ((sbox[0][input >>> 24] + sbox[1][(input >>> 16) & 0xFF]) ^ sbox[2][(input >>> 8) & 0xFF])
                + sbox[3][input & 0xFF];
    }
}
