/*
 * Checks the Seos command builders and response parsers. Commands.getSeosObject builds a GET DATA
 * APDU and parses the returned TLV into a DataObject, or into a typed object such as
 * EndpointParameters. Status words decide success and whether responseData returns or throws.
 * listAdf builds LIST ADF and maps OIDs to metadata. DataObject, ApduCommand and
 * FluentOutputStream keep their TLV and APDU length rules.
 */
package com.assaabloy.seos.access.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Map;

public class CommandsTest {

    @Test
    public void getSeosObjectBuildsGetDataAndReadsTheObject() {
        Command<SeosObject> command = Commands.getSeosObject(SeosObjects.dataObject(0xDF30));
        // Class 00, INS CB, P1-P2 3FFF, Lc 04, and data 5C 02 DF30 naming the tag, followed by Le
        // 00.
        assertEquals("00cb3fff045c02df3000", command.apduCommand().toString());

        // Tag DF30, length 03 and value 01 02 03, followed by status 9000.
        CommandResult<SeosObject> result = command.parseResponse(Hex.decode("DF3003010203" + "9000"));
        assertTrue(result.isSuccess());
        DataObject object = (DataObject) result.responseData();
        assertEquals(SeosObjects.dataObject(0xDF30), object.seosTag());
        assertArrayEquals(new byte[]{1, 2, 3}, object.seosData());

        SeosObject parameters = Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS)
                .parseResponse(Hex.decode("DF44820002AABB9000")).responseData();
        assertTrue(parameters instanceof EndpointParameters);
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB}, parameters.seosData());
    }

    @Test
    public void statusWordsMapToResultsAndExceptions() {
        Command<SeosObject> command = Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS);
        // A bare 9000 is a success carrying no data.
        CommandResult<SeosObject> empty = command.parseResponse(Hex.decode("9000"));
        assertTrue(empty.isSuccess());
        assertFalse(empty.hasResponseData());

        // 6110, of the 61xx more-data family, still yields the data that precedes it.
        CommandResult<SeosObject> more = command.parseResponse(Hex.decode("DF4400" + "6110"));
        assertTrue(more.hasResponseData());

        // 6A88 is a failure with no data, and responseData then throws a SeosException naming the
        // word.
        CommandResult<SeosObject> failed = command.parseResponse(Hex.decode("6A88"));
        assertFalse(failed.isSuccess());
        assertEquals(0x6A88, failed.statusWord().value());
        assertFalse(failed.hasResponseData());
        SeosException error = assertThrows(SeosException.class, failed::responseData);
        assertTrue(error.getMessage().contains("6A88"));
        // A single byte cannot hold a two-byte status word.
        assertThrows(IllegalArgumentException.class, () -> command.parseResponse(new byte[]{(byte) 0x90}));
    }

    @Test
    public void listAdfReadsOidsAndMetadata() {
        // Flags true, false give P1 01, while true, true give P1 03.
        assertEquals("80ca010000", Commands.listAdf(true, false).apduCommand().toString());
        Command<Map<Oid, Metadata>> command = Commands.listAdf(true, true);
        assertEquals("80ca030000", command.apduCommand().toString());

        Map<Oid, Metadata> adfs = command.parseResponse(Hex.decode(
                "6109" + "06032B0601" + "DF0101FF" + "6105" + "06032B0602" + "9000")).responseData();
        ArrayList<Oid> oids = new ArrayList<>(adfs.keySet());
        assertEquals(2, oids.size());
        assertEquals("1.3.6.1", oids.get(0).value());
        assertEquals("1.3.6.2", oids.get(1).value());
        assertThrows(IllegalArgumentException.class,
                () -> command.parseResponse(Hex.decode("6105" + "DF0101FF" + "9000")));
    }

    @Test
    public void tlvAndApduRules() {
        // A declared length of 5 with three value bytes, a lone tag byte, and an empty array are
        // each rejected.
        assertThrows(IllegalArgumentException.class, () -> DataObject.parse(Hex.decode("DF3005010203")));
        assertThrows(IllegalArgumentException.class, () -> DataObject.parse(Hex.decode("DF")));
        assertThrows(IllegalArgumentException.class, () -> DataObject.parse(new byte[0]));

        // Lc 02 and data 0A 0B, then a trailing 00 Le that reads as 256.
        ApduCommand select = ApduCommand.parseHexString("00A40400020A0B00");
        assertEquals((byte) 0xA4, select.getIns());
        assertEquals(2, select.getLc());
        assertArrayEquals(new byte[]{0x0A, 0x0B}, select.getData());
        assertEquals(256, select.getLe());
        // Four header bytes and one Le byte with no data give Lc 0 and Le 16 (0x10).
        ApduCommand caseTwo = ApduCommand.parseHexString("00B0000010");
        assertEquals(0, caseTwo.getLc());
        assertEquals(16, caseTwo.getLe());
        // Rejected: only three header bytes; Lc 3 with two data bytes; two bytes left after the
        // data where only one Le byte fits.
        assertThrows(IllegalArgumentException.class, () -> ApduCommand.parseHexString("00A404"));
        assertThrows(IllegalArgumentException.class, () -> ApduCommand.parseHexString("00A40400030A0B"));
        assertThrows(IllegalArgumentException.class, () -> ApduCommand.parseHexString("00A40400020A0B0000"));

        // The fixed-size length of CredentialStore's blobs: 82 and two bytes, whatever the length.
        assertEquals("6182000301", Hex.toHexString(
                new FluentOutputStream().write((byte) 0x61).writeLength(3, 2).write(new byte[]{1}).toByteArray()));
    }
}
