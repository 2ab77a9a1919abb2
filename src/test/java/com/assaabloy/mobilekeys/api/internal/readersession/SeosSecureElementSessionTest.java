/*
 * Opens SeosSecureElementSession over anonymous SecureElementConnection stubs whose transceive
 * answers every command with one fixed status word. With 9000, opening the Seos session throws at
 * its logger lookup. With 6A82, the applet-selecting openSession turns that word into a
 * StatusWordException and closes the connection.
 */
package com.assaabloy.mobilekeys.api.internal.readersession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.internal.reader.StatusWordException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.SessionParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeosSecureElementSessionTest {

    // Opening a Seos session to read the endpoint info and list keys stops where
    // GuardedSession obtains its logger through ReflectionCache (GuardedSession.kt:90).
    @Test
    public void openSessionStopsAtTheGuardedSessionLogger() {
        SecureElementConnection connection = new SecureElementConnection() {
            @Override
            public byte[] transceive(byte[] command) {
                // 9000 is the ISO 7816 success word, so no command answer is what makes the
                // opening fail.
                return new byte[]{(byte) 0x90, 0x00};
            }

            @Override
            public void close() {
            }
        };
        Throwable stop = assertThrows(Throwable.class, () -> new SeosSecureElementSession(connection)
                .openSession(new SessionParameters.Builder().build()));
        // The error may arrive wrapped, so the loop walks down to the innermost cause.
        Throwable root = stop;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        // String.valueOf keeps a null message from throwing before the check.
        assertTrue(String.valueOf(root.getMessage()).contains("hidden class table"));
    }

    // A reader session that is to select its applet throws the status word it got as a
    // StatusWordException (an internal error) and closes its connection.
    @Test
    public void readerSessionThrowsTheStatusWordOfAFailedSelection() {
        // A one-element array lets the anonymous class set a flag that the test reads afterwards.
        boolean[] closed = {false};
        SecureElementConnection connection = new SecureElementConnection() {
            @Override
            public byte[] transceive(byte[] command) {
                // 6A82 is the ISO 7816 application-not-found word, so the selection fails.
                return new byte[]{0x6A, (byte) 0x82};
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        };
        StatusWordException thrown = assertThrows(StatusWordException.class,
                () -> new SeosSecureElementSession(connection).openSession(new byte[]{(byte) 0xA0, 0x00, 0x01}, true));
        assertEquals(0x6A82, thrown.statusWord.value());
        assertEquals(MobileKeysApiErrorCode.INTERNAL_ERROR, thrown.getErrorCode());
        // The connection is closed even though opening failed.
        assertTrue(closed[0]);
    }
}
