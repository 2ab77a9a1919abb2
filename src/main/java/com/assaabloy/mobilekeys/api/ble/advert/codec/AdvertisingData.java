/*
 * Builds and reads a small advertisement block. parse checks the manufacturer id and a version
 * nibble in the first service-data byte. It then splits the remaining bytes into a length-limited
 * header block (flags and up to four RSSI thresholds) and a trailing payload. It returns a new
 * AdvertisingData, or the caller's fallback on any mismatch or exception. encode writes a header
 * byte, an opening-type bit mask and a battery level. uuidFor and uuidOf both build a UUID by
 * padding a hex prefix and ORing in a company code.
 */
package com.assaabloy.mobilekeys.api.ble.advert.codec;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public final class AdvertisingData {
    public final boolean connectable;
    public final boolean discoverable;
    public final byte txPower;
    public Set<OpeningType> supportedTypes;
    public RssiConfiguration rssiConfig;
    public final byte[] payload;

    public final String localName;

    private static final byte[] padding = new byte[]{0, 0, 0};

    public AdvertisingData(byte txPower, int rssiOpenSameSite, int rssiOpenDifferentSite, int rssiUnlockSingleTap,
                           int rssiUnlockDoubleTap, boolean discoverable, boolean connectable, byte[] payload, Set<OpeningType> supportedTypes) {
        this.txPower = txPower;
        this.discoverable = discoverable;
        this.connectable = connectable;
        // Objects built by this constructor always have a null localName.
        this.localName = null;
        // legacy is declared below the constructor, and this constructor, the only one shown, sets
        // it false.
        this.legacy = false;
        this.payload = payload;
        this.supportedTypes = supportedTypes;
        // The four thresholds are wrapped in order: open same site, open different site, unlock
        // single tap, unlock double tap.
        this.rssiConfig = new RssiConfiguration(rssiOpenSameSite, rssiOpenDifferentSite, rssiUnlockSingleTap, rssiUnlockDoubleTap);
    }
    private final boolean legacy;

    public static UUID uuidFor(String prefix, int companyCode) {
        return composeUuid(prefix, companyCode);
    }

    public static UUID uuidOf(String aesKeyToken, int companyCode) {
        return composeUuid(aesKeyToken, companyCode);
    }

    /**
     * prefix plus the padding hex must parse as a UUID, or fromString throws. companyCode is ORed
     * into the low half; a negative code sign-extends and sets every upper bit of that half.
     */
    private static UUID composeUuid(String prefix, Integer companyCode) {
        UUID uuid = UUID.fromString(prefix + HexUtils.toHex(padding));
        return new UUID(uuid.getMostSignificantBits(), ((long) companyCode) | uuid.getLeastSignificantBits());
    }

    /**
     * Produces three bytes: header, OR of the opening-type masks, and battery level. 18 is 0x12,
     * so parse would read it as version 1 with a block length of 2.
     */
    public static byte[] encode(Set<OpeningType> supportedTypes, int batteryLevel) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte flags = 0;
            for (OpeningType openingType : supportedTypes) {
                // ORing makes duplicate types harmless, and an empty set gives a flags byte of 0.
                flags = (byte) (openingType.supportedBitMask() | flags);
            }
            byteArrayOutputStream.write(18);
            byteArrayOutputStream.write(flags);
            // Only the low 8 bits of batteryLevel survive; for example, 300 becomes 44.
            byteArrayOutputStream.write((byte) batteryLevel);
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            throw th;
        }
    }

    public static AdvertisingData parse(ByteBuffer serviceData, Short manufacturerId, AdvertisingData fallback) {
        byte rssiUnlockDoubleTap;
        boolean discoverable = true;
        try {
            // A null manufacturerId throws NullPointerException on unboxing, which the catch below
            // turns into the fallback.
            if (manufacturerId.shortValue() != 302) {
                return fallback;
            }
            // high nibble must be 1; low nibble is the length of the following block
            byte header = (byte) (serviceData.get() & ((byte) 255));
            // Masking with -16 (0xF0) keeps the high nibble. For example, header 0x14 gives
            // version 1 and block length 4.
            byte version = (byte) ((header & -16) >>> 4);
            if (version != (byte) 1) {
                return fallback;
            }
            int min;
            byte rssiUnlockSingleTap;
            // The slice starts just after the header. Limiting it to min stops the threshold reads
            // from running into the payload.
            ByteBuffer slice = serviceData.slice();
            int limit = slice.limit();
            byte blockLength = (byte) (15 & header);
            // The block length is clamped to the bytes actually left. A declared length of 4 with
            // only 2 bytes remaining reads just 2.
            if (blockLength < limit) {
                min = blockLength;
            } else {
                min = limit;
            }
            ((Buffer) slice).limit(min);
            ((Buffer) serviceData).position(serviceData.position() + min);
            byte[] payload = new byte[serviceData.remaining()];
            serviceData.get(payload);
            Set<OpeningType> supportedTypes = EnumSet.noneOf(OpeningType.class);
            // Bit 0x40 sets connectable and bit 0x80 clears discoverable. Any bit matching an
            // opening type's mask adds that type. If min was 0, this read underflows and the
            // result is the fallback.
            byte flags = (byte) (slice.get() & 255);
            boolean connectable = (flags & 64) != 0;
            if ((flags & 128) != 0) {
                discoverable = false;
            }
            for (OpeningType openingType : OpeningType.values()) {
                if ((openingType.supportedBitMask() & flags) != 0) {
                    supportedTypes.add(openingType);
                }
            }
            // The same-site threshold is mandatory. A block shorter than 2 bytes throws
            // BufferUnderflowException and yields the fallback.
            byte rssiOpenSameSite = slice.get();
            if (slice.hasRemaining()) {
                // min is reused here to hold the different-site threshold, which defaults to 0
                // when absent.
                min = slice.get();
            } else {
                min = 0;
            }
            if (slice.hasRemaining()) {
                rssiUnlockSingleTap = slice.get();
            } else {
                rssiUnlockSingleTap = (byte) 0;
            }
            if (slice.hasRemaining()) {
                rssiUnlockDoubleTap = slice.get();
            } else {
                // Without a fourth block byte, the double-tap threshold defaults to -75.
                rssiUnlockDoubleTap = (byte) -75;
            }
            // version is passed in the txPower position.
            return new AdvertisingData(version, rssiOpenSameSite, min, rssiUnlockSingleTap, rssiUnlockDoubleTap,
                    discoverable, connectable, payload, supportedTypes);
        } catch (Exception e) {
        }
        // Reached after any caught exception, such as an underflow on truncated data.
        return fallback;
    }
}
