package com.selvarel.stream;

/**
 * Mutable integer holder.
 */
public final class Marker {
    public int mark;
    // Some decode loops count in mark, others in index.
    public int index;
}
