/*
 * Names an ADF by its OID in dotted text, read from the tag-06 TLV that opens each template of an
 * ADF list. Equality and hashing go by that text, so Oids can serve as the keys of the map that
 * Metadata.parseAdfList returns.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * The object identifier that names an ADF on a Seos.
 */
public final class Oid {

    private static final SeosTag OID_TAG = new SeosTag(0x06);

    private final String value;

    private Oid(String value) {
        this.value = value;
    }

    /**
     * Reads an OID from its TLV (tag 06).
     */
    static Oid fromTlv(DataObject tlv) {
        // A template that opens with any other tag is refused here, rather than giving a wrong
        // name.
        if (!tlv.seosTag().equals(OID_TAG)) {
            throw new IllegalArgumentException("not an OID: tag " + tlv.seosTag());
        }
        byte[] contents = tlv.seosData();
        // Rebuilds the whole DER encoding (tag, length, contents) because getInstance reads
        // encoded bytes, not bare contents. For example, contents 2B 06 01 become 06 03 2B 06 01,
        // which reads as 1.3.6.1.
        byte[] encoded = new FluentOutputStream().write((byte) 0x06).writeLength(contents.length).write(contents)
                .toByteArray();
        return new Oid(ASN1ObjectIdentifier.getInstance(encoded).getId());
    }

    /**
     * The OID in dotted form, such as 1.3.6.1.4.1.
     */
    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Oid && ((Oid) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
