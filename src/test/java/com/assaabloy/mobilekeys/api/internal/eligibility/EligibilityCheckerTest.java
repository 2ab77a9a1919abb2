/*
 * Checks EligibilityChecker.createDefault on a Robolectric application whose package manager
 * reports Bluetooth LE. With no server statistics, the result verifies no BLE opening type and
 * neither BLE nor NFC. It also reports no tap support and recommends NORMAL RSSI sensitivity.
 */
package com.assaabloy.mobilekeys.api.internal.eligibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EligibilityCheckerTest {

    @Test
    public void defaultEligibilityVerifiesNothingWithoutServerStatistics() {
        Application application = RuntimeEnvironment.getApplication();
        // The LE feature is switched on so the test shows that the device capability alone marks
        // nothing as verified.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        DeviceEligibility eligibility = EligibilityChecker.createDefault(application);

        assertTrue(eligibility.verifiedBleOpeningTypes().isEmpty());
        assertFalse(eligibility.bleVerified());
        assertFalse(eligibility.nfcVerified());
        assertFalse(eligibility.supportsTap());
        assertEquals(RssiSensitivity.NORMAL, eligibility.recommendedRssiSensitivity());
    }
}
