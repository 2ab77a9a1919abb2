package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * Extra information of a reader connection event.
 */
public enum ReaderConnectionInfoType {
    INFO_NO_INFO;

    /**
     * The info type for a status word; the code names no other type than INFO_NO_INFO.
     */
    public static ReaderConnectionInfoType fromStatusWord(StatusWord statusWord) {
        return INFO_NO_INFO;
    }
}
