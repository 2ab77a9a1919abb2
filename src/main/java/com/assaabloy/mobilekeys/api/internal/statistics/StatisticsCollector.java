package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.ArrayList;
import java.util.List;

/** Placeholder written by h7 only so that the public API compiles before its owner's class lands; the owner's file replaces it. */
public class StatisticsCollector {

    private final List<StatisticsEvent2> events = new ArrayList<>();

    public void report(StatisticsEvent2 event) {
        events.add(event);
    }
}
