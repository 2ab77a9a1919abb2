/*
 * Drives one central GATT session as a chain of callbacks. connect opens the link and arms a
 * timeout, each successful callback issues the next request, and every failure path ends in close.
 * The state moves through CONNECTING, CONNECTED, SERVICES_DISCOVERED, SUBSCRIBED and CLOSED, and
 * each move is reported to the SessionListener. The timeout is removed on the end-of-transmission
 * message or on close, so it fires only when the session stalls.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.core.connection.GattException;
import com.assaabloy.mobilekeys.api.ble.gatt.task.GattErrorHandler;
import com.assaabloy.mobilekeys.api.ble.session.EotMessage;
import com.assaabloy.mobilekeys.api.ble.session.LockServiceCodes;
import com.assaabloy.mobilekeys.api.ble.session.central.scan.ScannedDevice;
import com.assaabloy.mobilekeys.api.ble.session.connection.Session;
import com.assaabloy.mobilekeys.api.ble.session.connection.SessionListener;
import com.assaabloy.mobilekeys.api.ble.session.connection.SessionPolicy;
import com.assaabloy.mobilekeys.api.ble.session.connection.timer.timeout.TimeoutReason;
import com.assaabloy.mobilekeys.api.internal.executor.TaskExecutor;

import java.util.UUID;

/**
 * The central side of a reader session over GATT: it connects, discovers the lock service, asks for
 * the largest MTU, turns on the reader's notifications, and hands the reader's messages to the
 * listener until the end-of-transmission message. A {@link GattCallback} brings it each callback on
 * the executor.
 */
public final class GattSession implements Session, GattErrorHandler {
    /** The standard client characteristic configuration descriptor. */
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 517 is the largest ATT MTU the Bluetooth spec allows. The reader may grant less, and
     * onMtuChanged does not keep the granted value.
     */
    private static final int MAX_MTU = 517;

    private final Context context;
    private final LockServiceCodes lockServiceCodes;
    private final SessionListener listener;
    private final TaskExecutor executor;
    private final SessionPolicy policy;
    /**
     * Kept in a field so the same Runnable instance can be posted in connect and later removed
     * from the executor.
     */
    private final Runnable timeout = this::onTimeoutReached;

    /**
     * Set in connect and handed back to the listener in onDisconnected.
     */
    private ScannedDevice device;
    /**
     * Non-null from connect until close, which uses it as its once-only guard.
     */
    private BluetoothGatt gatt;
    /**
     * The notifying characteristic of the lock service. It is found in onServicesDiscovered and
     * subscribed to in onMtuChanged.
     */
    private BluetoothGattCharacteristic channel;
    private SessionState state = SessionState.CONNECTING;

    public GattSession(Context context, LockServiceCodes lockServiceCodes, SessionListener listener, TaskExecutor executor,
                       SessionPolicy policy) {
        this.context = context;
        this.lockServiceCodes = lockServiceCodes;
        this.listener = listener;
        this.executor = executor;
        this.policy = policy;
    }

    @Override
    public void connect(ScannedDevice device) {
        this.device = device;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Reported even though state already starts as CONNECTING, so the listener always hears
        // the first state.
        enter(SessionState.CONNECTING);
        // One timer covers the whole session, not just the connection. onTimeoutReached tells the
        // two phases apart by the state reached.
        executor.postDelayed(timeout, policy.getTimeoutMillis());
        // autoConnect false makes a direct connection attempt instead of waiting for the device to
        // come into range.
        gatt = manager.getAdapter().getRemoteDevice(device.address())
                .connectGatt(context, false, new GattCallback(executor, this));
    }

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Disconnection is checked before the status, so a disconnect that carries an error status
        // still goes straight to close.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            close(gatt);
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            onConnectionError(gatt, new GattException(status));
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            enter(SessionState.CONNECTED);
            // A false return means the request was never queued; request turns that into a -1
            // error.
            request(gatt, gatt.discoverServices());
        }
    }

    /** The reader's channel is the characteristic of the lock service that notifies. */
    void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(lockServiceCodes.getServiceUuid());
        // A successful discovery without the lock service is still a failure. It is reported as
        // GATT_FAILURE so the exception never carries a success status.
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            onConnectionError(gatt, new GattException(status == BluetoothGatt.GATT_SUCCESS ? BluetoothGatt.GATT_FAILURE : status));
            return;
        }
        // The loop keeps the last notifying characteristic it meets, so if several notify, the
        // later one in the service's list wins.
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                channel = characteristic;
            }
        }
        if (channel == null) {
            onConnectionError(gatt, new GattException(BluetoothGatt.GATT_FAILURE));
            return;
        }
        enter(SessionState.SERVICES_DISCOVERED);
        // The MTU is negotiated before subscribing, so notifications are enabled only in
        // onMtuChanged.
        request(gatt, gatt.requestMtu(MAX_MTU));
    }

    void onMtuChanged(BluetoothGatt gatt, int mtu) {
        BluetoothGattDescriptor configuration = channel.getDescriptor(CLIENT_CONFIGURATION);
        // Notifications need both the local flag and a write to the reader's configuration
        // descriptor; without the descriptor the reader is never told to send.
        if (!gatt.setCharacteristicNotification(channel, true) || configuration == null) {
            onConnectionError(gatt, new GattException(-1));
            return;
        }
        configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        request(gatt, gatt.writeDescriptor(configuration));
    }

    /** The first finished write turns notifications on. */
    private void onWriteCompleted(BluetoothGatt gatt) {
        // Later writes leave the state alone, because it is no longer SERVICES_DISCOVERED.
        if (state == SessionState.SERVICES_DISCOVERED) {
            enter(SessionState.SUBSCRIBED);
        }
    }

    void onCharacteristicChanged(BluetoothGatt gatt, byte[] value) {
        // The timeout is cancelled before disconnecting, so it cannot fire while the link winds
        // down. close then runs from the STATE_DISCONNECTED callback. Empty values are passed on
        // as fragments.
        if (value.length > 0 && value[0] == EotMessage.TAG) {
            executor.removeCallback(timeout);
            listener.onEotReceived(value);
            gatt.disconnect();
        } else {
            listener.onFragmentReceived(value);
        }
    }

    /** Runs the member that a write task names; both write tasks name the finished write. */
    static Object dispatch(Object[] args, int selector, int inverse, int identity) {
        ((GattSession) args[0]).onWriteCompleted((BluetoothGatt) args[1]);
        // The method is called only for its effect on the session state. args[0] must be the
        // session and args[1] its BluetoothGatt, or the casts above throw.
        return null;
    }

    @Override
    public void onConnectionError(BluetoothGatt gatt, GattException e) {
        // close runs at once instead of waiting for the disconnect callback. Its guard turns the
        // later STATE_DISCONNECTED callback into a no-op.
        gatt.disconnect();
        close(gatt);
    }

    private void onTimeoutReached() {
        // Only a stall in CONNECTING counts as a connection timeout. From CONNECTED onward it
        // counts against the transaction.
        listener.onTimeout(state == SessionState.CONNECTING ? TimeoutReason.CONNECTING : TimeoutReason.TRANSACTION);
        if (gatt != null) {
            gatt.disconnect();
            close(gatt);
        }
    }

    /**
     * Platform request methods return false when the request cannot be queued, for instance while
     * another GATT operation is pending. That is treated as a failure with status -1.
     */
    private void request(BluetoothGatt gatt, boolean issued) {
        if (!issued) {
            onConnectionError(gatt, new GattException(-1));
        }
    }

    /**
     * Every state change goes through here, so the listener sees each one, including CLOSED.
     */
    private void enter(SessionState next) {
        state = next;
        listener.onSessionStateChanged(next);
    }

    /** Ends the session once; the listener learns the state it had reached. */
    private void close(BluetoothGatt gatt) {
        // onConnectionError, onTimeoutReached and the disconnect callback can all reach close;
        // this guard makes only the first one act.
        if (this.gatt == null) {
            return;
        }
        this.gatt = null;
        executor.removeCallback(timeout);
        gatt.close();
        // Captured before CLOSED so onDisconnected tells how far the session got. For example, a
        // failed descriptor write reports SERVICES_DISCOVERED.
        SessionState reached = state;
        enter(SessionState.CLOSED);
        listener.onDisconnected(device, reached);
    }
}
