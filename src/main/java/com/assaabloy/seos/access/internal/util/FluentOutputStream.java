package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes and BER lengths; each write returns the stream, so writes chain.
 */
public final class FluentOutputStream {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte value) {
        out.write(value);
        return this;
    }

    public FluentOutputStream write(byte[] data) {
        out.write(data, 0, data.length);
        return this;
    }

    /**
     * A BER length in its shortest form: one byte below 128, else 81 or 82 and the length's bytes.
     */
    public FluentOutputStream writeLength(int length) {
        if (length < 0x80) {
            return write((byte) length);
        }
        return writeLength(length, length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1);
    }

    /**
     * A BER length in its long form with a fixed number of bytes: 80 + size, then size bytes.
     */
    public FluentOutputStream writeLength(int length, int size) {
        write((byte) (0x80 | size));
        for (int index = size - 1; index >= 0; index--) {
            write((byte) (length >> 8 * index));
        }
        return this;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
