package com.assaabloy.seos.access.domain;

/**
 * Reads one kind of Seos object from a TLV of a response. tag is the tag of the response's object;
 * applicationTag is the tag of the TLV whose value is data: the same tag, or that of a TLV nested in it.
 */
interface Parsable<T extends SeosObject> {

    T parse(SeosTag tag, SeosTag applicationTag, byte[] data);

    boolean canParse(SeosTag tag, SeosTag applicationTag, byte[] data);
}
