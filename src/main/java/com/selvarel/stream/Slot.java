package com.selvarel.stream;

/**
 * Simple holder for a base/limit pair.
 */
public final class Slot {
    public int base;
    public int limit;
    public int seed;
    public int index;
}
