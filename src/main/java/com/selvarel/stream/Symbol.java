package com.selvarel.stream;

/**
 * Holds two characters and two integers.
 */
public final class Symbol {
    public char first;
    public char second;
    public int code;
    public int length;
    public int position;
    public char current;
    public char previous;
    public int count;
}
