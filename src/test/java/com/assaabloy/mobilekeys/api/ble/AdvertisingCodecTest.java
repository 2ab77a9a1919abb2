/*
 * Tests the advertisement codec. encode turns a set of opening types and one threshold into a
 * block. parse reads a manufacturer block back into flags, opening types, RSSI thresholds and a
 * trailing payload, and returns the caller's fallback when the manufacturer or block is rejected.
 * Further tests cover building service UUIDs from a base string and a number, and ServiceData,
 * which splits off a leading type byte.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.ble.advert.codec.AdvertisingData;
import com.assaabloy.mobilekeys.api.ble.advert.data.ServiceData;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public class AdvertisingCodecTest {
    /**
     * Manufacturer id that parse accepts here; 76 and null are rejected further down.
     */
    private static final Short MANUFACTURER = 302;
    /**
     * Checked with assertSame, so a rejected parse must return this very object, not an equal
     * copy.
     */
    private final AdvertisingData fallback = new AdvertisingData((byte) 0, 0, 0, 0, 0, false, false, new byte[0],
            EnumSet.noneOf(OpeningType.class));

    /**
     * Takes ints so negative thresholds and bytes above 0x7F need no casts; each is narrowed to
     * its low 8 bits. The fallback is null, so these tests expect parse to succeed.
     */
    private static AdvertisingData parse(Short manufacturer, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return AdvertisingData.parse(ByteBuffer.wrap(data), manufacturer, null);
    }

    @Test
    public void parsesBuiltAdvertisementAndBuildsItBack() {
        byte[] block = AdvertisingData.encode(EnumSet.of(OpeningType.PROXIMITY, OpeningType.SEAMLESS), 80);
        assertArrayEquals(new byte[]{0x12, 0x05, 80}, block);

        // Five bytes: the three block bytes, then two more that parse must return as the payload.
        byte[] advert = ByteBuffer.allocate(5).put(block).put(new byte[]{7, 9}).array();
        AdvertisingData data = AdvertisingData.parse(ByteBuffer.wrap(advert), MANUFACTURER, fallback);

        assertEquals(EnumSet.of(OpeningType.PROXIMITY, OpeningType.SEAMLESS), data.supportedTypes);
        assertArrayEquals(new byte[]{7, 9}, data.payload);
        assertTrue(data.discoverable);
        assertFalse(data.connectable);
        assertEquals(80, data.rssiConfig.openSameSite);
        // The block holds only one threshold byte, so the other thresholds keep a default, here
        // -75.
        assertEquals(-75, data.rssiConfig.unlockDoubleTap);
        // Round trip: encoding the parsed types and threshold gives back the same three bytes.
        assertArrayEquals(block, AdvertisingData.encode(data.supportedTypes, data.rssiConfig.openSameSite));
    }

    @Test
    public void readsFlagsAndAllThresholds() {
        // Four threshold bytes follow the first two, read in order: same site, different site,
        // single tap, double tap.
        AdvertisingData data = parse(MANUFACTURER, 0x15, 0xC8, -60, -65, -40, -45);
        assertFalse(data.discoverable);
        assertTrue(data.connectable);
        assertEquals(EnumSet.of(OpeningType.PROXIMITY_ENHANCED), data.supportedTypes);
        assertEquals(-60, data.rssiConfig.openSameSite);
        assertEquals(-65, data.rssiConfig.openDifferentSite);
        assertEquals(-40, data.rssiConfig.unlockSingleTap);
        assertEquals(-45, data.rssiConfig.unlockDoubleTap);
    }

    @Test
    public void clampsBlockToBytesLeft() {
        // The input ends after one threshold byte; parse still takes it as openSameSite and leaves
        // the payload empty instead of failing.
        AdvertisingData data = parse(MANUFACTURER, 0x1F, 0x01, -50);
        assertEquals(-50, data.rssiConfig.openSameSite);
        assertEquals(0, data.payload.length);
    }

    @Test
    public void fallsBackOnForeignOrBrokenAdvertisements() {
        byte[] valid = AdvertisingData.encode(EnumSet.of(OpeningType.MOTION), 1);
        assertSame(fallback, AdvertisingData.parse(ByteBuffer.wrap(valid), (short) 76, fallback));
        assertSame(fallback, AdvertisingData.parse(ByteBuffer.wrap(valid), null, fallback));
        // Two broken blocks from the right manufacturer also yield the fallback rather than an
        // exception.
        assertSame(fallback, AdvertisingData.parse(ByteBuffer.wrap(new byte[]{0x22, 1, 1}), MANUFACTURER, fallback));
        assertSame(fallback, AdvertisingData.parse(ByteBuffer.wrap(new byte[]{0x11, 1}), MANUFACTURER, fallback));
    }

    @Test
    public void composesServiceUuidWithCompanyCode() {
        String base = "01234567-89ab-cdef-0123-456789";
        // 300 is 0x12C, written as six zero-padded hex digits "00012c" after the base, completing
        // the last 12-digit group.
        assertEquals("01234567-89ab-cdef-0123-45678900012c", AdvertisingData.uuidFor(base, 300).toString());
        // With -1, all 64 low bits are set.
        assertEquals(-1L, AdvertisingData.uuidOf(base, -1).getLeastSignificantBits());
    }

    @Test
    public void splitsServiceDataIntoTypeAndData() {
        // Equality goes by content, and data is everything after the first byte.
        assertEquals(new ServiceData(new byte[]{3, 1, 2}), new ServiceData(new byte[]{3, 1, 2}));
        assertArrayEquals(new byte[]{1, 2}, new ServiceData(new byte[]{3, 1, 2}).data);
        assertNotEquals(new ServiceData(new byte[]{4, 1, 2}), new ServiceData(new byte[]{3, 1, 2}));
        // A null array and {-1} compare equal, and a lone byte leaves empty data.
        assertEquals(new ServiceData(null), new ServiceData(new byte[]{-1}));
        assertEquals(0, new ServiceData(new byte[]{5}).data.length);
    }
}
