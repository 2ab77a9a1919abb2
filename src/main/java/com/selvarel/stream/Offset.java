package com.selvarel.stream;

/**
 * Holds an offset.
 */
public final class Offset {
    public int offset;
    public int index;
}
