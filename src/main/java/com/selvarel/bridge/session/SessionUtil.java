package com.selvarel.bridge.session;

import app.util.ArrayUtil;
import app.util.Aid;
import app.util.Handle;
import app.util.TransactionException;
import app.util.ParamException;
import app.util.Applet;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The card runtime's system calls behind ApiFacade, ChannelState and Applet: transient memory,
 * the applet registry, transactions and the APDU transport. The card simulator that drives the
 * applets sets selected and selecting, and takes what they send from response.
 */
public final class SessionUtil {
    // Aid has no hashCode, so the registry is searched with equals.
    public static final Map<Aid, Applet> applets = new LinkedHashMap<>();
    public static Aid selected;
    public static Applet selecting;
    public static final ByteArrayOutputStream response = new ByteArrayOutputStream();

    // ChannelState's flags 0 to 5.
    private static final int SLOTS = 6;
    // Transient byte arrays and the event that clears them: 1 reset, 2 deselect.
    private static final Map<byte[], Byte> transients = new WeakHashMap<>();
    // Transactions keep their depth only: there is no abort, so nothing is ever rolled back.
    private static byte depth;

    public static synchronized void wipe(byte event) {
        for (Map.Entry<byte[], Byte> entry : transients.entrySet()) {
            if (entry.getValue() == event) {
                Arrays.fill(entry.getKey(), (byte) 0);
            }
        }
    }

    public static boolean[] newBooleans() {
        return new boolean[SLOTS];
    }

    public static synchronized byte[] newBytes(short size, byte event) {
        if (event != 1 && event != 2) {
            throw new ParamException((short) 1);
        }
        byte[] bytes = new byte[size];
        transients.put(bytes, event);
        return bytes;
    }

    public static short[] newShorts() {
        return new short[SLOTS];
    }

    public static Aid getSelectedAid() {
        return selected;
    }

    // The registered AID equal to the given bytes, or null.
    public static Aid lookupAid(byte[] data, short offset, byte length) {
        for (Aid aid : applets.keySet()) {
            if (aid.bytes.length == length && ArrayUtil.compare(aid.bytes, (short) 0, data, offset, length) == 0) {
                return aid;
            }
        }
        return null;
    }

    // Free memory, persistent, transient on reset and transient on deselect: all are the heap.
    public static short readFirstValue() {
        return (short) Math.min(Runtime.getRuntime().freeMemory(), Short.MAX_VALUE);
    }

    public static short readSecondValue() {
        return readFirstValue();
    }

    public static short readThirdValue() {
        return readFirstValue();
    }

    // The object that the applet registered under server shares with the selected applet.
    public static Handle createHandle(Aid server) {
        Applet applet = find(server);
        return applet == null ? null : applet.acquire(selected);
    }

    public static void beginTransaction() throws TransactionException {
        if (depth != 0) {
            throw new TransactionException((short) 1);
        }
        depth = 1;
    }

    public static void commitTransaction() throws TransactionException {
        if (depth == 0) {
            throw new TransactionException((short) 2);
        }
        depth = 0;
    }

    public static byte getTransactionDepth() {
        return depth;
    }

    // Asks for the deletion of objects that nothing reaches: the collector's work here.
    public static void shutdown() throws ParamException {
        System.gc();
    }

    // The simulator puts the whole command in the buffer, so all Lc data bytes are there.
    public static short receive(byte[] buffer) {
        return (short) (buffer[4] & 0xff);
    }

    public static synchronized void send(byte[] buffer, short length) {
        response.write(buffer, 0, length);
    }

    // Contactless type A (0x80) with the block protocol T=1 (1).
    public static byte getMode() {
        return (byte) 0x81;
    }

    public static synchronized void register(Applet applet, byte[] data, short offset, byte length)
            throws ParamException {
        Aid aid = new Aid(data, offset, length);
        if (find(aid) != null) {
            throw new ParamException((short) 4);
        }
        applets.put(aid, applet);
    }

    public static boolean isSelecting(Applet applet) {
        return applet == selecting;
    }

    private static Applet find(Aid aid) {
        for (Map.Entry<Aid, Applet> entry : applets.entrySet()) {
            if (entry.getKey().equals(aid)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
