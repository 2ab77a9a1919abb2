package com.assaabloy.mobilekeys.api.internal.statistics

import android.os.SystemClock
import java.util.EnumMap

/**
 * When a reader session reached each of its phases.
 */
class SessionStatistics {
    enum class Phase { READER_SELECTED, CONNECTION_STARTED }

    private val reached = EnumMap<Phase, Long>(Phase::class.java)

    fun record(phase: Phase) {
        reached[phase] = SystemClock.elapsedRealtime()
    }

    /** The milliseconds from [start] to each phase reached. */
    fun phasesSince(start: Long): Map<Phase, Long> = reached.mapValues { it.value - start }
}
