package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.ArrayList;
import java.util.List;

/** Placeholder written by h7 only so that the public API compiles before its owner's class lands; the owner's file replaces it.
 * h5 added record, which the BLE session reporting and the intent timing log call. */
public class StatisticsCollector {
    private final List<Object> events = new ArrayList<>();

    public synchronized void record(Object event) {
        events.add(event);
    }
}
