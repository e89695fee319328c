package com.zendeno.frontend.mcp.support

import com.zendeno.agent.probe.ProbeInfo
import com.zendeno.core.calltree.CallNode
import com.zendeno.core.data.classes.ClassRegistry
import com.zendeno.core.storage.Storage

/**
 * The per-JVM state of a session that queries are answered from.
 */
interface Session : IdRegistry {
    fun hasData(): Boolean
    fun isReady(): Boolean
    fun isBusy(): Boolean
    fun subsystems(): Collection<Subsystem>
    fun probeInfo(subsystem: Subsystem): ProbeInfo
    fun classRegistry(): ClassRegistry
    fun storage(): Storage
    fun filter(): ToolStateFilter
    fun repeatTracker(): RepeatTracker
    /**
     * Nullable, so callers must handle a session without a known process id.
     */
    fun pid(): Int?
    fun <C> getCachedValue(key: SessionVariant, compute: () -> C): C
    fun callNode(viewType: PerformanceDataType): CallNode
    fun removeSubsystem(info: Subsystem)
}
