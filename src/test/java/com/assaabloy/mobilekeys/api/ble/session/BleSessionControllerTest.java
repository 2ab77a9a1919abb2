package com.assaabloy.mobilekeys.api.ble.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.session.registry.ReaderRegistry;
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleSessionControllerTest {

    // The constructor stops in the logger lookup (BleSessionController.kt:83), so the controller is
    // allocated without it and its private state is set by reflection.
    private static BleSessionController controller(List<Reader> readers) throws Exception {
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        BleSessionController controller = (BleSessionController) unsafe.getClass()
                .getMethod("allocateInstance", Class.class).invoke(unsafe, BleSessionController.class);
        set(controller, "logger", new Log4KeysLogger(BleSessionController.class));
        set(controller, "readerRegistry", new ReaderRegistry(readers));
        return controller;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = BleSessionController.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object call(BleSessionController controller, String name, Class<?>[] types, Object... args)
            throws Exception {
        Method method = BleSessionController.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(controller, args);
    }

    private static Reader reader(boolean enhancedTap, boolean nfcPreferred) {
        return new Reader() {
            public String address() { return "00:11:22:33:44:55"; }
            public boolean isEnhancedTapSupported() { return enhancedTap; }
            public boolean isNfcTapPreferred() { return nfcPreferred; }
        };
    }

    // A stop deferred while a reader was connected (the reader check is hidden) left its completion;
    // it is called once when the reader leaves, and a later stop calls its own completion.
    @Test
    public void laterStopCallsItsOwnCompletion() throws Exception {
        BleSessionController controller = controller(List.of());
        List<String> heard = new ArrayList<>();
        set(controller, "stopCallback", (Function0<Unit>) () -> { heard.add("deferred"); return Unit.INSTANCE; });
        Class<?>[] types = {Function0.class};
        call(controller, "stopInternal", types, (Object) null);
        call(controller, "stopInternal", types, (Function0<Unit>) () -> { heard.add("later"); return Unit.INSTANCE; });
        assertEquals(List.of("deferred", "later"), heard);
    }

    // BLE is left to NFC only when there are enhanced-tap readers and each prefers an NFC tap.
    @Test
    public void bleStaysWithoutEnhancedTapReaders() throws Exception {
        Class<?>[] none = {};
        assertFalse((Boolean) call(controller(List.of(reader(false, true))), "hasNfcTapReaders", none));
        assertTrue((Boolean) call(controller(List.of(reader(true, true))), "hasNfcTapReaders", none));
    }
}
