package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a Seos tells about one of its ADFs besides its OID, as the TLVs it gives.
 */
public final class Metadata {

    private final byte[] data;

    private Metadata(byte[] data) {
        this.data = data;
    }

    /**
     * Reads an ADF list: one template per ADF, holding the ADF's OID (tag 06) first and its
     * metadata TLVs after it.
     */
    public static Map<Oid, Metadata> parseAdfList(byte[] data) {
        Map<Oid, Metadata> adfs = new LinkedHashMap<>();
        for (DataObject template : DataObject.readAll(data)) {
            List<DataObject> fields = DataObject.readAll(template.seosData());
            if (fields.isEmpty()) {
                throw new IllegalArgumentException("ADF template without an OID");
            }
            FluentOutputStream metadata = new FluentOutputStream();
            for (DataObject field : fields.subList(1, fields.size())) {
                byte[] value = field.seosData();
                metadata.write(field.seosTag().encoded()).writeLength(value.length).write(value);
            }
            adfs.put(Oid.fromTlv(fields.get(0)), new Metadata(metadata.toByteArray()));
        }
        return adfs;
    }
}
