/*
 * Exercises the storage encryption pieces. CipherUtil seals and opens data with a random key and
 * nonce, and KeyBundle holds master keys and a seed as copies. EncryptedBlob converts data and key
 * between the LEGACY and CURRENT text encodings, and ByteChunks splits bytes into pieces and joins
 * them. The first test chains these as a store-and-read would, wrapping a data key with the
 * bundle's first key, then checks that WrappedKeyCipher, CredentialStore and KeyStorage.offer
 * throw here. The remaining tests check decryption failures, KeyBundle copying, chunk sizes, blob
 * encodings and KeyRecord equality.
 */
package com.assaabloy.mobilekeys.api.internal.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.http.KeyRecord;
import com.assaabloy.mobilekeys.api.internal.http.KeyStorage;
import com.assaabloy.mobilekeys.api.internal.http.ServerClient;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.util.ByteChunks;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStorageTest {

    private static final byte[] DATA = "endpoint data".getBytes(StandardCharsets.UTF_8);

    /** Stores endpoint data encrypted and reads it back, as far as the hidden strings let it go. */
    @Test
    public void storesEncryptedDataAndReadsItBack() {
        KeyBundle bundle = new KeyBundle(new byte[][]{CipherUtil.randomKey()}, CipherUtil.randomKey());
        byte[] dataKey = CipherUtil.randomKey();
        // The bundle's seed serves as the nonce both for sealing the data and for wrapping its
        // key.
        byte[] sealed = CipherUtil.encrypt(DATA, dataKey, bundle.copySeed());
        byte[] wrappedKey = CipherUtil.encrypt(dataKey, bundle.copyKeys()[0], bundle.copySeed());
        // The sealed bytes must not begin with the plaintext.
        assertFalse(Arrays.equals(DATA, Arrays.copyOf(sealed, DATA.length)));

        EncryptedBlob blob = new EncryptedBlob(sealed, wrappedKey, "alias");
        // Rebuilds the blob from its text forms, with data in CURRENT and key in LEGACY, as it
        // would be read back from storage; decoding must return the same bytes.
        EncryptedBlob stored = new EncryptedBlob(blob.encodedData(EncryptedBlob.Encoding.CURRENT), EncryptedBlob.Encoding.CURRENT,
                blob.encodedKey(EncryptedBlob.Encoding.LEGACY), EncryptedBlob.Encoding.LEGACY, "alias");
        // Splitting and then joining must return the original sealed bytes.
        byte[][] chunks = ByteChunks.split(stored.getData());
        // The data key is unwrapped first and then used to open the data.
        byte[] readKey = CipherUtil.decrypt(stored.getKey(), bundle.copyKeys()[0], bundle.copySeed());
        assertArrayEquals(DATA, CipherUtil.decrypt(ByteChunks.join(chunks), readKey, bundle.copySeed()));

        // The ciphers stop in DataStorageCipher's logger lookup (ReflectionCache.loadClass: hidden class table).
        Context context = RuntimeEnvironment.getApplication();
        assertThrows(UnsupportedOperationException.class, () -> new WrappedKeyCipher(new ContextKeySource(context)));
        // CredentialStore stops in its companion's name decoding; KeyStorage in its empty hidden key table.
        assertThrows(ExceptionInInitializerError.class, () -> new CredentialStore(context));
        KeyStorage keyStorage = new KeyStorage(context);
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> keyStorage.offer(new KeyRecord("id", "token", ServerClient.RequestType.GET)));
    }

    @Test
    public void wrongKeyOrAlteredDataFailsDecryption() {
        byte[] key = CipherUtil.randomKey();
        byte[] nonce = CipherUtil.randomKey();
        byte[] sealed = CipherUtil.encrypt(DATA, key, nonce);

        // Any other random key fails with an ApiException whose message is the name of
        // DATA_STORAGE_DECRYPTION_FAILED.
        ApiException wrongKey = assertThrows(ApiException.class, () -> CipherUtil.decrypt(sealed, CipherUtil.randomKey(), nonce));
        assertEquals(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED.name(), wrongKey.getMessage());
        // Flipping one bit of the first sealed byte also fails, so a change to the data is caught,
        // not only a wrong key.
        sealed[0] ^= 1;
        assertThrows(ApiException.class, () -> CipherUtil.decrypt(sealed, key, nonce));
        // Two calls to randomKey give different keys.
        assertNotEquals(Arrays.toString(key), Arrays.toString(CipherUtil.randomKey()));
    }

    @Test
    public void keyBundleCopiesAndReportsItsParts() {
        byte[][] keys = {{1, 2}};
        byte[] seed = {3};
        KeyBundle bundle = new KeyBundle(keys, seed);
        // Changing the arrays after construction must not reach the bundle, so the constructor
        // keeps copies.
        keys[0][0] = 9;
        seed[0] = 9;
        assertArrayEquals(new byte[]{1, 2}, bundle.copyKeys()[0]);
        // Writing into a returned seed must not change the next copy.
        bundle.copySeed()[0] = 7;
        assertArrayEquals(new byte[]{3}, bundle.copySeed());
        assertTrue(bundle.hasKeys());
        assertTrue(bundle.hasSeed());
        // Zero keys and an empty seed both count as absent.
        KeyBundle empty = new KeyBundle(new byte[0][], new byte[0]);
        assertFalse(empty.hasKeys());
        assertFalse(empty.hasSeed());
    }

    @Test
    public void chunksAndStoredFormsRoundTrip() {
        byte[] data = new byte[1200];
        data[1199] = 5;
        // 1200 bytes split as 512 + 512 + 176, so chunks are 512 bytes with a shorter last one;
        // the 5 in the last byte checks that the join keeps the tail.
        byte[][] chunks = ByteChunks.split(data);
        assertEquals(3, chunks.length);
        assertEquals(176, chunks[2].length);
        assertArrayEquals(data, ByteChunks.join(chunks));
        // An empty input gives no chunks at all.
        assertEquals(0, ByteChunks.split(new byte[0]).length);

        // Data given in LEGACY is read as hex, so "0a0b" becomes bytes 10 and 11; a null key gives
        // an empty array.
        EncryptedBlob blob = new EncryptedBlob("0a0b", EncryptedBlob.Encoding.LEGACY, null, EncryptedBlob.Encoding.CURRENT, null);
        assertArrayEquals(new byte[]{10, 11}, blob.getData());
        assertEquals(0, blob.getKey().length);
        // encoded() gives the Base64 text of the data, and 0x0A 0x0B encodes as Cgs=.
        assertEquals("Cgs=", blob.encoded());
        // "zz" is not hex, so Bouncy Castle's decoder throws.
        assertThrows(org.bouncycastle.util.encoders.DecoderException.class,
                () -> new EncryptedBlob("zz", EncryptedBlob.Encoding.LEGACY, null, EncryptedBlob.Encoding.LEGACY, null));
    }

    @Test
    public void keyRecordsAreEqualOnlyWithTheSameType() {
        assertEquals(new KeyRecord("id", "token", ServerClient.RequestType.GET), new KeyRecord("id", "token", ServerClient.RequestType.GET));
        // Same id and token, but GET against ACK makes the records unequal.
        assertNotEquals(new KeyRecord("id", "token", ServerClient.RequestType.GET), new KeyRecord("id", "token", ServerClient.RequestType.ACK));
    }
}
