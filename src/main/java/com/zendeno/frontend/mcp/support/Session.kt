package com.zendeno.frontend.mcp.support

import com.zendeno.agent.probe.ProbeInfo
import com.zendeno.core.analysis.AnalysisSettings
import com.zendeno.core.data.classes.ClassRegistry
import com.zendeno.core.filter.FilterSpec
import com.zendeno.core.model.CallNode

/**
 * The per-JVM state of a session that queries are answered from.
 */
interface Session : IdRegistry {
    /** The call tree (invocation tree or probe payload tree) of [dataType]. */
    fun loadTree(dataType: PerformanceDataType): CallNode
    /** True when inline async sites were recorded. */
    val hasResults: Boolean
    /** The recorded subsystems. */
    val categories: Collection<Subsystem>
    /** True when the tree values are samples (sampled cpu data), false for µs. */
    fun usesSamples(): Boolean
    /** The analysis settings that the hot spot builders use. */
    val analysisSettings: AnalysisSettings
    /** True when the values of [subsystem] are sample counts rather than measured times. */
    fun samplesFor(subsystem: Subsystem): Boolean
    /** True when the trees carry invocation counts (instrumentation). */
    fun hasInvocationCounts(): Boolean
    /** True when the cpu trees come from stack samples. */
    fun hasStacks(): Boolean
    /** The number of inlined async execution sites, null when inline async was not recorded. */
    fun inlinedExecutionSites(): Int?
    var threadCount: Int?
    fun probe(subsystem: Subsystem): ProbeInfo
    /** Fails with a tool error when [subsystem] was not recorded. */
    @Throws(ToolException::class)
    fun categoryRequired(subsystem: Subsystem)
    val hasHeapDump: Boolean
    fun <C> getCachedValue(variant: SessionVariant, function: () -> C): C
    fun classRegistry(): ClassRegistry
    val stateFilter: ToolStateFilter
    fun repeatTracker(): RepeatTracker
    fun createFilter(): FilterSpec
    val isPrimaryRecording: Boolean
}
