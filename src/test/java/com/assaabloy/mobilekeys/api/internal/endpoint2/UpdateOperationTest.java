/*
 * Runs UpdateOperation against dynamic proxies, built by proxy(), for ServerClient, DataStore and
 * EndpointInfo. The proxies answer each call from a map keyed by method name and record setter and
 * storeValue arguments in stored. Each update() builds a fresh DeviceSnapshot over these proxies
 * and a CardSimulator session, then redeems the operation. Its CallbackResult is delivered to a
 * callback that appends the outcome to outcomes. The tests check what the operation sends to the
 * server and what it keeps, and that a repeat run with the kept value sends nothing.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.eligibility.DataStore;
import com.assaabloy.mobilekeys.api.internal.http.CommandResponse;
import com.assaabloy.mobilekeys.api.internal.http.ServerClient;
import com.assaabloy.mobilekeys.api.internal.readersession.SeosSecureElementSession;
import com.assaabloy.mobilekeys.api.internal.task.CallbackResult;
import com.garvira.session.CardSimulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateOperationTest {

    private final Map<String, Object> stored = new HashMap<>();
    private final List<Object[]> requests = new ArrayList<>();
    private final List<String> outcomes = new ArrayList<>();

    private <T> T proxy(Class<T> type, Map<String, Object> answers, List<Object[]> calls) {
        // Calls to set* methods and to storeValue put their last argument into stored under the
        // method name and return null; any other call returns the answer mapped to its name, or
        // null when there is none.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            // Only the server proxy is given a call list, so each args array in requests is one
            // ServerClient call that the tests read as request[0..3].
            if (calls != null) {
                calls.add(args);
            }
            if (method.getName().startsWith("set") || method.getName().equals("storeValue")) {
                stored.put(method.getName(), args[args.length - 1]);
                return null;
            }
            return answers.get(method.getName());
        }));
    }

    private final MobileKeysCallback callback = new MobileKeysCallback() {
        @Override
        public void handleMobileKeysTransactionCompleted() {
            outcomes.add("completed");
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
            outcomes.add(exception.getErrorCode().name());
        }
    };

    private final Map<String, Object> storeAnswers = new HashMap<>();
    private final Map<String, Object> serverAnswers = new HashMap<>();
    /**
     * Built once per test instance, so requests gathers the server calls of both update() runs
     * within a test.
     */
    private final ServerClient server = proxy(ServerClient.class, serverAnswers, requests);

    private CallbackResult update() {
        Map<String, Object> endpointAnswers = new HashMap<>();
        endpointAnswers.put("getSeosId", "0102");
        endpointAnswers.put("isPersonalized", true);
        endpointAnswers.put("getDirectDownloadURL", "https://example.test/endpoints");
        storeAnswers.put("getUuid", "token-1");
        storeAnswers.put("getSecureValue", "push-1");
        DeviceSnapshot snapshot = new DeviceSnapshot(proxy(DataStore.class, storeAnswers, null),
                new SeosSecureElementSession(new CardSimulator()), proxy(EndpointInfo.class, endpointAnswers, null));
        // The tests call deliver() on this result to reach the callback.
        return (CallbackResult) new UpdateOperation(server, callback, snapshot).redeem();
    }

    @Test
    public void changedPropertiesAreSentOnceAndTheirChecksumKept() {
        serverAnswers.put("sendBody", new CommandResponse(200, ""));
        update().deliver();

        assertEquals(1, requests.size());
        Object[] request = requests.get(0);
        // The request URL is the direct download URL with the Seos ID appended after a slash.
        assertEquals("https://example.test/endpoints/0102", request[0]);
        // The body carries the push token answered by DataStore.getSecureValue, while request[3]
        // is the token answered by getUuid.
        assertTrue(((String) request[1]).contains("push-1"));
        assertEquals(ServerClient.RequestType.UPDATE, request[2]);
        assertEquals("token-1", request[3]);
        // A Long handed to storeValue is the kept checksum of the properties sent.
        assertTrue(stored.get("storeValue") instanceof Long);

        // The value the operation gave to setStoredValue is fed back through getStoredValue, so
        // the stored state matches the current properties.
        storeAnswers.put("getStoredValue", stored.get("setStoredValue"));
        update().deliver();

        // Still one request: the second update found nothing changed, yet its callback reports
        // completion as well.
        assertEquals(1, requests.size());
        assertEquals(List.of("completed", "completed"), outcomes);
    }

    @Test
    public void aRefusedUpdateFailsAndKeepsNoChecksum() {
        serverAnswers.put("sendBody", new CommandResponse(500, "down"));
        update().deliver();

        // The 500 answer reaches the callback as INTERNAL_ERROR; stored stays empty, so no setter
        // or storeValue call was made.
        assertEquals(List.of("INTERNAL_ERROR"), outcomes);
        assertTrue(stored.isEmpty());
    }
}
