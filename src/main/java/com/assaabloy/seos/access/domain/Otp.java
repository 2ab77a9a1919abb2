package com.assaabloy.seos.access.domain;

/**
 * The constructed Seos object that holds a one-time value (OtpValue, tag 8F) nested in it.
 */
final class Otp {

    static final SeosTag OTP_TAG = new SeosTag(0xFF47);

    private Otp() {
    }
}
