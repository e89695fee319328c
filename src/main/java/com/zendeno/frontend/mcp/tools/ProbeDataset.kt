package com.zendeno.frontend.mcp.tools

import com.zendeno.agent.probe.ProbeInfo
import com.zendeno.agent.probe.structures.SpecialEventMeta
import com.zendeno.core.data.store.events.IEventDataStore
import com.zendeno.core.session.DumpSession
import com.zendeno.core.time.TimestampRange
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.VmTimeConverter

/**
 * Base for probe-backed datasets: bundles the session, the probe subsystem, the probe bindings,
 * the event data store, and the time conversion, so each query method only has to do its own work.
 */
abstract class ProbeDataset(
    val context: SessionDataProvider,
    args: Map<*, *>
) {
    val session: DumpSession = context.getContext()
    val subsystem: Subsystem = ProbeEvents.resolveSubsystem(args["subsystem"]?.toString(), context)
    /**
     * Property initializers run in declaration order, so this throws before [probe] is looked up.
     * A subsystem with no probe in the registry never reaches getProbe.
     */
    val probeName: String =
        subsystem.getProbe(session.config().probeSource())?.getName()
            ?: throw ToolException(
                if (subsystem.isCustom || subsystem.isScript)
                    "subsystem ${subsystem.title} is a ${if (subsystem.isCustom) "custom" else "script"} probe - custom and script probes cannot be recorded in JFR snapshots"
                else "subsystem ${subsystem.title} is not a probe subsystem"
            )
    val probe: ProbeInfo = context.probe(subsystem)
    val eventMetaData: SpecialEventMeta = probe.eventMetaData
    /**
     * This is a getter, so the store and its range are read from the data model on every access
     * instead of being fixed at construction.
     */
    val dataStore: IEventDataStore
        get() = IEventDataStore.of(session)
    val snapshotRange: TimestampRange
        get() = dataStore.getTimestampRange()
    val converter = VmTimeConverter(session.startTimeMillis() * 1000)

    /**
     * Returns the newest event timestamp recorded in [dataStore] for [probeName], or null if nothing was
     * recorded.
     */
    protected fun findLastTimestamp(): Long? {
        // A missing value array and a missing last value both give null.
        val maximum = dataStore.getValueArray(probeName)?.getLastValue() ?: return null
        // Long.MIN_VALUE and Long.MAX_VALUE are sentinels, not timestamps - treat them as "no data"
        return maximum.takeIf { it != Long.MIN_VALUE && it != Long.MAX_VALUE }
    }

    /** Fails if [subsystem] is not among the subsystems in [query]. */
    protected fun requireRecorded(query: List<Subsystem>, kind: String, unit: String) {
        // checkSubsystem runs first, so any failure it raises takes precedence over the
        // not-recorded message below.
        context.categoryRequired(subsystem)
        if (subsystem !in query) {
            throw ToolException("no $unit recorded for subsystem ${subsystem.title} - $kind")
        }
    }

    /** Converts an internal timestamp to seconds. */
    fun seconds(timestamp: Long): Double {
        return converter.toSeconds(timestamp)
    }
}
