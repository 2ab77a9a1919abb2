package com.assaabloy.mobilekeys.api.ble;

/**
 * Gets the reader connection events: a connection opened, closed with its result, or failed.
 */
public interface ReaderConnectionListener {
    void onReaderConnectionOpened(Reader reader, OpeningType openingType);

    void onReaderConnectionClosed(Reader reader, OpeningResult openingResult);

    void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus);
}
