package com.selvarel.stream;

/**
 * Holds a position, the character at it and a rotation, for a string decoder.
 */
public final class RotationState {
    public int index;
    public char current;
    public int rotation;
}
