/*
 * Fetches the current monitor usage from the data provider, orders its events by descending
 * duration and serializes them into one JSON object string. The same sorted event list feeds both
 * the events array and the wait graph, and the monitor descriptions computed once are reused when
 * describing deadlock cycles.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.request.MonitorUsageOptions
import com.zendeno.core.comm.data.MonitorUsageCurrent
import com.zendeno.core.comm.provider.DataProvider
import com.zendeno.core.monitor.MonitorEvent
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import java.io.StringWriter

/** Builds the JSON report of the current monitor usage: its events, longest first, and the deadlock cycles among them. */
object DeadlockReportWriter {

    fun buildReport(dataProvider: DataProvider, vmStartMicros: Long, details: Boolean): String {
        val options = MonitorUsageOptions(details, true)
        val current = dataProvider.request(RequestType.MONITOR_CURRENT, options) as MonitorUsageCurrent
        val monitorWriter = MonitorEventWriter(dataProvider.session())
        val vmTime = VmTimeConverter(vmStartMicros)
        val events = (current.events ?: emptyList()).sortedWith(compareByDescending { it.duration })
        // Events with monitor id 0 are skipped, as the wait graph skips them; for a repeated id
        // the last event's description wins.
        val monitorNames = events
            .filter { it.monitorId != 0 }
            .associate { it.monitorId to monitorWriter.describeMonitor(it) }
        val writer = StringWriter()
        // Closing the generator via use flushes its output into writer before toString reads it.
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { json ->
            json.writeStartObject()
            if (current.hasDumpTime)
                json.writeNumberField("dumpTimeSeconds", vmTime.toSeconds(current.dumpTime))
            if (current.isCapped)
                json.writeBooleanProperty("capped", true)

            json.writeNumberProperty("eventCount", events.size)
            json.writeArrayPropertyStart("events")
            for (event in events)
                monitorWriter.writeMonitorEvent(json, vmTime::toSeconds, event, eventDuration(current, event))
            json.writeEndArray()

            DeadlockCycleFinder.writeCycles(json, "deadlocks", DeadlockCycleFinder.findCycles(DeadlockCycleFinder.buildWaitGraph(events)), monitorWriter, monitorNames)
            json.writeEndObject()
        }
        return writer.toString()
    }

    /**
     * A duration of exactly Int.MAX_VALUE is replaced by dump time minus start time when a dump
     * time exists, clamped at zero: start 100, dump 90 gives 0.
     */
    private fun eventDuration(current: MonitorUsageCurrent, event: MonitorEvent): Long =
        if (event.duration == Int.MAX_VALUE.toLong() && current.hasDumpTime)
            (current.dumpTime - event.startTime).coerceAtLeast(0)
        else event.duration
}
