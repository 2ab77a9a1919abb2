/*
 * Makes three tracker calls in order, then reads back the messages logged under the "CrashTracker"
 * tag through ShadowLog, expecting exactly those three in the same order.
 */
package com.assaabloy.mobilekeys.api.ble.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashTrackerTest {

    // The scan service's lazy tracker is the provider's one, and its trail goes to the SDK log.
    @Test
    public void scanServiceTrackerLeavesItsTrailInTheLog() {
        CrashTracker tracker = CrashTrackerInitializer.INSTANCE.invoke();
        assertSame(CrashTrackerProvider.getTracker(), tracker);

        // onCreate is reached through Defaults with the tracker passed in explicitly.
        CrashTracker.Defaults.onCreate(tracker, "created");
        tracker.onStartCommand("started", new Intent("scan"));
        tracker.log("stopped");

        List<String> trail = ShadowLog.getLogsForTag("CrashTracker").stream()
                .map(item -> item.msg).collect(Collectors.toList());
        assertEquals(3, trail.size());
        assertEquals("created", trail.get(0));
        // Only the prefix is fixed, since the intent's text continues past its action.
        assertTrue(trail.get(1).startsWith("started Intent { act=scan"));
        assertEquals("stopped", trail.get(2));
    }
}
