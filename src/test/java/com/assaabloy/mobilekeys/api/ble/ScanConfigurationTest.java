/*
 * Covers the scan setup. TapOpeningTrigger turns a reader and opening type into a
 * ReaderTriggerBinding, and ScanConfiguration builds a predicate from its triggers and keeps the
 * lock service UUID and modes. BleSupportHelper checks permissions per BluetoothMode, and
 * BluetoothStateChangeReceiver relays adapter state broadcasts.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.session.ReaderTriggerBinding;
import com.assaabloy.mobilekeys.api.ble.session.ScannedReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScanConfigurationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final Reader reader = new ScannedReader("00:11:22:33:44:55", null, 4711);

    /**
     * Every configuration here uses code 4711, HIGH sensitivity and OPTIMIZE_PERFORMANCE; only the
     * triggers vary.
     */
    private static ScanConfiguration.Builder builder(OpeningTrigger... triggers) {
        return new ScanConfiguration.Builder(triggers, 4711)
                .setRssiSensitivity(RssiSensitivity.HIGH)
                .setScanMode(ScanMode.OPTIMIZE_PERFORMANCE);
    }

    @Test
    public void tapTriggerFiresTapOpenings() {
        TapOpeningTrigger trigger = new TapOpeningTrigger(context);
        // The binding keeps the trigger as its source, and its action carries the reader and type.
        // PROXIMITY is bound too, but MOTION yields no binding.
        ReaderTriggerBinding binding = trigger.fire(reader, OpeningType.PROXIMITY_ENHANCED);
        assertSame(trigger, binding.getSource());
        assertSame(reader, binding.resolveTriggerAction().reader());
        assertEquals(OpeningType.PROXIMITY_ENHANCED, binding.resolveTriggerAction().openingType());
        assertEquals(OpeningType.PROXIMITY, trigger.fire(reader, OpeningType.PROXIMITY).resolveTriggerAction().openingType());
        assertNull(trigger.fire(reader, OpeningType.MOTION));

        // With the tap trigger, the predicate accepts PROXIMITY_ENHANCED and rejects SEAMLESS;
        // with no triggers there is no predicate at all.
        ScanConfiguration.AttemptBlePredicate predicate = builder(trigger).build().attemptBlePredicate();
        assertTrue(predicate.attemptBle(reader, OpeningType.PROXIMITY_ENHANCED));
        assertFalse(predicate.attemptBle(reader, OpeningType.SEAMLESS));
        assertNull(builder().build().attemptBlePredicate());
    }

    @Test
    public void scansForTheLockServiceCodeWithTheGivenModes() {
        ScanConfiguration config = builder().setBluetoothModeIfSupported(BluetoothMode.DUAL).build();
        assertEquals(Collections.singleton(4711), config.lockServiceCodeUuids().keySet());
        // 4711 is 0x1267, placed in the 16-bit slot of the Bluetooth base UUID
        // 0000xxxx-0000-1000-8000-00805f9b34fb.
        assertEquals(UUID.fromString("00001267-0000-1000-8000-00805f9b34fb"),
                config.lockServiceCodeUuids().get(4711).getServiceUuid());
        assertEquals(ScanMode.OPTIMIZE_PERFORMANCE, config.scanMode());
        assertEquals(BluetoothMode.DUAL, config.bluetoothMode());

        // Once the adapter reports no multiple advertisement support, a PERIPHERAL request falls
        // back to CENTRAL.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        assertEquals(BluetoothMode.CENTRAL, builder().setBluetoothModeIfSupported(BluetoothMode.PERIPHERAL).build().bluetoothMode());
    }

    @Test
    public void permissionsFollowTheBluetoothMode() {
        // Grants accumulate. SCAN and CONNECT suffice for CENTRAL but not for DUAL or PERIPHERAL;
        // adding ADVERTISE lets DUAL pass. Denying CONNECT then fails PERIPHERAL, so it needs
        // CONNECT besides ADVERTISE.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(BleSupportHelper.hasBlePermission(context, BluetoothMode.CENTRAL));
        assertFalse(BleSupportHelper.hasBlePermission(context, BluetoothMode.DUAL));
        assertFalse(BleSupportHelper.hasBlePermission(context, BluetoothMode.PERIPHERAL));
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        assertTrue(BleSupportHelper.hasBlePermission(context, BluetoothMode.DUAL));
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(BleSupportHelper.hasBlePermission(context, BluetoothMode.PERIPHERAL));
    }

    @Test
    public void bluetoothStateChangesReachTheListener() {
        List<String> heard = new ArrayList<>();
        BluetoothStateChangeReceiver receiver = new BluetoothStateChangeReceiver(
                new BluetoothStateChangeReceiver.BluetoothStateChangedListener() {
                    public void onBluetoothEnabled() { heard.add("on"); }
                    public void onBluetoothDisabling() { heard.add("turning off"); }
                    public void onBluetoothDisabled() { heard.add("off"); }
                }, context);
        receiver.register();
        // Four states are sent, but TURNING_ON produces no callback, so three entries are
        // expected.
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON,
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        // Broadcasts are only delivered on idle, so unregistering comes after it.
        shadowOf(Looper.getMainLooper()).idle();
        receiver.unRegister();
        assertEquals(List.of("on", "turning off", "off"), heard);
    }
}
