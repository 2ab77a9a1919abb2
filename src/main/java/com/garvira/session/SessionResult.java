package com.garvira.session;

/**
 * A response APDU of the card simulator.
 */
final class SessionResult implements Session {

    private final byte[] response;

    SessionResult(byte[] response) {
        this.response = response;
    }

    @Override
    public byte[] getBytes() {
        return response.clone();
    }
}
