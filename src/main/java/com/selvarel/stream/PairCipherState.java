package com.selvarel.stream;

/**
 * Holds a position, a pair of characters and their rows and columns in a grid, for a string decoder.
 */
public final class PairCipherState {
    public int index;
    public char first;
    public char second;
    public int firstRow;
    public int firstColumn;
    public int secondRow;
    public int secondColumn;
}
