/*
 * Checks the GATT-server side session. PeripheralSession accepts one connecting reader and ignores
 * a second device. It records the reader's subscription, received bytes and MTU in a
 * ConnectionInfo found through a DeviceHandle. Connects and disconnects are reported to the
 * PeripheralListener, whose calls are logged as strings in heard.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.assaabloy.mobilekeys.api.ble.core.connection.ConnectionInfo;
import com.assaabloy.mobilekeys.api.ble.core.scan.device.DeviceHandle;
import com.assaabloy.mobilekeys.api.ble.gatt.server.session.PeripheralSession;
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.PeripheralListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeripheralSessionTest {
    private final List<String> heard = new ArrayList<>();
    /**
     * No advertising callbacks fire here; the final list holds only the connect and disconnect
     * events.
     */
    private final PeripheralSession session = new PeripheralSession(new PeripheralListener() {
        public void onAdvertisingStarted() { heard.add("advertising"); }
        public void onAdvertisingStopped() { heard.add("stopped"); }
        public void onAdvertisingFailed() { heard.add("failed"); }
        public void onCentralConnected() { heard.add("connected"); }
        public void onCentralDisconnected() { heard.add("disconnected"); }
    });
    private final BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    private final BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");

    @Test
    public void acceptsOneReaderAndTakesItsWrites() {
        session.onConnect(reader);
        // A second device while the reader is held is not taken in, and adds no second
        // "connected".
        session.onConnect(other);
        assertFalse(session.containsAddress(other.getAddress()));

        // A descriptor write from the reader, even with a null descriptor, moves its connection to
        // SUBSCRIBED.
        session.onDescriptorWrite(reader, null);
        session.onDataReceived(reader, new byte[]{0x00, (byte) 0xA4});
        PeripheralSession.dispatch(new Object[]{session, reader, 185}, -1698274609, 1698274609, 185);
        PeripheralSession.dispatch(new Object[]{session, reader}, 1965447615, -1965447614, 0);
        // Looked up with a new DeviceHandle around the same device, so the lookup cannot depend on
        // handle identity.
        ConnectionInfo connection = session.getConnection(new DeviceHandle(reader));
        assertEquals(SessionState.SUBSCRIBED, connection.state);
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4}, connection.received);
        assertEquals(185, connection.mtu);

        session.unsubscribe(reader);
        session.disconnect(reader);
        // The never-accepted device's disconnect adds no event.
        session.disconnect(other);
        assertEquals(List.of("connected", "disconnected"), heard);
        // After the reader disconnects, its ConnectionInfo is gone.
        assertNull(session.getConnection(new DeviceHandle(reader)));
    }
}
