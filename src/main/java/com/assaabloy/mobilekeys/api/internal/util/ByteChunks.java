/*
 * Splits a byte array into fixed-size chunks and joins them again in order.
 * StorageCipher.encryptBlobs joins chunks before encrypting.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Cuts stored data into chunks of a fixed size and puts them back together.
 */
public final class ByteChunks {

    /**
     * Each chunk holds 512 bytes.
     */
    private static final int CHUNK_SIZE = 1 << 9;

    private ByteChunks() {
    }

    public static byte[][] split(byte[] data) {
        // This is a ceiling division: 1000 bytes give 2 chunks, of 512 and 488 bytes. An empty
        // array gives no chunks, and joining no chunks gives an empty array.
        byte[][] chunks = new byte[(data.length + CHUNK_SIZE - 1) / CHUNK_SIZE][];
        for (int index = 0; index < chunks.length; index++) {
            int start = index * CHUNK_SIZE;
            chunks[index] = Arrays.copyOfRange(data, start, Math.min(data.length, start + CHUNK_SIZE));
        }
        return chunks;
    }

    public static byte[] join(byte[][] chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }
}
