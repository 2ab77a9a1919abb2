package com.selvarel.stream;

/**
 * Holds a character and an index.
 */
public final class CharIndex {
    public char letter;
    public int index;
    public int position;
    public char value;
    public char current;
}
