package com.selvarel.stream;

/**
 * Holds two characters and five integer fields.
 */
public final class Header {
    public char tag;
    public int version;
    public int flags;
    public int size;
    public char kind;
    public int crc;
    public int payloadLength;
}
