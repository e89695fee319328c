package com.zendeno.frontend.mcp.support

import com.zendeno.agent.probe.structures.Metric
import com.zendeno.agent.probe.structures.ProbeMetric
import com.zendeno.core.model.aggregation.AggregationType

/**
 * Data of one performance query: subsystem, view, thread status, aggregation
 * and filters.
 */
data class PerformanceDataType(
    val subsystem: Subsystem,
    val viewType: PerformanceView,
    val threadStatus: ThreadStateFilter,
    val aggregation: AggregationType,
    val filter: String,
    val threadSelection: ThreadScope = ThreadScope.DEFAULTS,
    val payloadFilter: List<String> = emptyList(),
    /** Custom metric; null when the thread status selects the metric. */
    val metric: ProbeMetric? = null,
) : SessionVariant {
    /** True when the subsystem is the default one. */
    val isDefaultSubsystem = subsystem == Subsystem.CPU

    /** True for the default subsystem and for available ones. */
    val needsStackData = isDefaultSubsystem || subsystem.isAvailable

    /**
     * Counter unit implied by this data type: the metric's own unit when it
     * names one, else samples or microseconds.
     */
    fun resolveUnit(samples: Boolean): CounterUnit = metric?.let { CounterUnit.fromProbeType(it.valueType) }
        ?: if (samples) CounterUnit.SAMPLES else CounterUnit.MICROS

    /** The custom metric, or else the thread status's own. */
    val resolveMetric: Metric get() = metric ?: threadStatus.state

    /** Id of the custom metric, or else the thread status code. */
    val metricId: Int get() = metric?.id ?: threadStatus.code

    /** True for probe subsystems, custom-class subsystems and the hotspots view. */
    val needsHeapSnapshot: Boolean
        get() = subsystem.probe != null || subsystem.isCustom || viewType == PerformanceView.HOTSPOTS
}
