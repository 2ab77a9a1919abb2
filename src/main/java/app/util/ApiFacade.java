package app.util;

import com.selvarel.bridge.session.SessionUtil;

public final class ApiFacade {

    static {
        // Loading this class builds a ChannelState, whose field initializers call newBytes and
        // newBooleans here.
        new ChannelState();
    }

    public static void wipe(byte v) {
        SessionUtil.wipe(v);
    }

    public static boolean[] newBooleans() throws NegativeArraySizeException, ParamException {
        return SessionUtil.newBooleans();
    }

    public static byte[] newBytes(short size, byte kind) throws NegativeArraySizeException, ParamException {
        return SessionUtil.newBytes(size, kind);
    }

    public static short[] newShorts() throws NegativeArraySizeException, ParamException {
        return SessionUtil.newShorts();
    }

    public static Aid getSelectedAid() {
        return SessionUtil.getSelectedAid();
    }

    public static Aid lookupAid(byte[] data, short offset, byte length) {
        return SessionUtil.lookupAid(data, offset, length);
    }

    /**
     * Fixed at 514, independent of the 300-byte ChannelState buffer.
     */
    public static short maxLength() {
        return 514;
    }

    /**
     * Only indices 0 to 2 map to stored values; any other index throws reason 1.
     */
    public static short lookupShort(byte i) throws ParamException {
        switch (i) {
            case 0:
                return SessionUtil.readFirstValue();
            case 1:
                return SessionUtil.readSecondValue();
            case 2:
                return SessionUtil.readThirdValue();
        }
        throw new ParamException((short) 1);
    }

    /**
     * Every accessor here forwards to SessionUtil and adds no checks of its own.
     */
    public static Handle createHandle(Aid server) {
        return SessionUtil.createHandle(server);
    }

    public static void beginTransaction() throws TransactionException {
        SessionUtil.beginTransaction();
    }

    public static void commitTransaction() throws TransactionException {
        SessionUtil.commitTransaction();
    }

    public static byte getTransactionDepth() {
        return SessionUtil.getTransactionDepth();
    }

    public static void shutdown() throws ParamException {
        SessionUtil.shutdown();
    }
}
