package app.util;

import com.selvarel.bridge.session.SessionUtil;

public abstract class Applet {
    // Rolling counters; their parity selects the branches below.
    private static int counter = 1;
    private static int lastByte;

    /**
     * Each call rewrites both counters, so later branch choices depend on call order.
     */
    public boolean isActive() {
        int tmpLong = lastByte;
        int midY = tmpLong ^ 71;
        int partX = (tmpLong & 71) << 1;
        int compound = midY + partX;
        compound = compound % 128;
        int storedId = compound;
        counter = storedId;
        tmpLong = storedId;
        tmpLong += 5;
        tmpLong = tmpLong % 128;
        lastByte = tmpLong;
        tmpLong = tmpLong % 2;
        if (tmpLong != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return true;
    }

    /**
     * Returns null whenever it returns; client is never read.
     */
    public Handle acquire(Aid client) {

        int tmpLong = counter;
        tmpLong = tmpLong + 29;
        tmpLong = tmpLong % 128;
        lastByte = tmpLong;
        tmpLong = tmpLong % 2;
        tmpLong = counter;
        tmpLong = tmpLong + 121;
        tmpLong = tmpLong % 128;
        lastByte = tmpLong;
        tmpLong = tmpLong % 2;
        if (tmpLong != 0) {
            tmpLong = 73 / 0;
        }
        return null;
    }

    public abstract void process(ChannelState channelState) throws FaultException;

    /**
     * length must be at most 16, and at least 2 or 5 depending on the parity of the mixed counter
     * value. For example, 3 passes only when that value is even. Rejected lengths throw
     * ParamException reason 1.
     */
    public final void register(byte[] aid, short offset, byte length) throws ParamException {
        int tmpLong = lastByte;
        int mixed = (tmpLong & 95) + (tmpLong | 95);
        int tmpId = mixed % 128;
        counter = tmpId;
        if (mixed % 2 == 0 ? length >= 2 : length >= 5) {
            tmpId = tmpId + 65;
            lastByte = tmpId % 128;
            if (length <= 16) {
                SessionUtil.register(this, aid, offset, length);
                tmpLong = lastByte;
                tmpLong = tmpLong + 53;
                counter = tmpLong % 128;
                if (tmpLong % 2 == 0) {
                    ((Object) null).hashCode();
                    throw null;
                }
                return;
            }
        }
        throw new ParamException((short) 1);
    }

    /**
     * args[0] must be an Applet; the result is SessionUtil.isSelecting for it, boxed.
     */
    private static Object probe(Object[] args) {
        boolean origReturn;

        Object thisObj = args[0];
        int tmpLong = counter;
        tmpLong = tmpLong + 23;
        tmpLong = tmpLong % 128;
        lastByte = tmpLong;
        tmpLong = tmpLong % 2;
        origReturn = SessionUtil.isSelecting((Applet) thisObj);

        if (tmpLong != 0) {
            tmpLong = 25 / 0;
        }

        tmpLong = counter;
        tmpLong = tmpLong + 21;
        tmpLong = tmpLong % 128;
        lastByte = tmpLong;
        tmpLong = tmpLong % 2;
        if (tmpLong != 0) {
            tmpLong = 67 / 0;
            return origReturn;
        } else {
            return origReturn;
        }
    }

    protected final boolean isSelecting() {
        return ((Boolean) dispatch(new Object[] { this }, 2085882954, -2085882954, System.identityHashCode(this)))
                .booleanValue();
    }

    /**
     * The three int arguments are ignored; only args reaches probe.
     */
    public static Object dispatch(Object[] args, int checksum, int check, int code) {
        return probe(args);
    }
}
