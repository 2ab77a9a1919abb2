package app.util;

public class CodedException extends RuntimeException {
    public byte[] reason;

    public CodedException(short reason) {
        this.reason = ApiFacade.newBytes((short) 2, (byte) 1);
        // The reason is stored big-endian, so 0x0104 becomes {0x01, 0x04}, and getReason rebuilds
        // it.
        this.reason[0] = (byte)(reason >> 8);
        this.reason[1] = (byte) reason;
    }

    public final short getReason() {
        return (short) ((short) (this.reason[0]) << 8 & 0xff00
                | (short) (this.reason[1]) & 0xff);
    }
}
