/*
 * Decrypts a stream of 8-byte blocks on the fly as an InputStream, using FeistelCore rounds with
 * the subkeys and S-boxes of the KeySchedule built in the constructor. fillBlock reads and
 * decrypts one block at a time into inBlock, with one byte of lookahead that tells whether the
 * current block is the last. The read methods hand out inBlock bytes from pos up to limit. Mode 2
 * chains blocks by XORing each decrypted block with the previous ciphertext, starting from the IV,
 * and the last block's final byte says how many trailing bytes to drop.
 */
package com.selvarel.stream;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream extends FilterInputStream {

    private final int rounds;
    private final int resyncLimit;
    private final int resyncInterval;
    private int blockIndex = 1;
    private int mode;
    private KeySchedule keySchedule;
    private byte[] inBlock;
    private byte[] prevBlock;
    private byte[] nextBlock;
    private int[] outWords;
    /**
     * Integer.MAX_VALUE means no lookahead byte has been read yet; after that it holds the first
     * byte of the next block, or -1 at end of stream.
     */
    private int nextByte = Integer.MAX_VALUE;
    private int pos;
    private int limit;

    private DecryptingInputStream(InputStream in, int[] key, byte[] iv, int rounds, int mode) throws IOException {
        super(new BufferedInputStream(in, 4096));
        // Clamped to the range 3..16, so 0 becomes 3 and 20 becomes 16.
        this.rounds = Math.min(Math.max(rounds, 3), 16);

        this.inBlock = new byte[8];
        this.prevBlock = new byte[8];
        this.nextBlock = new byte[8];
        this.outWords = new int[2];

        // Starting pos at 8 makes the first fillBlock load a block.
        pos = 8;
        limit = 8;

        this.mode = mode;
        if (mode == 0x02) {
            // Only mode 2 reads the IV, and iv must hold at least 8 bytes.
            System.arraycopy(iv, 0, prevBlock, 0, 8);
        }

        keySchedule = new KeySchedule(key, this.rounds, true, false);
        resyncLimit = 100;
        resyncInterval = 100;
    }

    public DecryptingInputStream(InputStream in, int[] key, byte[] iv, int rounds, boolean flag, int mode) throws IOException {
        this(in, key, iv, rounds, mode);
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
                if (i == off) return -1;
                // Returns the count copied so far: with off 0 and len 10, stopping at i = 6
                // returns 10 - (10 - 6) = 6; -1 comes only when nothing was copied.
                return len - (end - i);
            }
        }
        return len;
    }

    @Override
    public long skip(long n) throws IOException {
        long m = 0;
        while (m < n && read() != -1) m++;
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
        // The ciphertext is saved before inBlock is decrypted in place, because it becomes the
        // chaining value for the next block.
        if (mode == 0x02) {
            System.arraycopy(inBlock, 0, nextBlock, 0, inBlock.length);
        }

        // Big-endian packing; the masks stop negative bytes from sign-extending into the higher
        // bits.
        int left = ((inBlock[0] << 24) & 0xFF000000) +
                ((inBlock[1] << 16) & 0x00FF0000) +
                ((inBlock[2] << 8) & 0x0000FF00) +
                (inBlock[3] & 0x000000FF);

        int right = ((inBlock[4] << 24) & 0xFF000000) +
                ((inBlock[5] << 16) & 0x00FF0000) +
                ((inBlock[6] << 8) & 0x0000FF00) +
                (inBlock[7] & 0x000000FF);

        FeistelCore.feistelRounds(left, right, false, rounds, keySchedule.subkeys, keySchedule.sboxes, outWords);

        int o1 = outWords[0];
        int o2 = outWords[1];

        inBlock[0] = (byte) (o1 >> 24);
        inBlock[1] = (byte) (o1 >> 16);
        inBlock[2] = (byte) (o1 >> 8);
        inBlock[3] = (byte) o1;
        inBlock[4] = (byte) (o2 >> 24);
        inBlock[5] = (byte) (o2 >> 16);
        inBlock[6] = (byte) (o2 >> 8);
        inBlock[7] = (byte) o2;

        // XOR with the previous ciphertext, then the saved ciphertext becomes the next chaining
        // value.
        if (mode == 0x02) {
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
        // stream therefore throws IllegalStateException on the first read instead of returning -1.
        if (pos == 8) {
            inBlock[0] = (byte) nextByte;
            if (nextByte < 0) {
                throw new IllegalStateException("unexpected block size");
            }

            int len = 1;
            // Loops because read may return fewer bytes than asked for; a stream that ends
            // mid-block throws.
            while (len < 8) {
                int t = in.read(inBlock, len, 8 - len);
                if (t <= 0) {
                    break;
                }
                len += t;
            }
            if (len < 8) {
                throw new IllegalStateException("unexpected block size");
            }

            // Both values are fixed at 100, so this branch runs and every block is decrypted; the
            // else branch would decrypt only the first resyncLimit blocks of each resyncInterval.
            if (resyncLimit == resyncInterval) {
                decryptBlock();
            } else {
                if (blockIndex <= resyncLimit) {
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
            // When no byte follows, this block is the last and its final byte counts the bytes to
            // drop: a final byte of 3 sets limit to 5, so 5 bytes are returned.
            limit = (nextByte < 0) ? 8 - (inBlock[7] & 0xFF) : 8;
        }
        return limit;
    }
}
