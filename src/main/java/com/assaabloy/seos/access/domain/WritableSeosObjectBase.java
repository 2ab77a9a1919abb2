package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

/**
 * A Seos object that can be written: its tag, its value and how it is stored.
 */
public abstract class WritableSeosObjectBase implements SeosObject {

    private final SeosTag tag;
    private final byte[] data;
    private final boolean writeEmpty;
    private final AmrObjectPriority priority;

    protected WritableSeosObjectBase(SeosTag tag, byte[] data, boolean writeEmpty, AmrObjectPriority priority) {
        this.tag = tag;
        this.data = ArrayUtils.copy(data);
        this.writeEmpty = writeEmpty;
        this.priority = priority;
    }

    public AmrObjectPriority amrObjectPriority() {
        return priority;
    }

    @Override
    public SeosTag seosTag() {
        return tag;
    }

    @Override
    public byte[] seosData() {
        return ArrayUtils.copy(data);
    }

    /**
     * Whether the object is written with an empty value.
     */
    public boolean writeEmpty() {
        return writeEmpty;
    }

    /**
     * The object as BER-TLV: tag, length, value.
     */
    public byte[] tlvEncode() {
        return new FluentOutputStream().write(tag.encoded()).writeLength(data.length).write(data).toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        WritableSeosObjectBase object = (WritableSeosObjectBase) other;
        return tag.equals(object.tag) && Arrays.equals(data, object.data);
    }

    @Override
    public int hashCode() {
        return 31 * tag.hashCode() + Arrays.hashCode(data);
    }

    // The value may hold a secret, so only its length is shown.
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[tag " + tag + ", " + data.length + " bytes]";
    }
}
