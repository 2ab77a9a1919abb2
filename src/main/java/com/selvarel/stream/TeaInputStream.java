/*
 * Decrypts a stream of 8-byte blocks on the fly with TEA-style rounds over two 32-bit halves,
 * exposed as an InputStream. The constructor packs the two key words into a 64-bit value and
 * derives two word-and-sum pairs from it, in a way chosen by variant. fillBlock reads and decrypts
 * one block at a time with one byte of lookahead to spot the last block, whose final byte gives
 * the number of trailing bytes to drop; the read methods serve inBlock from pos up to limit. Mode
 * 3 chains blocks by XORing each with the previous ciphertext, starting from the IV.
 */
package com.selvarel.stream;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TeaInputStream extends FilterInputStream {

    /**
     * (1 << 15) × (√5 − 1) is about 40503.6; the double-to-short cast truncates it to 40503 and
     * wraps that to -25033, the value every round uses.
     */
    private static final short DELTA = (short) ((1 << 15) * (Math.sqrt(5) - 1));

    private final int rounds;
    private final int resyncPeriod;
    private final int resyncInterval;

    private int nextByte = Integer.MAX_VALUE;
    private int blockIndex = 1;

    private int mode;
    private int keyWord0;
    private int keySum0;
    private int keyWord1;
    private int keySum1;

    private byte[] inBlock = new byte[8];
    private byte[] prevBlock = new byte[8];
    private byte[] nextBlock = new byte[8];

    private int pos = 8;
    private int limit = 8;

    private TeaInputStream(InputStream in, int[] key, int variant, byte[] iv, int rounds, int mode, byte flag) throws IOException {
        super(new BufferedInputStream(in, 4096));

        // Clamped to the range 5..16.
        this.rounds = Math.min(Math.max(rounds, 5), 16);
        this.mode = mode;

        // Only mode 3 reads the IV, and iv must hold at least 8 bytes.
        if (mode == 0x03) {
            System.arraycopy(iv, 0, prevBlock, 0, 8);
        }

        // key[0] becomes the high 32 bits and key[1] the low 32 bits; the mask stops a negative
        // low word from sign-extending over the high half.
        long lKey = ((long) key[0] & 0xFFFFFFFFL) << 32;
        lKey |= (long) key[1] & 0xFFFFFFFFL;

        // Example with key {1, 2}: lKey is 0x0000000100000002 and lKey2 is 0x20000000, so keyWord0
        // is 2, keyWord1 is 1, keySum1 is 536870912 - 25033 = 536845879, and keySum0 is (-25033 ×
        // 2^29) >> 32 = -3130.
        if (variant == 0x00) {
            long lKey2 = (lKey >> 3);

            keyWord0 = (int) lKey;
            keySum0 = (int) (((long) DELTA * lKey2) >> 32);

            keyWord1 = (int) (lKey >> 32);
            keySum1 = (int) (lKey2 + (long) DELTA);
        } else {
            // Any nonzero variant is mixed straight into the low key word, and keySum1 takes the
            // high word.
            keyWord0 = (int) lKey;
            keySum0 = keyWord0 * variant;

            keyWord1 = keyWord0 ^ variant;
            keySum1 = (int) (lKey >> 32);
        }

        resyncPeriod = 100;
        resyncInterval = 100;
    }

    public TeaInputStream(InputStream in, int[] key, int variant, byte[] iv, int rounds, int mode) throws IOException {
        this(in, key, variant, iv, rounds, mode, (byte) 0);
    }

    @Override
    public int read() throws IOException {
        fillBlock();
        return (pos < limit) ? (inBlock[pos++] & 0xFF) : -1;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int end = off + len;
        for (int i = off; i < end; i++) {
            fillBlock();
            if (pos < limit) {
                buf[i] = inBlock[pos++];
            } else {
                if ((i == off) ? false : true) {
                    // Returns the count copied so far; -1 comes only when nothing was copied.
                    return len - (end - i);
                } else {
                    return -1;
                }
            }
        }
        return len;
    }

    @Override
    public long skip(long n) throws IOException {
        long m = 0;
        while (m < n && read() != -1) {
            m++;
        }
        return m;
    }

    @Override
    public int available() throws IOException {
        fillBlock();
        return limit - pos;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void decryptBlock() {
        if (mode == 0x03) {
            // The ciphertext is saved before inBlock is decrypted in place, because it becomes the
            // chaining value for the next block.
            System.arraycopy(inBlock, 0, nextBlock, 0, inBlock.length);
        }

        int v0 = ((inBlock[0] << 24) & 0xFF000000) +
                ((inBlock[1] << 16) & 0x00FF0000) +
                ((inBlock[2] << 8) & 0x0000FF00) +
                (inBlock[3] & 0x000000FF);

        int v1 = ((inBlock[4] << 24) & 0xFF000000) +
                ((inBlock[5] << 16) & 0x00FF0000) +
                ((inBlock[6] << 8) & 0x0000FF00) +
                (inBlock[7] & 0x000000FF);

        // The multiplier runs from rounds down to 1, so round x uses DELTA × (rounds − x), and v1
        // is undone before v0 in each round.
        for (int x = 0; x < rounds; x++) {
            // + binds tighter than ^, so the term is (DELTA × (rounds − x) + v0) ^ ((v0 << 4) +
            // keyWord1) ^ ((v0 >>> 5) + keySum1), all wrapping in 32 bits.
            v1 -= ((DELTA * (rounds - x)) + v0 ^ ((v0 << 4) + keyWord1) ^ ((v0 >>> 5) + keySum1));
            v0 -= ((DELTA * (rounds - x)) + v1 ^ ((v1 << 4) + keyWord0) ^ ((v1 >>> 5) + keySum0));
        }

        inBlock[0] = (byte) (v0 >> 24);
        inBlock[1] = (byte) (v0 >> 16);
        inBlock[2] = (byte) (v0 >> 8);
        inBlock[3] = (byte) v0;
        inBlock[4] = (byte) (v1 >> 24);
        inBlock[5] = (byte) (v1 >> 16);
        inBlock[6] = (byte) (v1 >> 8);
        inBlock[7] = (byte) v1;

        // XOR with the previous ciphertext, then the saved ciphertext becomes the next chaining
        // value.
        if (mode == 0x03) {
            for (int i = 0; i < 8; i++) {
                inBlock[i] = (byte) (inBlock[i] ^ prevBlock[i]);
            }
            System.arraycopy(nextBlock, 0, prevBlock, 0, nextBlock.length);
        }
    }

    private int fillBlock() throws IOException {
        if (nextByte == Integer.MAX_VALUE) {
            nextByte = in.read();
        }
        // A new block loads only once all 8 bytes of the current one are used; an empty underlying
        // stream throws IllegalStateException on the first read.
        if (pos == 8) {
            inBlock[0] = (byte) nextByte;
            if ((nextByte < 0) ? true : false) {
                throw new IllegalStateException("unexpected block size");
            }

            int len = 1;
            // Loops because read may return fewer bytes than asked for; a stream that ends
            // mid-block throws.
            while (len < 8) {
                int t = in.read(inBlock, len, 8 - len);
                if (t <= 0) break;
                len += t;
            }
            if ((len < 8) ? true : false) {
                throw new IllegalStateException("unexpected block size");
            }

            // Both values are fixed at 100, so every block is decrypted; the else branch would
            // decrypt only the first resyncPeriod blocks of each resyncInterval.
            if (resyncPeriod == resyncInterval) {
                decryptBlock();
            } else {
                if (blockIndex <= resyncPeriod) {
                    decryptBlock();
                }
                if (blockIndex < resyncInterval) {
                    blockIndex++;
                } else {
                    blockIndex = 1;
                }
            }

            nextByte = in.read();
            pos = 0;
            // On the last block the final byte counts the bytes to drop: a final byte of 2 sets
            // limit to 6, so 6 bytes are returned.
            limit = (nextByte < 0) ? 8 - (inBlock[7] & 0xFF) : 8;
        }
        return limit;
    }
}
