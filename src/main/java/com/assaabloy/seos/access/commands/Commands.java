package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Map;

/**
 * Builds the commands that sessions run.
 */
public final class Commands {

    private static final int LIST_WITH_METADATA = 0x01;
    private static final int LIST_ALL = 0x02;

    private Commands() {
    }

    /**
     * GET DATA with a tag list (ISO 7816-4, INS CB, P1 P2 3FFF): 00 CB 3F FF Lc 5C len tag 00.
     * The response TLV is read into the object that knows its tag, or else into a DataObject.
     */
    public static Command<SeosObject> getSeosObject(SeosTag tag) {
        byte[] tagBytes = tag.encoded();
        byte[] tagList = new FluentOutputStream().write((byte) 0x5C).writeLength(tagBytes.length).write(tagBytes)
                .toByteArray();
        return new Command<SeosObject>(new ApduCommand(0x00, 0xCB, 0x3F, 0xFF, tagList, 256)) {
            @Override
            protected SeosObject parseData(byte[] data) {
                return DataObject.parse(data);
            }
        };
    }

    /**
     * Lists the ADFs on the Seos: 80 CA P1 00 00, P1 bit 1 asking for their metadata and bit 2 for
     * all of them. The response holds one template per ADF with its OID and its metadata.
     */
    public static Command<Map<Oid, Metadata>> listAdf(boolean withMetadata, boolean all) {
        int flags = (withMetadata ? LIST_WITH_METADATA : 0) | (all ? LIST_ALL : 0);
        return new Command<Map<Oid, Metadata>>(new ApduCommand(0x80, 0xCA, flags, 0x00, null, 256)) {
            @Override
            protected Map<Oid, Metadata> parseData(byte[] data) {
                return Metadata.parseAdfList(data);
            }
        };
    }
}
