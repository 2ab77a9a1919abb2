package com.selvarel.stream;

/**
 * Holds two characters and five integer fields.
 */
public final class Header {
    public char firstChar;
    public int index;
    public int firstRow;
    public int firstColumn;
    public char secondChar;
    public int secondRow;
    public int secondColumn;
}
