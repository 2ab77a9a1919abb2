package com.selvarel.stream;

/**
 * Holds a start/end pair.
 */
public final class Span {
    public int start;
    public int end;
}
