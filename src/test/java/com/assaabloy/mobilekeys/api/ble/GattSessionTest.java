/*
 * Runs a central-side reader session under Robolectric. A session from SessionFactory connects to
 * a shadow device, whose GATT offers or withholds a lock service with one notify-and-write
 * characteristic. Every listener call is appended to heard in arrival order, so tests assert on
 * the exact sequence. MainLooperExecutor posts the session's work to the main looper, so nothing
 * happens until a test idles it. Further tests check EotMessage status parsing and which
 * exceptions GattOperation routes to its error handler.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.core.connection.GattException;
import com.assaabloy.mobilekeys.api.ble.gatt.task.GattOperation;
import com.assaabloy.mobilekeys.api.ble.session.EotMessage;
import com.assaabloy.mobilekeys.api.ble.session.LockServiceCodes;
import com.assaabloy.mobilekeys.api.ble.session.central.scan.ScannedDevice;
import com.assaabloy.mobilekeys.api.ble.session.connection.Session;
import com.assaabloy.mobilekeys.api.ble.session.connection.SessionFactory;
import com.assaabloy.mobilekeys.api.ble.session.connection.SessionListener;
import com.assaabloy.mobilekeys.api.ble.session.connection.SessionPolicy;
import com.assaabloy.mobilekeys.api.ble.session.connection.timer.timeout.TimeoutReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GattSessionTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The standard Client Characteristic Configuration descriptor that enabling notifications
     * writes to.
     */
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A single lock service code, 4711; getServiceUuid gives the service the session looks for.
     */
    private final LockServiceCodes codes = new LockServiceCodes(Arrays.asList(4711));
    /**
     * Mixes states, byte arrays, EotMessage objects, strings and timeout reasons, so tests compare
     * whole lists or fixed indexes.
     */
    private final List<Object> heard = new ArrayList<>();
    private final SessionListener listener = new SessionListener() {
        public void onSessionStateChanged(SessionState state) { heard.add(state); }
        public void onSendingFragment(byte[] data) { heard.add(data); }
        public void onFragmentReceived(byte[] data) { heard.add(data); }
        public void onEotReceived(byte[] data) { heard.add(new EotMessage(data)); }
        public void onDisconnected(ScannedDevice d, SessionState state) { heard.add("disconnected " + state); }
        public void onTimeout(TimeoutReason reason) { heard.add(reason); }
    };

    /**
     * Builds a fresh session for each call. After connect, the shadow device holds the
     * BluetoothGatt the session opened; get(0) takes the first, so each session in one test needs
     * its own address.
     */
    private BluetoothGatt connect(String address, long timeoutMillis) {
        Session session = new SessionFactory(context).createSession(codes, listener, new MainLooperExecutor(),
                new SessionPolicy(timeoutMillis));
        session.connect(new ScannedDevice() {
            public String address() { return address; }
            public String getName() { return null; }
        });
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return shadowOf(manager.getAdapter().getRemoteDevice(address)).getBluetoothGatts().get(0);
    }

    /**
     * Needs to run before notifyConnection so discovery finds the service. Allowing the
     * characteristic's notifications lets the subscribe step succeed.
     */
    private static BluetoothGattCharacteristic offerLockService(ShadowBluetoothGatt gatt, UUID serviceUuid) {
        BluetoothGattCharacteristic channel = new BluetoothGattCharacteristic(serviceUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        channel.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(channel);
        gatt.addDiscoverableService(service);
        gatt.allowCharacteristicNotification(channel);
        return channel;
    }

    /**
     * Calls the session's GATT callback directly as if the reader notified, then idles so the
     * posted handling runs before the caller asserts.
     */
    private static void notifyReader(BluetoothGatt gatt, BluetoothGattCharacteristic channel, byte[] value) {
        channel.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, channel);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void carriesReaderSessionToItsEnd() {
        BluetoothGatt gatt = connect(ADDRESS, 5000);
        BluetoothGattCharacteristic channel = offerLockService(shadowOf(gatt), codes.getServiceUuid());

        shadowOf(gatt).notifyConnection(ADDRESS);
        // One idle runs connection, discovery and the descriptor write, yielding the four states
        // in order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SessionState.CONNECTING, SessionState.CONNECTED, SessionState.SERVICES_DISCOVERED,
                SessionState.SUBSCRIBED), heard);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, channel.getDescriptor(CLIENT_CONFIGURATION).getValue());

        notifyReader(gatt, channel, new byte[]{0x00, (byte) 0xA4});
        // Index 4: the fragment lands right after the four states.
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4}, (byte[]) heard.get(4));

        // Tag, status byte 0, then payload. 0 parses as SUCCESS, and the two trailing bytes are
        // the payload.
        notifyReader(gatt, channel, new byte[]{EotMessage.TAG, 0, (byte) 0xCA, (byte) 0xFE});
        EotMessage eot = (EotMessage) heard.get(5);
        assertEquals(OpeningStatus.SUCCESS, eot.getStatus());
        assertArrayEquals(new byte[]{(byte) 0xCA, (byte) 0xFE}, eot.getPayload());
        // The EOT ends the session: CLOSED, then a disconnect reporting the last state,
        // SUBSCRIBED, and the GATT is closed.
        assertEquals(Arrays.asList(SessionState.CLOSED, "disconnected " + SessionState.SUBSCRIBED), heard.subList(6, 8));
        assertEquals(true, shadowOf(gatt).isClosed());
    }

    @Test
    public void endsOnFailedConnectionOrMissingService() {
        BluetoothGatt gatt = connect(ADDRESS, 5000);
        // Status 133 closes the session even though the state is connected; the disconnect reports
        // CONNECTING, the state it had reached.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(133, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SessionState.CONNECTING, SessionState.CLOSED, "disconnected " + SessionState.CONNECTING), heard);

        heard.clear();
        gatt = connect("00:11:22:33:44:66", 5000);
        // A random service UUID, so the lock service is not found; the session closes after
        // CONNECTED without SERVICES_DISCOVERED.
        offerLockService(shadowOf(gatt), UUID.randomUUID());
        shadowOf(gatt).notifyConnection("00:11:22:33:44:66");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SessionState.CONNECTING, SessionState.CONNECTED, SessionState.CLOSED,
                "disconnected " + SessionState.CONNECTED), heard);
    }

    @Test
    public void timesOutWhileConnecting() {
        connect(ADDRESS, 1000);
        // Idling exactly the 1000 ms policy timeout fires the timer; TimeoutReason.CONNECTING is
        // heard before CLOSED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList(SessionState.CONNECTING, TimeoutReason.CONNECTING, SessionState.CLOSED,
                "disconnected " + SessionState.CONNECTING), heard);
    }

    @Test
    public void readerFailureStatusEndsWithFailure() {
        // Status byte 3 maps to READER_FAILURE; with nothing after it, the payload is empty.
        EotMessage eot = new EotMessage(new byte[]{EotMessage.TAG, 3});
        assertEquals(OpeningStatus.READER_FAILURE, eot.getStatus());
        assertEquals(0, eot.getPayload().length);
    }

    @Test
    public void onlyGattErrorsReachTheErrorHandler() {
        List<GattException> errors = new ArrayList<>();
        // run catches the GattException from execute and passes it to the handler, which keeps its
        // status, 8.
        new GattOperation(null, (gatt, e) -> errors.add(e)) {
            @Override
            public void execute(BluetoothGatt gatt) throws GattException {
                throw new GattException(8);
            }
        }.run();
        assertEquals(8, errors.get(0).status);
        // An IllegalStateException escapes run instead; the handler list stays at one entry, and
        // the closing AssertionError fails the test if nothing was thrown.
        try {
            new GattOperation(null, (gatt, e) -> errors.add(e)) {
                @Override
                public void execute(BluetoothGatt gatt) {
                    throw new IllegalStateException();
                }
            }.run();
        } catch (IllegalStateException expected) {
            assertSame(1, errors.size());
            return;
        }
        throw new AssertionError();
    }
}
