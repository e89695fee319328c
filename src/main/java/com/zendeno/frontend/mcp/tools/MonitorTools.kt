/*
 * Turns recorded monitor events into JSON reports for tool calls: hotspot totals per group, event
 * counts and durations per time point, a filtered history ranked by duration, and a wait graph
 * with its cycles. Each public entry point parses its arguments, builds a cache key from them and
 * the time range, and passes a builder lambda to Session.runTool, which wraps the lambda's value
 * in a QueryContext. Builders read ctx.monitorEvents, stream output through a Jackson generator
 * into a StringWriter, and return the text. currentMonitors works differently: it names no
 * subsystem, relies on a check lambda, and takes its report from DeadlockReportWriter.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.data.provider.PositionDataProvider
import com.zendeno.core.records.MonitorEventType as EventType
import com.zendeno.core.monitor.MonitorEvent
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.DeadlockCycleFinder
import com.zendeno.frontend.mcp.support.DeadlockReportWriter
import com.zendeno.frontend.mcp.support.MonitorEventWriter
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.requireCondition
import com.zendeno.frontend.mcp.support.snapshotUnavailableMessage
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.getEnumValue
import com.zendeno.frontend.mcp.support.getIntInRange
import com.zendeno.frontend.mcp.support.requireLongValue
import com.zendeno.frontend.mcp.support.writeNonBlankString
import com.zendeno.frontend.mcp.support.writeNumberField
import com.zendeno.frontend.mcp.support.writeStringField
import java.io.StringWriter
import tools.jackson.databind.JsonNode

/**
 * Monitor (lock contention) analysis: hotspot statistics, contention over time,
 * a drill-down history, the wait graph with lock-order inversions and the
 * report on the current monitor dump.
 */
object MonitorTools {

    /** Hotspot groupings of [monitorStats]. */
    const val GROUP_MONITORS = "monitors"
    /**
     * Thread grouping keys on the thread label and id; class grouping keys on the monitor
     * description alone, so all monitors with the same description merge into one row.
     */
    const val GROUP_THREADS = "threads"
    const val GROUP_CLASSES = "classes"
    /**
     * The list order is the order shown to callers; monitorStats passes GROUP_MONITORS as the
     * default.
     */
    val groupByOptions: List<String> = listOf(GROUP_MONITORS, GROUP_THREADS, GROUP_CLASSES)

    /** Names of all event types, as accepted by the `eventType` argument. */
    val eventTypeNames: List<String> = EventType.entries.map { MonitorEventWriter.stateName(it) }

    /**
     * Both bounds are handed to getIntInRange by parseLimit, together with a hint to filter rather
     * than raise the limit.
     */
    const val DEFAULT_LIMIT = 100
    const val MAX_LIMIT = 1000

    /**
     * Groups the events per groupBy and returns rows ranked by total blocked plus waited time.
     */
    fun monitorStats(arguments: Map<*, *>, session: Session): JsonNode {
        // groupBy is parsed before runTool so it can become part of the cache key; a different
        // grouping over the same range is cached separately.
        val groupBy = arguments.getEnumValue("groupBy", groupByOptions, GROUP_MONITORS)
        return session.runTool(
            sessionErrMsg = snapshotUnavailableMessage("monitor"),
            subsystem = Subsystem.MONITORS,
            viewType = ViewMode.STATS,
            viewId = 0,
            cacheKey = "$groupBy|${TimeRange.timeRangeKey(arguments)}",
            false
        ) { buildStats(QueryContext(it, arguments), groupBy) }
    }

    /**
     * Reports event counts and durations per event type over time, split into at most about
     * maxPoints buckets.
     */
    fun monitorTimeline(arguments: Map<*, *>, session: Session): JsonNode {
        // maxPoints goes in as viewId and not into cacheKey, which holds only the time range.
        val maxPoints = TimeRange.maxPoints(arguments)
        return session.runTool(
            sessionErrMsg = snapshotUnavailableMessage("monitor"),
            subsystem = Subsystem.MONITORS,
            viewType = ViewMode.TIMELINE,
            viewId = maxPoints,
            cacheKey = TimeRange.timeRangeKey(arguments)
        ) { buildTimeline(QueryContext(it, arguments), maxPoints) }
    }

    /**
     * All filters are optional; a null value leaves that criterion out of matches.
     */
    fun monitorHistory(arguments: Map<*, *>, session: Session): JsonNode {
        val eventType = parseEventType(arguments)
        // The id is read as a Long and narrowed with toInt, which keeps only the low 32 bits of
        // larger values.
        val monitorId = arguments.requireLongValue("monitorId")?.toInt()
        val threadId = arguments.requireLongValue("threadId")
        val minDurationMicros = arguments.requireLongValue("minDurationMicros")
        val limit = parseLimit(arguments)
        // The key carries every filter but not the limit, which travels as viewId; for example,
        // monitor 5 with a 1000 µs minimum and no type or thread gives "null|5|null|1000|"
        // followed by the range key.
        val cacheKey = "$eventType|$monitorId|$threadId|$minDurationMicros|${TimeRange.timeRangeKey(arguments)}"
        return session.runTool(
            sessionErrMsg = snapshotUnavailableMessage("monitor"),
            subsystem = Subsystem.MONITORS,
            viewType = ViewMode.HISTORY,
            viewId = limit,
            cacheKey = cacheKey
        ) { buildHistory(QueryContext(it, arguments), eventType, monitorId, threadId, minDurationMicros, limit) }
    }

    /**
     * Builds the thread/monitor wait graph, optionally limited to one monitor or thread.
     */
    fun monitorGraph(arguments: Map<*, *>, session: Session): JsonNode {
        val monitorId = arguments.requireLongValue("monitorId")?.toInt()
        val threadId = arguments.requireLongValue("threadId")
        return session.runTool(
            sessionErrMsg = snapshotUnavailableMessage("monitor"),
            subsystem = Subsystem.MONITORS,
            viewType = ViewMode.GRAPH,
            viewId = 0,
            cacheKey = "$monitorId|$threadId|${TimeRange.timeRangeKey(arguments)}"
        ) { buildGraph(QueryContext(it, arguments), monitorId, threadId) }
    }

    // -- The wait-graph with lock-order inversions -- ----------------------------------------------

    private fun buildGraph(ctx: QueryContext, monitorId: Int?, threadId: Long?): String {
        // Events with monitor id 0 are dropped, so they add no node, edge or cycle.
        val events = ctx.monitorEvents.filter {
            matches(it, eventType = null, monitorId = monitorId, threadId = threadId, minDurationMicros = null)
                    && it.monitorId != 0
        }

        // Wait edges (thread -> monitor): event count and summed duration per edge.
        val waitEdges = LinkedHashMap<WaitEdgeKey, WaitStats>()
        // Ownership (monitor -> owner thread): how often the pair was observed.
        val ownerStats = LinkedHashMap<Pair<Int, Long>, Long>()
        // putIfAbsent keeps the first description seen per monitor; insertion order sets the order
        // in which monitors are written.
        val monitorNames = LinkedHashMap<Int, String>()
        // The sorted set removes duplicates and writes threads in ascending id order.
        val threadIds = sortedSetOf<Long>()

        for (event in events) {
            // The event type is part of the key, so a thread that both blocks and waits on the
            // same monitor gets two edges.
            val edge = waitEdges.getOrPut(WaitEdgeKey(event.threadId, event.monitorId, event.eventType)) { WaitStats() }
            edge.count++
            edge.durationMicros += event.durationMicros
            monitorNames.putIfAbsent(event.monitorId, ctx.describeMonitor(event))
            threadIds.add(event.threadId)
            // An owner id of 0 is not counted as ownership and adds no thread.
            if (event.ownerThreadId != 0L) {
                // merge counts sightings; three events on monitor 7 owned by thread 12 give (7,
                // 12) -> 3.
                ownerStats.merge(event.monitorId to event.ownerThreadId, 1L, Long::plus)
                threadIds.add(event.ownerThreadId)
            }
        }

        // Cycles are searched only in the filtered events, so a monitor or thread filter can
        // exclude threads that close a cycle.
        val graph = DeadlockCycleFinder.buildWaitGraph(events)
        val cycles = DeadlockCycleFinder.findCycles(graph)

        val buffer = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(buffer).use { gen ->
            with(gen) {
                writeStartObject()
                writeTimeRange(ctx.minTime, ctx.maxTime)
                writeNumberProperty("eventCount", events.size)

                writeArrayPropertyStart("threads")
                // Owner threads appear here even when they never waited themselves.
                for (tid in threadIds) {
                    writeStartObject()
                    writeNumberProperty("id", tid)
                    writeStringField("name", ctx.threadLabel(tid))
                    writeEndObject()
                }
                writeEndArray()

                writeArrayPropertyStart("monitors")
                for ((id, name) in monitorNames) {
                    writeStartObject()
                    writeNumberProperty("id", id)
                    writeNonBlankString("class", name)
                    writeEndObject()
                }
                writeEndArray()

                // The array holds two shapes: wait edges carry waitingThread and type, ownership
                // edges carry ownerThread; readers tell them apart by those fields.
                writeArrayPropertyStart("edges")
                for ((edge, stats) in waitEdges) {
                    writeStartObject()
                    writeNumberProperty("waitingThread", edge.threadId)
                    writeNumberProperty("monitor", edge.monitorId)
                    writeStringProperty("type", MonitorEventWriter.stateName(edge.type))
                    writeNumberProperty("count", stats.count)
                    writeNumberProperty("totalDurationMicros", stats.durationMicros)
                    writeEndObject()
                }
                for ((pair, count) in ownerStats) {
                    writeStartObject()
                    writeNumberProperty("monitor", pair.first)
                    writeNumberProperty("ownerThread", pair.second)
                    writeNumberProperty("count", count)
                    writeEndObject()
                }
                writeEndArray()

                // monitorNames is passed so each cycle can label its monitors with the same
                // descriptions as the monitors array.
                DeadlockCycleFinder.writeCycles(gen, "lockOrderInversions", cycles, ctx.formatter, monitorNames)
                writeEndObject()
            }
        }
        return buffer.toString()
    }

    /**
     * Mutable per-edge totals, updated in place through the map returned by getOrPut.
     */
    private class WaitStats {
        var count = 0L
        var durationMicros = 0L
    }

    /**
     * A data class, so equality and hashing cover all three fields and equal triples share one map
     * entry.
     */
    private data class WaitEdgeKey(val threadId: Long, val monitorId: Int, val type: EventType)

    // -- Drill-down -- ------------------------------------------------------------------------------

    fun matches(
        event: MonitorEvent,
        eventType: EventType?,
        monitorId: Int?,
        threadId: Long?,
        minDurationMicros: Long?
    ): Boolean {
        /**
         * Each non-null criterion must hold; with all criteria null every event matches.
         */
        if (eventType != null && event.eventType != eventType) return false
        if (monitorId != null && event.monitorId != monitorId) return false
        /**
         * A thread filter matches the waiting thread or the recorded owner, so a thread appears
         * both where it waits and where it holds the lock.
         */
        if (threadId != null && event.threadId != threadId && event.ownerThreadId != threadId) return false
        /**
         * The minimum is inclusive: an event lasting exactly minDurationMicros is kept.
         */
        if (minDurationMicros != null && event.durationMicros < minDurationMicros) return false
        return true
    }

    private fun buildHistory(
        ctx: QueryContext,
        eventType: EventType?,
        monitorId: Int?,
        threadId: Long?,
        minDurationMicros: Long?,
        limit: Int
    ): String {
        // totalCount comes from ctx.store.collectAll, not from monitorEvents, so it can differ
        // from matchedCount even with no filters.
        val totalEvents = ArrayList<PositionDataProvider.Record<MonitorEvent>>()
        ctx.store.collectAll(totalEvents, false)
        val total = totalEvents.size

        val matched = ctx.monitorEvents.filter { matches(it, eventType, monitorId, threadId, minDurationMicros) }
        // The longest events are returned first, and at most limit of them.
        val selected = matched.sortedByDescending { it.durationMicros }.take(limit)
        // Percentiles use all matched events, not only the selected ones, and need an ascending
        // list.
        val durations = matched.map { it.durationMicros }.sorted()

        val buffer = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(buffer).use { gen ->
            with(gen) {
                writeStartObject()
                writeNumberProperty("totalCount", total)
                writeNumberProperty("matchedCount", matched.size)
                writeTimeRange(ctx.minTime, ctx.maxTime)
                // With no match the durations block is omitted, which also keeps percentile and
                // last from reading an empty list.
                if (durations.isNotEmpty()) {
                    writeObjectPropertyStart("durations")
                    writeNumberProperty("p50", durations.percentile(0.50))
                    writeNumberProperty("p90", durations.percentile(0.90))
                    writeNumberProperty("p99", durations.percentile(0.99))
                    writeNumberProperty("max", durations.last())
                    writeEndObject()
                }
                // Written only when results were cut: the shortest returned duration, so shorter
                // matches were dropped.
                if (matched.size > limit) {
                    writeNumberProperty("cutoffDurationMicros", selected.last().durationMicros)
                }
                writeArrayPropertyStart("events")
                for (event in selected) {
                    ctx.formatter.writeMonitorEvent(gen, ctx::seconds, event)
                }
                writeEndArray()
                writeEndObject()
            }
        }
        return buffer.toString()
    }

    /**
     * Nearest-rank index floor(p * size), clamped to the last element; with 10 values p = 0.5
     * picks index 5 and p = 0.99 gives 9.9 -> 9, the maximum.
     */
    private fun List<Long>.percentile(p: Double): Long = this[minOf(size - 1, (p * size).toInt())]

    // -- Hotspots -- --------------------------------------------------------------------------------

    private fun buildStats(ctx: QueryContext, groupBy: String): String {
        // The map is keyed by StatsKey, so events with equal names, ids and threads share one
        // accumulator.
        val stats = HashMap<StatsKey, StatsAccumulator>()
        for (event in ctx.monitorEvents) {
            val key = when (groupBy) {
                // Threads without a label fall back to "[thread N]"; the thread id stays in the
                // key, so two threads with the same label stay apart.
                GROUP_THREADS -> StatsKey(ctx.threadLabel(event.threadId) ?: "[thread ${event.threadId}]", null, event.threadId)
                // monitorId is null here, merging every monitor with the same description.
                GROUP_CLASSES -> StatsKey(ctx.describeMonitor(event), null, null)
                else -> StatsKey(ctx.describeMonitor(event), event.monitorId, null)
            }
            stats.getOrPut(key) { StatsAccumulator() }.record(event)
        }
        // Rows are ordered by blocked plus waited time, largest first; ties keep the HashMap's
        // unspecified order.
        val ranked = stats.entries.sortedByDescending { it.value.totalDurationMicros }
        val buffer = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(buffer).use { gen ->
            with(gen) {
                writeStartObject()
                writeStringProperty("groupBy", groupBy)
                writeTimeRange(ctx.minTime, ctx.maxTime)
                // Counts every event in the context, since stats apply no filter.
                writeNumberProperty("matchedCount", ctx.monitorEvents.size)
                writeArrayPropertyStart("stats")
                for ((key, acc) in ranked) {
                    writeStartObject()
                    writeNonBlankString("name", key.name)
                    key.monitorId?.let { writeNumberProperty("monitorId", it) }
                    key.threadId?.let { writeNumberProperty("threadId", it) }
                    writeNumberProperty("blockCount", acc.blockCount)
                    writeNumberProperty("blockDurationMicros", acc.blockDurationMicros)
                    writeNumberProperty("waitCount", acc.waitCount)
                    writeNumberProperty("waitDurationMicros", acc.waitDurationMicros)
                    writeEndObject()
                }
                writeEndArray()
                writeEndObject()
            }
        }
        return buffer.toString()
    }

    private data class StatsKey(val name: String, val monitorId: Int?, val threadId: Long?)

    /**
     * Splits one group's events into blocking and non-blocking counts and durations.
     */
    private class StatsAccumulator {
        var blockCount = 0L
        var blockDurationMicros = 0L
        var waitCount = 0L
        var waitDurationMicros = 0L

        /**
         * Derived on each read; it serves only as the ranking value.
         */
        val totalDurationMicros: Long get() = blockDurationMicros + waitDurationMicros

        fun record(event: MonitorEvent) {
            // Every event not flagged isBlocking is counted as a wait.
            if (event.isBlocking) {
                blockCount++
                blockDurationMicros += event.durationMicros
            } else {
                waitCount++
                waitDurationMicros += event.durationMicros
            }
        }
    }

    // -- Contention over time -- ----------------------------------------------------------------------

    private fun buildTimeline(ctx: QueryContext, maxPoints: Int): String {
        // Buckets events by start time into points of equal width, with one line per event type.
        val events = ctx.monitorEvents
        // An empty list returns early with no interval, since minOf and maxOf below would throw on
        // it.
        if (events.isEmpty()) {
            val empty = StringWriter()
            ZendeNoMcpServer.jsonMapper.createGenerator(empty).use { gen ->
                with(gen) {
                    writeStartObject()
                    writeTimeRange(ctx.minTime, ctx.maxTime)
                    writeArrayPropertyStart("lines")
                    writeEndArray()
                    writeEndObject()
                }
            }
            return empty.toString()
        }
        val minMicros = events.minOf { it.startMicros }
        // Taking the larger of end and start keeps an event whose end precedes its start from
        // shortening the range.
        val maxMicros = events.maxOf { maxOf(it.endMicros, it.startMicros) }
        val interval = TimeRange.pointInterval(minMicros, maxMicros, maxPoints)

        // Per event type, per point: event count and summed duration.
        val lines = LinkedHashMap<EventType, HashMap<Int, Bucket>>()
        // Each type is seeded so getValue below cannot fail, and the enum order fixes the order of
        // the lines.
        for (type in EventType.entries) lines[type] = HashMap()
        for (event in events) {
            // Only the start time picks the bucket; with minMicros 1,000,000, interval 500,000 and
            // a start of 2,300,000, the index is 1,300,000 / 500,000 = 2, and the whole duration
            // is added there.
            val point = ((event.startMicros - minMicros) / interval).toInt()
            lines.getValue(event.eventType)
                .getOrPut(point) { Bucket() }
                .let { it.count++; it.micros += event.durationMicros }
        }

        val buffer = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(buffer).use { gen ->
            with(gen) {
                writeStartObject()
                // The context's bounds take precedence; the event extents are used only when a
                // bound is null.
                writeTimeRange(
                    ctx.minTime ?: ctx.seconds(minMicros),
                    ctx.maxTime ?: ctx.seconds(maxMicros),
                    intervalSeconds = interval / 1e6
                )
                writeArrayPropertyStart("lines")
                for (type in EventType.entries) {
                    val points = lines.getValue(type)
                    // Types with no events produce no line.
                    if (points.isEmpty()) continue
                    writeStartObject()
                    writeStringProperty("name", MonitorEventWriter.stateName(type))
                    writeNumberProperty("totalCount", points.values.sumOf { it.count })
                    writeNumberProperty("totalDurationMicros", points.values.sumOf { it.micros })
                    writeArrayPropertyStart("points")
                    // Sorting writes points in time order; buckets with no events are absent
                    // rather than written as zero.
                    for ((point, bucket) in points.toSortedMap()) {
                        writeStartObject()
                        // t is the start of the bucket, converted with ctx.seconds.
                        writeNumberField("t", ctx.seconds(minMicros + point * interval))
                        writeNumberProperty("count", bucket.count)
                        writeNumberProperty("micros", bucket.micros)
                        writeEndObject()
                    }
                    writeEndArray()
                    writeEndObject()
                }
                writeEndArray()
                writeEndObject()
            }
        }
        return buffer.toString()
    }

    private class Bucket {
        var count = 0L
        var micros = 0L
    }

    // -- Parameter helpers --- --------------------------------------------------------------------------

    private fun parseEventType(arguments: Map<*, *>): EventType? {
        // A missing eventType means no type filter; any value is compared by its toString text.
        val name = arguments["eventType"]?.toString() ?: return null
        // Names are matched against stateName, the same spelling used in the output, so a value
        // returned by one tool can be passed back as a filter.
        return EventType.entries.firstOrNull { MonitorEventWriter.stateName(it) == name }
            ?: throw ToolException("'eventType' must be one of ${eventTypeNames.joinToString(", ")}")
    }

    /**
     * Returns DEFAULT_LIMIT when the argument is absent; MAX_LIMIT is the upper bound handed to
     * getIntInRange.
     */
    private fun parseLimit(arguments: Map<*, *>): Int =
        arguments.getIntInRange("limit", DEFAULT_LIMIT, MAX_LIMIT, "narrow the result with filters instead")

    // -- Current contention -- --------------------------------------------------------------------------

    /**
     * The report on the snapshot's monitor dump; fails if the snapshot
     * contains none. Not bound to a time range.
     */
    fun currentMonitors(session: Session): JsonNode = session.runTool(
        sessionErrMsg = snapshotUnavailableMessage("monitor"),
        // A monitor dump needs no recorded monitor events (the monitors category): the check below gates it.
        subsystem = null,
        viewType = ViewMode.CURRENT,
        viewId = 0,
        cacheKey = "",
        check = {
            requireCondition(
                it.session.hasMonitorDump(),
                "the snapshot does not contain a monitor dump - take one with attached_action " +
                        "action monitorDump in a live session or load a snapshot that contains one"
            )
        },
        readValue = { DeadlockReportWriter.buildReport(it.context, it.context.startTimeMillis() * 1000, details = false) }
    )
}
