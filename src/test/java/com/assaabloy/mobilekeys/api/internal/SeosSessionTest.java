/*
 * Drives the HCE side of a Seos session under Robolectric. A stubbed InternalMobileKeys supplies a
 * statistics collector and a secure-element session over CardSimulator. Stubbed HceCallbacks build
 * each reader connection event, log it in events, and capture the info status word and the closing
 * reporter. The first test checks that creating HceService throws. The second opens a session
 * through SeosSessionFactory, feeds it command APDUs and closes it, then matches the application's
 * broadcast intents one by one against the recorded events.
 */
package com.assaabloy.mobilekeys.api.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger;
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.internal.broadcast.EventBroadcaster;
import com.assaabloy.mobilekeys.api.internal.readersession.SeosSecureElementSession;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsCollector;
import com.assaabloy.mobilekeys.api.internal.util.EventReporter;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;
import com.garvira.session.CardSimulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SeosSessionTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Handed out by the stub's getStatisticsCollector, so the test can check by identity that the
     * closing reporter carries this same instance.
     */
    private final StatisticsCollector collector = new StatisticsCollector();
    /**
     * Every event built by event(), in the order built; the broadcast check compares index i here
     * with the i-th broadcast intent.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Set by onSessionInfoEvent and null until the session reports an info status word.
     */
    private StatusWord infoStatus;
    /**
     * Set by reportOnClosed, so it is only read after close().
     */
    private EventReporter reported;

    private final InternalMobileKeys mobileKeys = new InternalMobileKeys() {
        // One session object for the stub's lifetime, so each getSecureElement call returns the
        // same session over the same simulator.
        private final SeosSecureElementSession secureElement = new SeosSecureElementSession(new CardSimulator());

        @Override
        public StatisticsCollector getStatisticsCollector() {
            return collector;
        }

        @Override
        public SeosSecureElementSession getSecureElement() {
            return secureElement;
        }

        @Override
        public void applicationStartup(MobileKeysCallback callback) {
        }

        @Override
        public void endpointSetup(MobileKeysCallback callback, String code, EndpointSetupConfiguration configuration) {
        }

        @Override
        public void endpointUpdate(MobileKeysCallback callback) {
        }

        @Override
        public void unregisterEndpoint(MobileKeysCallback callback) {
        }

        @Override
        public boolean isEndpointSetupComplete() {
            return true;
        }

        @Override
        public EndpointInfo getEndpointInfo() {
            return null;
        }

        @Override
        public List<MobileKey> listMobileKeys() {
            return null;
        }
    };

    // What NfcHostApduService gives as its callbacks.
    private final HceCallbacks callbacks = new HceCallbacks() {
        @Override
        public EventBroadcaster getEventBroadcaster() {
            return EventBroadcaster.getInstance(application);
        }

        @Override
        public Log4KeysLogger getLogger() {
            return Log4KeysLogger.getLogger(SeosSessionTest.class);
        }

        @Override
        public Object onSessionOpenedEvent() {
            return event(ReaderConnectionEventType.OPENED);
        }

        @Override
        public Object onSessionClosedEvent() {
            return event(ReaderConnectionEventType.CLOSED);
        }

        @Override
        public Object onSessionInfoEvent(StatusWord statusWord) {
            infoStatus = statusWord;
            return event(ReaderConnectionEventType.INFO);
        }

        @Override
        public void reportOnClosed(EventReporter eventReporter) {
            reported = eventReporter;
        }
    };

    private Object event(ReaderConnectionEventType type) {
        // Every event has a null first argument, -1 and INFO_NO_INFO, and only its type differs,
        // so the broadcast check tells events apart by identity, not by content.
        HceConnectionEvent event = new HceConnectionEvent(null, type, -1, ReaderConnectionInfoType.INFO_NO_INFO);
        events.add(event);
        return event;
    }

    // The HCE service answers a reader's command APDUs. The service stops as it is made: its logger is
    // looked up through ReflectionCache (NfcHostApduService.kt:49), whose class lookup throws.
    @Test
    public void hceServiceStopsAtItsLoggerLookup() {
        // Any Throwable is accepted because the error may arrive wrapped; the loop below walks
        // getCause down to the innermost one before its message is read.
        Throwable stop = assertThrows(Throwable.class, () -> Robolectric.buildService(HceService.class).create());
        while (stop.getCause() != null) {
            stop = stop.getCause();
        }
        assertTrue(stop.getMessage().contains("hidden class table"));
    }

    // The session that the service opens through SeosSessionFactory: the reader's SELECT reaches the
    // simulator, which selects nothing and answers 6A82 (an info event); another command stops at the
    // simulator's hidden strings; the close broadcasts the closed event and reports to the statistics.
    @Test
    public void sessionAnswersTheReaderAndTellsItsEvents() {
        SeosSession session = SeosSessionFactory.create(mobileKeys, callbacks, ConnectionMode.HCE);

        // A SELECT by name (INS A4, P1 04) of the Seos applet AID, asking for up to 256 response
        // bytes.
        byte[] select = new ApduCommand(0x00, 0xA4, 0x04, 0x00, SeosConstants.getSeosAppletAid(), 256).toByteArray();
        // 6A82 is the ISO 7816 word for an application not found, and the same word must also
        // reach onSessionInfoEvent, as the next line checks.
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, session.processApdu(select).toBytes());
        assertEquals(0x6A82, infoStatus.value());
        // 80 CA 01 00 00 is the APDU that Commands.listAdf(true, false) builds in CommandsTest;
        // sent after the failed selection, it throws instead of answering a status word.
        Throwable stop = assertThrows(UnsupportedOperationException.class,
                () -> session.processApdu(new byte[]{(byte) 0x80, (byte) 0xCA, 0x01, 0x00, 0x00}));
        assertTrue(stop.getMessage().contains("hidden class table"));

        session.close();
        // The reporter given to reportOnClosed must hold the very collector that the stub handed
        // out.
        assertSame(collector, reported.collector);

        // Robolectric's shadow keeps every intent the application broadcast during this test.
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        // Three broadcasts, one for each event the callbacks built.
        assertEquals(3, sent.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(EventBroadcaster.HCE_CONNECTION_EVENT, sent.get(i).getAction());
            // Each intent is limited to this application's own package.
            assertEquals(application.getPackageName(), sent.get(i).getPackage());
            assertSame(events.get(i), sent.get(i).getSerializableExtra(EventBroadcaster.EXTRA_EVENT));
        }
    }
}
