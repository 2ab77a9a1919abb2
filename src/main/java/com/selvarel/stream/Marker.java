package com.selvarel.stream;

/**
 * Mutable integer holder.
 */
public final class Marker {
    public int mark;
    public int index;
}
