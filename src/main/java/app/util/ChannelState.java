package app.util;

import com.selvarel.bridge.session.SessionUtil;

public final class ChannelState {
    public byte[] buffer = ApiFacade.newBytes((short) 300, (byte) 1);
    public byte[] status = ApiFacade.newBytes((short) 6, (byte) 1);
    public boolean[] flags = ApiFacade.newBooleans();

    ChannelState() {
    }

    /**
     * Copies data into the 300-byte buffer; longer input throws ArrayIndexOutOfBoundsException.
     */
    public ChannelState(byte[] data) {
        int len = data.length;
        int i = 0;
        for (int j = 0; i < len; j++) {
            this.buffer[j] = data[i];
            i++;
        }
    }

    public static byte getMode() {
        return SessionUtil.getMode();
    }

    /**
     * Allowed once per state. A stored length byte of 0 means 256, and 0x80 gives 128.
     */
    public final short takeByte() throws StatusException {
        if (this.flags[0]) {
            throw new StatusException((short) 1);
        }
        this.flags[0] = true;
        this.status[4] = 3;
        short l;
        if (this.status[0] == 0) {
            l = (short) 256;
        } else {
            l = (short) (this.status[0] & 255);
        }
        return l;
    }

    /**
     * Only after takeByte and only once. 256 is stored as byte 0, so flags[2] records it until
     * the first consume.
     */
    public final void setLength(short len) throws StatusException {
        if (!this.flags[0]) {
            throw new StatusException((short) 1);
        }
        if (this.flags[1]) {
            throw new StatusException((short) 1);
        }
        if (len > 256 || len < 0) {
            throw new StatusException((short) 3);
        }
        this.flags[1] = true;
        this.status[4] = 4;
        this.status[1] = (byte) len;
        if (len == 256) {
            this.flags[2] = true;
        }
    }

    /**
     * Returns a pending count from status[3] once. Otherwise it receives into buffer and lowers
     * the remaining count in status[2]. status[4] becomes 2 when none remain and 1 otherwise.
     */
    private short fetchPending() throws StatusException {
        if (!this.flags[4] || this.flags[0]) {
            throw new StatusException((short) 1);
        }
        short len1 = (short) (this.status[2] & 255);
        short len2 = (short) (this.status[3] & 255);
        short l;
        if (len2 != 0) {
            this.status[3] = 0;

            if (len1 == 0) {
                this.status[4] = 2;
            } else {
                this.status[4] = 1;
            }
            l = len2;
        } else {
            if (len1 != 0) {
                l = SessionUtil.receive(this.buffer);

                if (l < 0) {
                    throw new StatusException((short) 4);
                }

                len1 = (short) (len1 - l);

                this.status[2] = (byte) len1;

                if (len1 == 0) {
                    this.status[4] = 2;
                } else {
                    this.status[4] = 1;
                }
            } else {
                this.status[4] = 2;
                l = 0;
            }
        }
        return l;
    }

    public final short nextChunk() throws StatusException {
        // Starts reception only once, and not after takeByte; the remaining count is seeded from
        // buffer[4].
        if (this.status[3] == 0) {
            if (this.flags[4] || this.flags[0]) {
                throw new StatusException((short) 1);
            }
            this.flags[4] = true;
            this.status[2] = this.buffer[4];
            this.status[0] = 0;
        }
        return fetchPending();
    }

    /**
     * Needs setLength first. It sends len bytes and leaves the rest in status[0] and status[1], so
     * a limit of 200 with len 50 leaves 150.
     */
    public final void consume(short len) throws StatusException {
        if (len < 0 || len > 300) {
            throw new StatusException((short) 2);
        }
        if (!this.flags[1] || this.flags[5]) {
            throw new StatusException((short) 1);
        }
        if (len == 0) {
            return;
        }
        short l;
        if (this.flags[2]) {
            l = 256;
        } else {
            l = (short) (this.status[1] & 255);

        }
        if (len > l) {
            throw new StatusException((short) 1);
        }
        SessionUtil.send(this.buffer, len);
        short len3 = (short) (l - len);
        if (len3 == 0) {
            this.status[4] = 6;
        } else {
            this.status[4] = 5;
        }
        this.flags[2] = false;
        this.status[1] = this.status[0] = (byte) len3;
    }

    public final void write(byte[] data, short offset, short len) throws StatusException, SecurityException {
        short blockLen = (short) this.buffer.length;

        // Sends at most buffer.length bytes per round, so 650 bytes go as 300, 300 and 50.
        while (len > 0) {
            if (len < blockLen) {
                blockLen = len;
            }
            ArrayUtil.copy(data, offset, this.buffer, (short) 0, blockLen);
            consume(blockLen);
            len = (short) (len - blockLen);
            offset = (short) (offset + blockLen);
        }
    }
}
