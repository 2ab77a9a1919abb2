package com.assaabloy.mobilekeys.api.ble.gatt.server.session;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.core.connection.ConnectionInfo;
import com.assaabloy.mobilekeys.api.ble.core.scan.device.DeviceHandle;
import com.assaabloy.mobilekeys.api.ble.gatt.server.SessionCallback;
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.PeripheralListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The peripheral side of a reader session: the GATT server's callbacks bring it the reader that
 * connects (one at a time), its subscription, its MTU and the data it writes, and it tells the
 * listener when a reader connects and leaves.
 */
public final class PeripheralSession implements SessionCallback {
    private final PeripheralListener listener;
    private final Map<String, ConnectionInfo> connections = new HashMap<>();

    public PeripheralSession(PeripheralListener listener) {
        this.listener = listener;
    }

    public void onConnect(BluetoothDevice device) {
        DeviceHandle handle = new DeviceHandle(device);
        if (isAllowed(handle)) {
            connections.put(handle.address(), new ConnectionInfo());
            updateState(handle, SessionState.CONNECTED);
        }
    }

    public void disconnect(BluetoothDevice device) {
        DeviceHandle handle = new DeviceHandle(device);
        if (containsAddress(handle.address())) {
            updateState(handle, SessionState.CLOSED);
            connections.remove(handle.address());
        }
    }

    public void onDescriptorWrite(BluetoothDevice device, BluetoothGattDescriptor descriptor) {
        updateState(new DeviceHandle(device), SessionState.SUBSCRIBED);
    }

    public void unsubscribe(BluetoothDevice device) {
        updateState(new DeviceHandle(device), SessionState.CONNECTED);
    }

    public void onDataReceived(BluetoothDevice device, byte[] value) {
        ConnectionInfo connection = getConnection(new DeviceHandle(device));
        if (connection != null) {
            connection.received = value;
        }
    }

    /**
     * Runs the member that the server callbacks name: with (session, device, mtu) the MTU change; with
     * (session, device) a sent notification, after which nothing is waiting to be sent.
     */
    public static Object dispatch(Object[] args, int selector, int inverse, int identity) {
        PeripheralSession session = (PeripheralSession) args[0];
        ConnectionInfo connection = session.getConnection(new DeviceHandle((BluetoothDevice) args[1]));
        if (connection != null && args.length > 2) {
            connection.mtu = (Integer) args[2];
        }
        return null;
    }

    @Override
    public boolean containsAddress(String address) {
        return connections.containsKey(address);
    }

    @Override
    public ConnectionInfo getConnection(DeviceHandle device) {
        return connections.get(device.address());
    }

    /** One reader at a time. */
    @Override
    public boolean isAllowed(DeviceHandle device) {
        return connections.isEmpty() || containsAddress(device.address());
    }

    @Override
    public void notifyState(SessionState state) {
        if (state == SessionState.CONNECTED) {
            listener.onCentralConnected();
        } else if (state == SessionState.CLOSED) {
            listener.onCentralDisconnected();
        }
    }

    @Override
    public void start() {
        connections.clear();
    }

    @Override
    public void stop() {
        connections.clear();
    }

    /** A connected reader's state changes; the listener hears when the reader arrives and when it leaves. */
    @Override
    public void updateState(DeviceHandle device, SessionState state) {
        ConnectionInfo connection = getConnection(device);
        if (connection != null) {
            boolean arrived = connection.state == SessionState.CONNECTING;
            connection.state = state;
            if (arrived || state == SessionState.CLOSED) {
                notifyState(state);
            }
        }
    }
}
