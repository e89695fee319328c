/*
 * Works out which recorded data views a dump session can offer by sending requests to the session
 * and checking whether the results are non-empty. selectProbes maps each of the snapshot's probe
 * infos to a Subsystem, first against the built-in list and then by custom or script lookup. It
 * keeps only subsystems that have payload hotspots, and it also records whether the invocation
 * tree shows activity. The hasMonitor, hasAllocations and hasComplexity checks turn request
 * exceptions into false, while hotspot and invocation tree requests let them propagate.
 * loadProbeData chooses heap data: a fresh dump for live writable sessions, otherwise all-objects
 * data when the source is HEAP.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.agent.Probe
import com.zendeno.agent.probe.ProbeInfo
import com.zendeno.probes.ProbeDef
import com.zendeno.core.comm.data.AbstractAllocations
import com.zendeno.core.comm.data.AllObjectsData
import com.zendeno.core.comm.data.ComplexityData
import com.zendeno.core.comm.data.GCUpdateData
import com.zendeno.core.comm.data.HeapDumpSetData
import com.zendeno.core.comm.data.InvocationTreeData
import com.zendeno.core.comm.data.MonitorUsageCurrent
import com.zendeno.core.comm.data.MonitorUsageHistory
import com.zendeno.core.comm.data.PayloadHotspotData
import com.zendeno.core.model.aggregation.AggregationType
import com.zendeno.core.config.session.ExceptionalTimeType
import com.zendeno.core.comm.request.AllObjectsOptions
import com.zendeno.core.comm.request.InvocationTreeRequest
import com.zendeno.core.comm.request.MonitorUsageOptions
import com.zendeno.core.comm.request.PayloadOptions
import com.zendeno.core.comm.request.AllocationSortOrder
import com.zendeno.core.comm.request.allocation.AllocationOptions
import com.zendeno.core.comm.request.heap.DumpOptions
import com.zendeno.core.comm.ProbeSource
import com.zendeno.core.comm.RequestType
import com.zendeno.core.model.snapshot.SnapshotContext
import com.zendeno.core.session.DumpSession

object ProbeSelector {

    /**
     * The cpu flag comes from hasActiveInvocations. Each subsystem in probes is also a key in
     * probeMetaData.
     */
    class ProbeSelection(
        val cpu: Boolean,
        val probes: List<Subsystem>,
        val probeMetaData: Map<Subsystem, ProbeInfo>
    )

    /**
     * Result of loadProbeData. A target with every field null and partial false means no heap data
     * is available.
     */
    class ProbeTarget(
        val probe: Subsystem?,
        val heapDumpInfo: HeapDumpInfo?,
        val partial: Boolean,
        val payload: AllObjectsData?
    )

    fun selectProbes(snapshot: SnapshotContext, session: DumpSession, stateFilter: ToolStateFilter): ProbeSelection {
        val probes: MutableList<Subsystem> = ArrayList<Subsystem>()
        /**
         * Keeps metadata in the order the probes were added. If two infos map to the same
         * subsystem, the list holds it twice and the map keeps the later info.
         */
        val probeMetaData: LinkedHashMap<Subsystem, ProbeInfo> = LinkedHashMap<Subsystem, ProbeInfo>()

        for (probeInfo in snapshot.probeInfos().values) {
            // Takes the first built-in subsystem whose probe for this source has the same name as
            // the info.
            val subsystem: Subsystem? = Subsystem.ALL.firstOrNull { candidate ->
                val probe: Probe? = candidate.getProbe(snapshot.probeSource())
                probe != null && probe.name == probeInfo.name()
            }

            // A matched subsystem whose probe is null or NONE is skipped. Only unmatched infos
            // fall through to the custom and script lookup, which checks hotspots under the info's
            // own name.
            if (subsystem?.probe != null && subsystem.probe != ProbeDef.NONE) {
                val probe: Probe? = subsystem.getProbe(snapshot.probeSource())
                if (hasHotspotData(session, probe?.name)) {
                    probes.add(subsystem)
                    probeMetaData.put(subsystem, probeInfo)
                }
            } else if (subsystem == null) {
                val foundSubsystem: Subsystem? = findProbe(snapshot.probeSource(), probeInfo)
                if (foundSubsystem != null && hasHotspotData(session, probeInfo.name())) {
                    probes.add(foundSubsystem)
                    probeMetaData.put(foundSubsystem, probeInfo)
                }
            }
        }

        /**
         * Runs once after the loop and may issue its own invocation tree request.
         */
        return ProbeSelection(hasActiveInvocations(session, stateFilter), probes, probeMetaData)
    }

    /**
     * Custom names are checked before script names, so a name that passes both checks becomes a
     * custom subsystem.
     */
    private fun findProbe(source: ProbeSource, probeInfo: ProbeInfo): Subsystem? {
        val name: String = probeInfo.name()
        if (Subsystem.isCustomProbe(source, name)) {
            return Subsystem.customSubsystem(name)
        }
        if (Subsystem.isScriptProbe(source, name)) {
            return Subsystem.fromProbeInfo(probeInfo)
        }
        return null
    }

    // True if the invocation tree holds an entry with time whose resolved name passes the probe filters
    private fun hasActiveInvocations(session: DumpSession, stateFilter: ToolStateFilter): Boolean {
        var hasActive: Boolean

        // The tree is requested only when the session is stopped or paused. A running, unpaused
        // session reports false without sending a request.
        if (!session.status().isRunning() || session.status().isPaused()) {
            val options: InvocationTreeRequest = InvocationTreeRequest(
                AggregationType.DEFAULT,
                null, null, null, null,
                if (stateFilter == ToolStateFilter.ALL_STATES) ExceptionalTimeType.ALL else ExceptionalTimeType.RUNNING,
                false
            )
            val treeData: InvocationTreeData = session.request(RequestType.INVOCATION_TREE, options) as InvocationTreeData
            // Only the direct children of the tree root are examined, and each needs a positive
            // value.
            hasActive = treeData.tree.children().any { entry ->
                entry.value > 0L && ProbeFilters.isFilterable(session.classRegistry.resolve(entry.methodId()))
            }
        } else {
            hasActive = false
        }

        return hasActive
    }

    fun hasMonitorHistory(session: DumpSession): Boolean {
        return safeInvoke {
            val history: MonitorUsageHistory = session.request(RequestType.MONITOR_HISTORY, null) as MonitorUsageHistory
            history.samples().isNotEmpty()
        }
    }

    fun hasMonitorCurrent(session: DumpSession): Boolean {
        return safeInvoke {
            val options: MonitorUsageOptions = MonitorUsageOptions(false, true)
            val current: MonitorUsageCurrent = session.request(RequestType.MONITOR_CURRENT, options) as MonitorUsageCurrent
            // A null sample list counts as empty.
            current.samples()?.isNotEmpty() ?: false
        }
    }

    fun hasAllocations(session: DumpSession): Boolean {
        return safeInvoke {
            val options: AllocationOptions = AllocationOptions(
                true, AggregationType.DEFAULT,
                AllocationSortOrder.DEFAULT,
                null, null, null, true, null
            )
            val allocations: AbstractAllocations = session.request(RequestType.ALLOCATIONS, options) as AbstractAllocations
            // Any child under the allocation root is enough, whatever its size.
            allocations.root().childCount > 0
        }
    }

    /**
     * Returns null both when the request fails and when there is no update, so a caller cannot
     * tell these cases apart.
     */
    fun fetchGcUpdate(session: DumpSession): GCUpdateData? {
        return try {
            val gcData: GCUpdateData = session.request(RequestType.GC_UPDATE, null) as GCUpdateData
            if (gcData.hasUpdate()) gcData else null
        } catch (e: Exception) {
            null
        }
    }

    fun hasComplexity(session: DumpSession): Boolean {
        // Non-empty session data ids return true without requesting complexity records.
        if (session.data().ids().isNotEmpty()) {
            return true
        }
        return try {
            val complexity: ComplexityData = session.request(RequestType.COMPLEXITY, null) as ComplexityData
            complexity.records().isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Any Exception becomes false. Errors are not caught and still propagate.
     */
    private inline fun safeInvoke(function: () -> Boolean): Boolean {
        return try { function() } catch (e: Exception) { false }
    }

    /**
     * Request exceptions are not caught here, so a failure propagates out of selectProbes.
     */
    private fun hasHotspotData(session: DumpSession, name: String?): Boolean {
        val options: PayloadOptions = PayloadOptions(AggregationType.DEFAULT, null,
            ExceptionalTimeType.ALL, name, null, null)
        val hotspotData: PayloadHotspotData = session.request(
            RequestType.PAYLOAD_HOTSPOTS, options
        ) as PayloadHotspotData
        return hotspotData.hotspots().isNotEmpty()
    }

    fun loadProbeData(session: DumpSession, source: ProbeSource): ProbeTarget {
        val subsystem: Subsystem?

        if (session.isLive() && !session.isReadOnly()) {
            val options: DumpOptions = DumpOptions(true, false, true, true, false)
            val heapDump: HeapDumpSetData = session.request(
                RequestType.HEAP_DUMP, options
            ) as HeapDumpSetData
            if (heapDump.isUnavailable()) {
                return ProbeTarget(null, null, false, null)
            }
            val dumpInfo: HeapDumpInfo = HeapDumpInfo.create(heapDump)
            // With a live count of 40 and a total of 100 the dump is partial. A live count of 0,
            // or 100 of 100, is not partial.
            val partial: Boolean = heapDump.liveCount() > 0 && heapDump.liveCount() != heapDump.totalCount()
            return ProbeTarget(Subsystem.HEAP_DUMP, dumpInfo, partial, null)
        }

        if (source == ProbeSource.HEAP) {
            val allObjectsData: AllObjectsData = session.request(
                RequestType.ALL_OBJECTS, AllObjectsOptions(false)
            ) as AllObjectsData
            // The all-objects payload is returned even when it has no items. In that case only the
            // subsystem is null.
            subsystem = if (allObjectsData.items() != null && allObjectsData.items().isNotEmpty())
                Subsystem.HEAP_OBJECT_COUNT
            else
                null
            return ProbeTarget(subsystem, null, false, allObjectsData)
        }

        // A read-only or non-live session with a non-HEAP source gets an empty target.
        return ProbeTarget(null, null, false, null)
    }
}
