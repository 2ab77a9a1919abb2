package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Seos object of any tag, holding its value as read. Reads the BER-TLVs of responses.
 */
public final class DataObject implements SeosObject {

    private static final List<Parsable<?>> PARSERS = Arrays.asList(
            new SeosHotp.Parser(), new OtpValue.Parser(), new EndpointParameters.Parser());

    private final SeosTag tag;
    private final byte[] data;

    public DataObject(SeosTag tag, byte[] data) {
        this.tag = tag;
        this.data = ArrayUtils.copy(data);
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
     * Reads the first TLV of a response into the object that knows its tag, or that knows a TLV
     * nested in it; any other TLV stays a DataObject.
     */
    public static SeosObject parse(byte[] tlv) {
        List<DataObject> objects = readAll(tlv);
        if (objects.isEmpty()) {
            throw new IllegalArgumentException("no Seos object in the response");
        }
        DataObject outer = objects.get(0);
        SeosObject parsed = parse(outer.tag, outer.tag, outer.data);
        if (parsed == null && outer.tag.isConstructed()) {
            for (DataObject inner : readAll(outer.data)) {
                parsed = parse(outer.tag, inner.tag, inner.data);
                if (parsed != null) {
                    break;
                }
            }
        }
        return parsed != null ? parsed : outer;
    }

    private static SeosObject parse(SeosTag tag, SeosTag applicationTag, byte[] data) {
        for (Parsable<?> parser : PARSERS) {
            if (parser.canParse(tag, applicationTag, data)) {
                return parser.parse(tag, applicationTag, data);
            }
        }
        return null;
    }

    /**
     * Reads a run of BER-TLVs: tags of one to three bytes, lengths in one byte or in 81, 82 or 83
     * followed by that many bytes.
     */
    static List<DataObject> readAll(byte[] bytes) {
        List<DataObject> objects = new ArrayList<>();
        int offset = 0;
        try {
            while (offset < bytes.length) {
                int tag = bytes[offset] & 0xff;
                if ((tag & 0x1F) == 0x1F) {
                    do {
                        offset++;
                        tag = tag << 8 | bytes[offset] & 0xff;
                    } while ((bytes[offset] & 0x80) != 0);
                }
                offset++;
                int length = bytes[offset++] & 0xff;
                if (length > 0x80) {
                    int count = length & 0x7F;
                    if (count > 3) {
                        throw new IllegalArgumentException("TLV length of " + count + " bytes");
                    }
                    length = 0;
                    for (int index = 0; index < count; index++) {
                        length = length << 8 | bytes[offset++] & 0xff;
                    }
                }
                if (offset + length > bytes.length) {
                    throw new IllegalArgumentException("TLV value runs past the data");
                }
                objects.add(new DataObject(new SeosTag(tag), Arrays.copyOfRange(bytes, offset, offset + length)));
                offset += length;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("TLV cut short", e);
        }
        return objects;
    }
}
