package com.selvarel.stream;

/**
 * Holds three integers.
 */
public final class IntTriple {
    public int first;
    public int second;
    public int third;
}
