package com.cytemex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SeosAPITest {

    private static WritableMap map(String key, String value) {
        WritableMap map = new WritableNativeMap();
        map.putString(key, value);
        return map;
    }

    private static List<String> logLines(ReactHost host) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < host.events.size(); i++) {
            if (host.events.get(i).equals("EventSeosLog")) {
                String message = ((WritableNativeMap) host.eventData.get(i)).getString("message");
                lines.add(message.substring(message.indexOf(' ') + 1));
            }
        }
        return lines;
    }

    // The SDK is one per process, so its start, the calls that need it and the second start run in order
    // here. Startup fails, as the task queue's class stops at its hidden logger lookup (HandlerTaskQueue.kt:26).
    @Test
    public void startInitializesEnablesHceAndRunsStartup() {
        ReactHost host = new ReactHost(true);
        SeosAPI seos = host.module("SeosAPI");

        assertThrows(NumberFormatException.class, () -> seos.start(map("lockServiceCode", "abc")));
        assertFalse(MobileKeysApi.getInstance().isInitialized());

        seos.start(map("lockServiceCode", "1234"));
        assertEquals(List.of("EventSeosLog", "EventSeosLog", "Seos SDK is initialized", "EventSeosLog",
                "EventSeosDidFailToStartup"), host.events);
        assertEquals("handleMobileKeysTransactionFailed: INTERNAL_ERROR", logLines(host).get(2));
        assertTrue(AndroidComponentUtil.isComponentEnabled(host.application, HceService.class));

        // Without an endpoint on the secure element (the simulator selects no Seos) nothing is set up.
        List<Object> answers = new ArrayList<>();
        seos.isEndpointSetup(ReactHost.recording(answers));
        seos.getEndpointId(ReactHost.recording(answers));
        assertEquals(List.of(false, "0"), answers);

        // Setup is tried, fails in the task queue and is only logged; terminating fails the same way.
        host.events.clear();
        host.eventData.clear();
        seos.InitLock(map("invitationCode", "ABCD-EFGH-IJKL-MNOP"));
        seos.terminateEndpoint();
        assertEquals(List.of("InitLock", "isEndpointSetUpComplete: false", "setupEndpoint",
                "handleMobileKeysTransactionFailed: INTERNAL_ERROR", "terminateEndpoint", "terminateEndpoint failed"),
                logLines(host));

        // Opening locks enables HCE, then stops at the scan service's hidden logger lookup.
        assertThrows(Error.class, () -> seos.SetMobileKey("key", args -> { }));

        host.events.clear();
        host.eventData.clear();
        seos.start(map("lockServiceCode", "1234"));
        assertEquals(List.of("EventSeosLog", "EventSeosLog", "EventSeosDidStartup"), host.events);
    }

    @Test
    public void callsBeforeStartAnswerAtOnce() {
        ReactHost host = new ReactHost(true);
        SeosAPI seos = host.module("SeosAPI");
        List<Object> answers = new ArrayList<>();

        seos.getEndpointId(ReactHost.recording(answers));
        seos.terminateEndpoint();

        assertEquals(List.of("0"), answers);
        assertEquals(List.of("EventSeosLog", "EventSeosDidTerminateEndpoint"), host.events);
    }
}
