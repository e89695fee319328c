/*
 * Gathers the per-request state for monitor-event queries: the session's event store, an event
 * formatter, a time converter and the min/max range parsed from the request parameters. The
 * monitor event list is collected from the store once, on first access, and filtered to that
 * range; later reads reuse it.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.data.store.EventStore
import com.zendeno.core.monitor.MonitorEvent
import com.zendeno.core.session.DumpSession
import com.zendeno.frontend.mcp.support.MonitorEventWriter
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.VmTimeConverter

/** Per-request query state: the session, its event store and the time-filtered data set */
class QueryContext(provider: SessionDataProvider, params: Map<*, *>) {
    val session: DumpSession = provider.context
    val store: EventStore = session.dataModel().eventStore()
    val formatter = MonitorEventWriter(session.dataModel())

    /**
     * Uses the same scaling as the MBean catalog: the session start in milliseconds times 1000.
     */
    private val timeConverter = VmTimeConverter(session.startTimeMillis() * 1000)
    val minTime: Double?
    val maxTime: Double?

    init {
        // Either bound may be null; both are handed to isWithin as they are given.
        val range = TimeRange.timeRange(params)
        minTime = range.first
        maxTime = range.second
    }

    fun seconds(time: Long): Double = timeConverter.toSeconds(time)

    fun describeMonitor(event: MonitorEvent): String = formatter.describeMonitor(event)

    fun threadLabel(threadId: Long): String = formatter.threadLabel(threadId)

    /**
     * Built lazily, so requests that never read monitor events skip the full store scan; once
     * built, the list is not refreshed if the store changes afterwards.
     */
    val monitorEvents: List<MonitorEvent> by lazy {
        val collected = mutableListOf<MonitorEvent>()
        store.collect(collected, false)
        collected.filter { timeConverter.isWithin(it.time(), minTime, maxTime) }
    }
}
