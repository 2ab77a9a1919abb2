package com.selvarel.stream;

/**
 * Simple mutable integer holder.
 */
public final class Counter {
    public int value;
    public int index;
}
