/*
 * Pairs a value with a timestamp; both are fixed at construction and visible only within the
 * package.
 */
package com.assaabloy.mobilekeys.api.ble.advert.holder;

public final class TimedValue<T> {
    final T value;
    final long timestamp;

    TimedValue(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
