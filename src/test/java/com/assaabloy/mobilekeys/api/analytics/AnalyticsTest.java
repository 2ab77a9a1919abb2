/*
 * Tests the analytics layer under Robolectric, using the test application as the context. Three
 * tests pin where tracking, storage and device information stop, each expecting an exception; two
 * of them check through the stack trace that the exception passed through the expected class. The
 * other tests drive the connectivity, permission, package and Bluetooth shadows and check what the
 * support checker and the device probe report.
 */
package com.assaabloy.mobilekeys.api.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.robolectric.RuntimeEnvironment;
import com.assaabloy.mobilekeys.api.analytics.core.provider.TrackerProvider;
import com.assaabloy.mobilekeys.api.analytics.device.DeviceInfo;
import com.assaabloy.mobilekeys.api.analytics.device.probe.DeviceProbe;
import com.assaabloy.mobilekeys.api.analytics.http.ContextSupportChecker;
import com.assaabloy.mobilekeys.api.analytics.http.HttpSender;
import com.assaabloy.mobilekeys.api.analytics.storage.SharedPreferencesStorage;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * One application context serves every call, so shadow settings made on it reach the checker
     * and the probe.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * True when any stack frame belongs to owner, so an exception raised deeper still counts for a
     * class it passed through.
     */
    private static boolean thrownIn(Throwable thrown, Class<?> owner) {
        return Arrays.stream(thrown.getStackTrace()).anyMatch(f -> f.getClassName().equals(owner.getName()));
    }

    // Tracking builds the sender, which stops at the hidden class of its logger factory (HttpSender.kt:44).
    @Test
    public void trackingStopsWhereTheSenderLooksUpItsLogger() {
        UnsupportedOperationException thrown =
                assertThrows(UnsupportedOperationException.class, TrackerProvider::getTracker);
        assertTrue(thrownIn(thrown, HttpSender.class));
        // A second call throws again, so the first failure leaves no usable tracker behind.
        assertThrows(UnsupportedOperationException.class, TrackerProvider::getTracker);
    }

    // Keeping opens the storage, whose preference names are hidden (SharedPreferencesStorage.kt:32).
    @Test
    public void keepingStopsAtTheHiddenPreferenceNames() {
        // The storage constructor itself fails, and the trace must include
        // SharedPreferencesStorage.
        UnsupportedOperationException thrown = assertThrows(UnsupportedOperationException.class,
                () -> new SharedPreferencesStorage(context, "events"));
        assertTrue(thrownIn(thrown, SharedPreferencesStorage.class));
    }

    // Device information starts with hidden feature names (DeviceInfo.kt:35).
    @Test
    public void deviceInfoStopsAtTheHiddenFeatureName() {
        // This construction fails with IllegalCharsetNameException, not with the
        // UnsupportedOperationException of the two tests above.
        assertThrows(IllegalCharsetNameException.class, () -> new DeviceInfo(context));
    }

    @Test
    public void sendingIsSupportedOnlyWhileTheNetworkIsUp() {
        ContextSupportChecker checker = new ContextSupportChecker(context);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the environment's default network state, sending is supported but no Wi-Fi is
        // reported.
        assertTrue(checker.isSupported());
        assertFalse(DeviceProbe.INSTANCE.isWifiConnected(context));

        // A connected Wi-Fi network as the active one makes the probe report Wi-Fi.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DeviceProbe.INSTANCE.isWifiConnected(context));

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // When the network is disconnected, both checks turn false. With no active network at all,
        // isSupported is false as well.
        assertFalse(checker.isSupported());
        assertFalse(DeviceProbe.INSTANCE.isWifiConnected(context));

        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(checker.isSupported());
    }

    @Test
    public void probeReadsPermissionsPackagesAndBluetooth() {
        DeviceProbe probe = DeviceProbe.INSTANCE;
        // Only the granted permission reads as held; READ_PHONE_STATE was never granted.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertTrue(probe.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE));
        assertFalse(probe.hasPermission(context, Manifest.permission.READ_PHONE_STATE));

        assertNotNull(probe.getPackageInfoCompat(context.getPackageManager(), context.getPackageName()));
        // An unknown package name gives null rather than an exception.
        assertNull(probe.getPackageInfoCompat(context.getPackageManager(), "no.such.package"));

        BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The probe follows the adapter's enabled flag in both directions.
        shadowOf(bluetooth.getAdapter()).setEnabled(false);
        assertFalse(probe.isBluetoothEnabled(context));
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
        assertTrue(probe.isBluetoothEnabled(context));
    }
}
