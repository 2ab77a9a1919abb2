/*
 * Checks that opened, closed and failed intents from ReaderConnectionEvents, sent through
 * EventBroadcaster, reach a listener registered with ReaderConnectionCallback, carrying their
 * reader, type, payload and status. An event sent after unregistering must not arrive.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.session.ReaderConnectionEvents;
import com.assaabloy.mobilekeys.api.ble.session.ScannedReader;
import com.assaabloy.mobilekeys.api.internal.broadcast.EventBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionEventsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built from an address, a null and the lock service code 4711.
     */
    private final Reader reader = new ScannedReader("00:11:22:33:44:55", null, 4711);
    private final List<Object> heard = new ArrayList<>();

    /**
     * Idling after each send delivers the intent before the next step, which keeps heard in send
     * order.
     */
    private void broadcast(android.content.Intent event) {
        EventBroadcaster.getInstance(context).broadcast(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handsOpenedClosedAndFailedEventsToTheListener() {
        ReaderConnectionCallback callback = new ReaderConnectionCallback(context);
        callback.registerReceiver(new ReaderConnectionListener() {
            // opened records two entries and the others one each, so indexes 0 to 3 are reader,
            // type, closing payload and failure status.
            public void onReaderConnectionOpened(Reader r, OpeningType type) { heard.add(r); heard.add(type); }
            public void onReaderConnectionClosed(Reader r, OpeningResult result) { heard.add(result.getStatusPayload()); }
            public void onReaderConnectionFailed(Reader r, OpeningType type, OpeningStatus status) { heard.add(status); }
        });

        broadcast(ReaderConnectionEvents.INSTANCE.opened(reader, OpeningType.PROXIMITY_ENHANCED));
        broadcast(ReaderConnectionEvents.INSTANCE.closed(reader,
                new OpeningResult(OpeningStatus.SUCCESS, new byte[]{(byte) 0xCA, (byte) 0xFE}, OpeningType.PROXIMITY_ENHANCED)));
        // A failure with no reader and no type still reaches the listener with its status.
        broadcast(ReaderConnectionEvents.INSTANCE.failed(null, null, OpeningStatus.TIMED_OUT));
        callback.unregisterReceiver();
        // Sent after unregistering; the size check of 4 proves it was not heard.
        broadcast(ReaderConnectionEvents.INSTANCE.failed(reader, OpeningType.PROXIMITY, OpeningStatus.READER_FAILURE));

        assertEquals(reader, heard.get(0));
        assertEquals(OpeningType.PROXIMITY_ENHANCED, heard.get(1));
        assertArrayEquals(new byte[]{(byte) 0xCA, (byte) 0xFE}, (byte[]) heard.get(2));
        assertEquals(OpeningStatus.TIMED_OUT, heard.get(3));
        assertEquals(4, heard.size());
    }
}
