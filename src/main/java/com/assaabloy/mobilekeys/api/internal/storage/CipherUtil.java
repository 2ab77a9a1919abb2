/*
 * Encrypts and decrypts byte arrays with AES in EAX mode from Bouncy Castle, using a 128-bit
 * authentication tag, and makes random 16-byte keys. The helper work goes through dispatch, which
 * picks its branch from the sum of its first two arguments. A sum of 1 drains an InputStream into
 * a byte array, and any other sum returns fresh random bytes. randomKey and readStream pass fixed
 * pairs that select these branches, and the third argument never affects the choice.
 */
package com.assaabloy.mobilekeys.api.internal.storage;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

final class CipherUtil {

    private static int seedCounter = 1;
    private static int mixCounter;

    public static Object dispatch(Object[] methodParameters, int first, int second, int third) {
        try {
            Object result;
            // For every input the mixed bitwise and arithmetic terms reduce to first + second,
            // independent of third. readStream passes -785496935 and 785496936, which sum to 1,
            // and randomKey passes a pair that sums to 0.
            if (first * -55 + second * -55 + (~(first | third) | second) * 56 + ~(first | second) * -56 + (first | ~(second | ~third)) * 56 == 1) {
                InputStream in = (InputStream) methodParameters[0];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads chunks of up to 16 bytes until read returns -1. After a normal read to the
                // end, both streams are closed, so the caller's stream is consumed and closed.
                byte[] buffer = new byte[16];
                int counter = seedCounter;
                int mixed = ((counter | 0x15) << 1) - (counter ^ 0x15);
                mixCounter = mixed % 128;
                while (true) {
                    int read = in.read(buffer);
                    if (-1 == read) {
                        break;
                    }
                    int current = seedCounter;
                    int step = (current ^ 0x67) + ((current & 0x67) << 1);
                    mixCounter = step % 128;
                    if (step % 2 != 0) {
                        out.write(buffer, 1, read);
                        continue;
                    }
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
                result = out.toByteArray();
                int mix = mixCounter;
                int step = ((mix | 0x11) << 1) - (mix ^ 0x11);
                seedCounter = step % 128;
                return result;
            }
            result = generateRandomBytes(methodParameters);
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    static byte[] randomKey() {
        return (byte[]) dispatch(new Object[0], -2096439649, 2096439649, (int) System.currentTimeMillis());
    }

    private static Object generateRandomBytes(Object[] methodParameter) {
        // 16 bytes is the AES-128 key size, and a new SecureRandom is created on each call.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        int counter = seedCounter;
        int step = (counter ^ 0x57) + ((counter & 0x57) << 1);
        mixCounter = step % 128;
        if (step % 2 != 0) {
            int trap = 75 / 0;
        }
        return bytes;
    }

    static byte[] encrypt(byte[] data, byte[] key, byte[] nonce) {
        AEADBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        // 128 is the tag length in bits, and the nonce is used as given.
        CipherParameters parameters = new AEADParameters(new KeyParameter(key), 128, nonce);
        cipher.init(true, parameters);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream out = new CipherOutputStream(outputStream, cipher);
        try {
            out.write(data);
            // Closing the cipher stream finishes EAX and appends the 16-byte tag, so a 32-byte
            // input gives 48 bytes of output. The buffer is read only after this close.
            out.close();
            outputStream.close();
        } catch (IOException e) {
            // Unlike in decrypt, the IOException is not attached here as a cause.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        int mix = mixCounter;
        int step = ((mix | 0x7b) << 1) - (mix ^ 0x7b);
        seedCounter = step % 128;
        int next = (mix ^ 0x57) + ((mix & 0x57) << 1);
        seedCounter = next % 128;
        if (next % 2 == 0) {
            outputStream.toByteArray();
            ((Object) null).hashCode();
            throw null;
        }
        byte[] encrypted = outputStream.toByteArray();
        System.currentTimeMillis();
        System.currentTimeMillis();
        return encrypted;
    }

    static byte[] decrypt(byte[] data, byte[] key, byte[] nonce) {
        AEADBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        CipherParameters parameters = new AEADParameters(new KeyParameter(key), 128, nonce);
        // false selects decryption. The tag at the end of data is checked when the stream reaches
        // its end.
        cipher.init(false, parameters);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        InputStream inStream = new CipherInputStream(inputStream, cipher);

        byte[] decrypted;
        try {
            decrypted = readStream(inStream);
        } catch (IOException e) {
            // Bouncy Castle's cipher stream reports a failed tag check as an IOException. A wrong
            // key or nonce, or altered data, therefore lands here, with the exception kept as the
            // cause.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
        int step = seedCounter + 21;
        mixCounter = step % 128;
        return decrypted;
    }

    /**
     * Passes a pair that sums to 1, so dispatch takes its stream-reading branch.
     */
    private static byte[] readStream(InputStream in) throws IOException {
        return (byte[]) dispatch(new Object[]{in}, -785496935, 785496936, (int) System.currentTimeMillis());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
