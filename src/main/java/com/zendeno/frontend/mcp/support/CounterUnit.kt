package com.zendeno.frontend.mcp.support

import com.zendeno.agent.probe.structures.ProbeCounterType
import java.util.Locale

/**
 * Counter unit metadata used when naming profiling data keys.
 */
enum class CounterUnit(val propertyBase: String) {
    MICROS("micros"),
    SAMPLES("samples"),
    BYTES("bytes"),
    TOKENS("tokens"),
    EVENTS("events");

    /**
     * Locale.ROOT keeps the keys independent of the default locale. For example, "micros" gives
     * totalMicros, baselineTotalMicros, baselineMicros and microsChange.
     */
    private val capitalizedBase =
        if (propertyBase.isEmpty()) propertyBase else propertyBase[0].uppercase(Locale.ROOT) + propertyBase.substring(1)

    val totalKey = "total$capitalizedBase"
    val baselineTotalKey = "baselineTotal$capitalizedBase"
    val baselineKey = "baseline$capitalizedBase"
    val changeKey = "${propertyBase}Change"

    companion object {
        /**
         * Maps a probe counter type to its counter unit.
         *
         * @param type probe counter type
         * @return matching counter unit
         */
        fun fromProbeType(type: ProbeCounterType): CounterUnit = when (type) {
            // The when has no else branch, so it must list every ProbeCounterType. SAMPLES is
            // never returned here.
            ProbeCounterType.TIME -> MICROS
            ProbeCounterType.BYTES -> BYTES
            ProbeCounterType.EVENTS -> EVENTS
            ProbeCounterType.TOKENS -> TOKENS
        }
    }
}
