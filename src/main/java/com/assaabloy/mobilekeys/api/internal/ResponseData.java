package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.tsm.Environment;

/**
 * What the endpoint's data object on the Seos holds: the code of the environment that set the endpoint
 * up, in its first byte.
 */
public final class ResponseData {

    /**
     * The tag of the data object, beside the endpoint parameters (DF44).
     */
    public static final int DATA_OBJECT_TAG = 0xDF45;

    /**
     * An endpoint without the data object: no environment has set it up.
     */
    public static final ResponseData DEFAULT = new ResponseData(Environment.NONE.code());

    private final int environmentCode;

    private ResponseData(int environmentCode) {
        this.environmentCode = environmentCode;
    }

    public static ResponseData parse(byte[] data) {
        return data.length == 0 ? DEFAULT : new ResponseData(data[0] & 0xff);
    }

    public int environmentCode() {
        return environmentCode;
    }
}
