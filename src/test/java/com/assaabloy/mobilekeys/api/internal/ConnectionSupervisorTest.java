package com.assaabloy.mobilekeys.api.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSupervisorTest {

    // One reader connection at a time, NFC or Bluetooth; only its owner closes it, and a close with a
    // back-off keeps every owner out until the back-off has passed.
    @Test
    public void oneOwnerAtATimeAndTheBackOffKeepsEveryOwnerOut() {
        ConnectionSupervisor supervisor = new ConnectionSupervisor();
        Object nfc = new Object();
        Object ble = new Object();

        assertTrue(supervisor.openConnection(nfc));
        assertFalse(supervisor.acquire(ble));
        assertFalse(supervisor.closeConnection(ble, 0));
        assertTrue(supervisor.isConnected(nfc));

        assertTrue(supervisor.closeConnection(nfc, 1000));
        assertFalse(supervisor.isHeld(nfc));
        assertFalse(supervisor.acquire(ble));
        assertFalse(supervisor.openConnection(nfc));

        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertTrue(supervisor.acquire(ble));
        supervisor.release(ble);
        assertTrue(supervisor.openConnection(nfc));
    }
}
