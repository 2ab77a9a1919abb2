package com.assaabloy.mobilekeys.api.internal.readersession;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.SessionParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeosSecureElementSessionTest {

    // Job: open a Seos session to read the endpoint info and list keys. It stops where
    // GuardedSession obtains its logger through ReflectionCache (GuardedSession.kt:90).
    @Test
    public void openSessionStopsAtTheGuardedSessionLogger() {
        SecureElementConnection connection = new SecureElementConnection() {
            @Override
            public byte[] transceive(byte[] command) {
                return new byte[]{(byte) 0x90, 0x00};
            }

            @Override
            public void close() {
            }
        };
        Throwable stop = assertThrows(Throwable.class, () -> new SeosSecureElementSession(connection)
                .openSession(new SessionParameters.Builder().build()));
        Throwable root = stop;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        assertTrue(String.valueOf(root.getMessage()).contains("hidden class table"));
    }
}
