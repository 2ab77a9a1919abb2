/*
 * Static checks to run before using Bluetooth LE: whether the device declares the LE feature,
 * whether an adapter exists and is on, and whether the app holds the runtime permissions that a
 * BluetoothMode needs. The methods keep no state, so they can be called in any order.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Whether the device has Bluetooth LE, has it on, and the app holds the permissions a mode needs.
 */
public final class BleSupportHelper {

    /**
     * The constructor is private, so the class is never instantiated and is used only through its
     * static methods.
     */
    private BleSupportHelper() {
    }

    public static boolean supportsBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBleEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service or adapter counts as not enabled rather than throwing.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Scanning needs the scan permission, advertising the advertise permission, both the connect one. */
    public static boolean hasBlePermission(Context context, BluetoothMode mode) {
        // Before Android 12 the Bluetooth runtime permissions do not exist, so only fine location
        // is checked, whatever the mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // A role check is skipped when the mode lacks that role. PERIPHERAL skips scan, CENTRAL
        // skips advertise, and DUAL checks both. Connect is checked in every mode, so DUAL needs
        // all three grants.
        boolean scan = mode == BluetoothMode.PERIPHERAL || granted(context, Manifest.permission.BLUETOOTH_SCAN);
        boolean advertise = mode == BluetoothMode.CENTRAL || granted(context, Manifest.permission.BLUETOOTH_ADVERTISE);
        return scan && advertise && granted(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
