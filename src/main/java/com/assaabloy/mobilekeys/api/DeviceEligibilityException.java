package com.assaabloy.mobilekeys.api;

/**
 * Thrown when the device eligibility cannot be fetched.
 */
public class DeviceEligibilityException extends Exception {

    public DeviceEligibilityException(String message) {
        super(message);
    }

    public DeviceEligibilityException(String message, Throwable cause) {
        super(message, cause);
    }
}
