/*
 * Checks a HOTP data object in both directions. A written object built from a counter and a secret
 * is TLV-encoded. seosAnswer plays the card: it takes that encoding and returns the HMAC.
 * DataObject.parse turns the answer back into a read object, whose one-time digits are then
 * checked. The remaining tests pin the argument and state rules of both forms and parse an
 * OtpValue in its raw form and its digit form.
 */
package com.assaabloy.seos.access.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SeosHotpTest {

    // RFC 4226, appendix D: its secret, and the HMAC-SHA-1 of counter 0 under it.
    private static final byte[] SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] HMAC_0 = Hex.decode("cc93cf18508d94934c64b65d8ba7667fb7cde4b0");

    // What a Seos answers to a read of the written object: the HMAC of its counter under its secret.
    private static byte[] seosAnswer(byte[] written) throws Exception {
        // Skips the three header bytes in front of the encoded value.
        byte[] value = Arrays.copyOfRange(written, 3, written.length);
        Mac mac = Mac.getInstance("HmacSHA1");
        // The value is the eight-byte counter followed by the secret. The bytes from index 8 on
        // are the HMAC key and the first eight are the message, so with SECRET the key is 20
        // bytes.
        mac.init(new SecretKeySpec(Arrays.copyOfRange(value, 8, value.length), "HmacSHA1"));
        return Arrays.concatenate(Hex.decode("DF4714"), mac.doFinal(Arrays.copyOf(value, 8)));
    }

    @Test
    public void hotpIsEncodedParsedBackAndGivesItsOneTimeValue() throws Exception {
        SeosHotp written = new SeosHotp(0, SECRET);
        byte[] tlv = written.tlvEncode();
        // The encoding is a fixed header and the zero counter, followed by the secret bytes
        // unchanged.
        assertArrayEquals(Arrays.concatenate(Hex.decode("DF471C0000000000000000"), SECRET), tlv);
        assertFalse(written.writeEmpty());

        SeosHotp read = (SeosHotp) DataObject.parse(seosAnswer(tlv));
        assertArrayEquals(HMAC_0, read.seosData());
        // The eight-digit value ends in the six-digit one, since 84755224 mod 10^6 = 755224; both
        // lengths are cut from the same number derived from the HMAC.
        assertEquals("755224", read.format(6));
        assertEquals("84755224", read.format(8));
    }

    @Test
    public void hotpRules() {
        // An empty secret and a 65-byte secret are refused while the 20-byte SECRET is accepted,
        // and a negative counter is refused too.
        assertThrows(IllegalArgumentException.class, () -> new SeosHotp(0, new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> new SeosHotp(0, new byte[65]));
        assertThrows(IllegalArgumentException.class, () -> new SeosHotp(-1, SECRET));
        assertThrows(IllegalArgumentException.class, () -> DataObject.parse(Hex.decode("DF4701FF")));
        // Each form refuses the other's operation: formatting needs an HMAC, which only a read
        // object holds, and writeEmpty is only answered by a written object.
        assertThrows(IllegalStateException.class, () -> new SeosHotp(1, SECRET).format(6));
        SeosHotp read = new SeosHotp(HMAC_0);
        assertThrows(IllegalStateException.class, read::writeEmpty);
    }

    // A value with fewer digits than asked for is padded with a hidden string: formatting stops there.
    @Test
    public void paddingStopsAtTheHiddenStrings() {
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new SeosHotp(new byte[20]).format(6));
    }

    @Test
    public void otpValueIsParsedFromItsOtpObject() {
        OtpValue raw = (OtpValue) DataObject.parse(Arrays.concatenate(Hex.decode("FF47168F14"), HMAC_0));
        assertEquals(OtpFormat.Type.RAW, raw.format().type());
        assertArrayEquals(HMAC_0, raw.raw());
        // The raw form keeps the HMAC itself and formats it on demand; six digits give the same
        // 755224 as SeosHotp, while five digits are rejected.
        assertEquals("755224", raw.rawFormatted(6));
        assertThrows(IllegalArgumentException.class, () -> raw.rawFormatted(5));
        assertThrows(IllegalStateException.class, raw::formatted);

        // The digit form already carries its digits, so formatted() takes no length and every raw
        // access fails.
        OtpValue digits = (OtpValue) DataObject.parse(Hex.decode("FF47088F06070505020204"));
        assertEquals(OtpFormat.Type.DIGITS, digits.format().type());
        assertEquals("755224", digits.formatted());
        assertThrows(IllegalStateException.class, digits::raw);
        assertThrows(IllegalStateException.class, () -> digits.rawFormatted(6));
    }
}
