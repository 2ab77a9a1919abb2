package com.assaabloy.mobilekeys.api.internal.statistics;

import android.os.SystemClock;

import java.util.EnumMap;
import java.util.Map;

/**
 * When a reader session reached each of its phases.
 */
public final class SessionStatistics {

    public enum Phase {
        READER_SELECTED,
        CONNECTION_STARTED
    }

    private final Map<Phase, Long> reached = new EnumMap<>(Phase.class);

    public void record(Phase phase) {
        reached.put(phase, SystemClock.elapsedRealtime());
    }

    /** The milliseconds from start to each phase reached. */
    public Map<Phase, Long> phasesSince(long start) {
        Map<Phase, Long> since = new EnumMap<>(Phase.class);
        for (Map.Entry<Phase, Long> entry : reached.entrySet()) {
            since.put(entry.getKey(), entry.getValue() - start);
        }
        return since;
    }
}
