/*
 * Checks the PassPresentationSuppression module, which turns NFC reader mode on for SuppressWallet
 * and off for UnSuppressWallet. It answers each call through a callback with a status string. The
 * tests vary what Robolectric provides: the NFC feature, which yields an adapter; no feature,
 * which yields none; and a removed NFC system service, which yields no manager.
 */
package com.cytemex.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletSuppressAPITest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list holding the
     * first callback argument of every answer.
     */
    private final List<Object> answers = new ArrayList<>();

    @Test
    public void suppressTurnsReaderModeOnAndUnsuppressTurnsItOff() {
        // Declaring the NFC feature makes getDefaultAdapter return an adapter; the second test
        // leaves it out and gets "NfcAdapter is null" instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ReactHost host = new ReactHost(true);
        WalletSuppressAPI module = host.module("PassPresentationSuppression");
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(host.application));

        module.SuppressWallet(args -> answers.add(args[0]));
        assertTrue(adapter.isInReaderMode());
        module.UnSuppressWallet(args -> answers.add(args[0]));
        assertFalse(adapter.isInReaderMode());

        assertEquals(List.of("Suppressed", "UnSuppressed"), answers);
    }

    @Test
    public void answersWithoutAdapterOrManager() {
        ReactHost host = new ReactHost(true);
        WalletSuppressAPI module = host.module("PassPresentationSuppression");
        module.SuppressWallet(args -> answers.add(args[0]));
        module.UnSuppressWallet(args -> answers.add(args[0]));

        ShadowContextImpl base = Shadow.extract(host.application.getBaseContext());
        // With the NFC service removed the manager lookup itself fails, and its message is the one
        // sent, ahead of any adapter check.
        base.setSystemService(Context.NFC_SERVICE, null);
        module.SuppressWallet(args -> answers.add(args[0]));
        module.UnSuppressWallet(args -> answers.add(args[0]));

        assertEquals(List.of("NfcAdapter is null", "NfcAdapter is null", "NfcManager is null", "NfcManager is null"), answers);
    }
}
