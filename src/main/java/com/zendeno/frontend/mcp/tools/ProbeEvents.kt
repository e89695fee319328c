/*
 * Implements three probe-event tools (an event list, a column histogram and a timeline) plus
 * expansion of a back trace that an event listing referenced. Each tool validates its scalar
 * arguments, then inside the runTool callback builds an EventQuery that checks that events were
 * recorded and parses the filter arguments. It then makes one forEach pass over the data store,
 * testing every event with EventQuery.matches. The results are serialised through the shared
 * jsonMapper into a JSON string. expandBackTrace instead resolves a stable id to a back trace node
 * and writes its method chain.
 */
package com.zendeno.frontend.mcp.tools

import com.ejt.framework.util.EventCollector
import com.ejt.framework.text.MatchOptions
import com.ejt.framework.text.MatchOptions.MatchMode
import com.ejt.framework.util.PatternCompiler
import com.zendeno.agent.probe.events.ProbeEvent
import com.zendeno.agent.probe.event.RecordingMode
import com.zendeno.agent.probe.event.UncollectedRecord
import com.zendeno.agent.probe.structures.FieldKind
import com.zendeno.core.analysis.histogram.BucketCollector
import com.zendeno.core.snapshot.BackTraceNode
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.config.readBoolean
import com.zendeno.core.data.store.events.IEventDataStore
import com.zendeno.frontend.mcp.support.SessionStableIdContent
import com.zendeno.frontend.mcp.support.ProbeEventDataType
import com.zendeno.frontend.mcp.support.ProbeFilters
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ToolErrors
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.getEnumValue
import com.zendeno.frontend.mcp.support.getIntInRange
import com.zendeno.frontend.mcp.support.parseObjectDataset
import com.zendeno.frontend.mcp.support.requireIntValue
import com.zendeno.frontend.mcp.support.requireLongValue
import com.zendeno.frontend.mcp.support.writeNonBlankString
import com.zendeno.frontend.mcp.support.writeNumberField
import com.zendeno.frontend.mcp.support.writeStringField
import com.zendeno.frontend.mcp.support.writeValueField

import java.io.StringWriter
import java.util.Locale
import java.util.regex.Matcher

import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode

object ProbeEvents {

    /**
     * Histogram buckets default to 100 and are capped at 1000. Returned events default to 1000 and
     * are capped at 10000. The limits are enforced through getIntInRange.
     */
    const val DEFAULT_BUCKETS = 100
    const val MAX_BUCKETS = 1000
    const val DEFAULT_EVENTS = 1000
    const val MAX_EVENTS = 10000
    const val SORT_DURATION = "duration"
    const val SORT_START_TIME = "startTime"
    val sortModes: List<String> = listOf(SORT_DURATION, SORT_START_TIME)
    private const val DEFAULT_SORT = SORT_DURATION
    private const val THROUGHPUT_COLUMN = "throughput"

    /**
     * Keys are the accepted 'matchMode' argument values. Lookup in buildMatchers is exact and
     * case-sensitive, so "Contains" is rejected.
     */
    val matchModes: Map<String, MatchMode> = mapOf(
        "contains" to MatchMode.CONTAINS,
        "startsWith" to MatchMode.STARTS_WITH,
        "endsWith" to MatchMode.ENDS_WITH,
        "equals" to MatchMode.EQUALS,
        "wildcard" to MatchMode.WILDCARD,
        "regex" to MatchMode.REGEX,
    )

    /**
     * Compares o2 against o1, so longer durations sort first.
     */
    private class DurationComparator : Comparator<ProbeEvent> {
        override fun compare(o1: ProbeEvent, o2: ProbeEvent): Int =
            o2.duration().compareTo(o1.duration())
    }

    /**
     * Ties on the primary key are broken by the later start time first. For example, two events of
     * 5 µs starting at 10 and 20 are ordered 20 then 10.
     */
    private class DurationThenStartTimeComparator(private val primary: Comparator<ProbeEvent>) : Comparator<ProbeEvent> {
        override fun compare(o1: ProbeEvent, o2: ProbeEvent): Int = primary.compare(o1, o2).let {
            if (it != 0) it else o2.startTime().compareTo(o1.startTime())
        }
    }

    /**
     * Descending start time, so the newest events come first.
     */
    private class StartTimeComparator : Comparator<ProbeEvent> {
        override fun compare(o1: ProbeEvent, o2: ProbeEvent): Int =
            o2.startTime().compareTo(o1.startTime())
    }

    /**
     * Ties on start time put the longer event first.
     */
    private class StartTimeThenDurationComparator(private val primary: Comparator<ProbeEvent>) : Comparator<ProbeEvent> {
        override fun compare(o1: ProbeEvent, o2: ProbeEvent): Int = primary.compare(o1, o2).let {
            if (it != 0) it else o2.duration().compareTo(o1.duration())
        }
    }

    /**
     * Holds the parsed filters of one tool call, together with the sort mode and limits the caller
     * chose. A bucketCount of 0 means the default bucket count, and maxEvents is unused by the
     * histogram and timeline paths, which pass 0.
     */
    private class EventQuery(
        provider: SessionDataProvider, args: Map<*, *>,
        val sort: String, val maxEvents: Int, val bucketCount: Int = 0,
    ) : ProbeDataset(provider, args) {

        /**
         * Each filter field stays null when its argument is absent, and matches then skips that
         * check.
         */
        val fromSeconds: Double?
        val toSeconds: Double?
        private val minMicros: Long?
        private val maxMicros: Long?
        private val eventTypes: Set<Int>?
        private val threadId: Long?
        private val controlObjectId: Int?
        private val textMatchers: Array<Matcher>?

        /** camelCase column names, read on first use, after the init block has loaded the metadata */
        val columnNames: List<String> by lazy { eventMetaData.columns().map { lowercaseFirst(it.name()) } }

        /** first and last start time of the matched events, used when the range is open */
        private val timeBounds: Pair<Long, Long> by lazy {
            // Sentinels that any matched start time replaces. If nothing matched, max stays
            // Long.MIN_VALUE, and both bounds collapse to the snapshot start.
            var min = Long.MAX_VALUE
            var max = Long.MIN_VALUE
            dataStore.forEach(probeName, null, false) { event ->
                if (matches(event)) {
                    min = minOf(min, event.startTime())
                    max = maxOf(max, event.startTime())
                }
            }
            if (max == Long.MIN_VALUE) snapshotRange.getStartTime() to snapshotRange.getStartTime()
            else min to max
        }

        init {
            // ensureLoaded runs before the filters are parsed, because parseEventTypes and the
            // lazy columnNames read eventMetaData.
            requireRecorded(provider.getSession().probeEvents, recordingOffMessage(), "events")
            session.ensureLoaded()
            val (from, to) = args.timeRange()
            fromSeconds = from
            toSeconds = to
            minMicros = args.requireLongValue("minMicros")
            maxMicros = args.requireLongValue("maxMicros")
            eventTypes = parseEventTypes(args)
            threadId = args.requireLongValue("threadId")
            controlObjectId = args.requireIntValue("controlObjectId")
            textMatchers = buildMatchers(args)
        }

        /**
         * Accepts either a JSON list or a comma-separated string. For example, "a, ,b" yields the
         * names a and b, and an input of only blanks yields null, meaning no type filter.
         */
        private fun parseEventTypes(args: Map<*, *>): Set<Int>? {
            val raw = args["types"] ?: return null
            val names = when (raw) {
                is List<*> -> raw.map { it?.toString() }
                else -> raw.toString().split(",")
            }.map { it?.trim() ?: "" }.filter { it.isNotEmpty() }
            if (names.isEmpty()) return null
            // Case-insensitive lookup of type labels. The three built-in types get ids 0, 1 and 2,
            // and custom types get 10, 11 and so on in metadata order. If two labels are equal
            // ignoring case, the later one wins.
            val byLabel = sortedMapOf<String, Int>(String.CASE_INSENSITIVE_ORDER)
            byLabel[eventMetaData.typeName(0)] = 0
            byLabel[eventMetaData.labelForType1()] = 1
            byLabel[eventMetaData.labelForType2()] = 2
            eventMetaData.customTypeNames()?.forEachIndexed { i, type -> byLabel[type] = 10 + i }
            // One unknown name fails the whole call, and the message lists every accepted label.
            return names.map { name ->
                byLabel[name]
                    ?: throw ToolException("unknown event type '$name' for subsystem ${subsystem.title} - valid values are ${byLabel.keys.joinToString(", ") { "'$it'" }}")
            }.toSet()
        }

        /**
         * The checks run in order and return false at the first failing one. The text match, which
         * scans the description and every column, comes last. The duration bounds are inclusive,
         * so minMicros=100 keeps an event of exactly 100 µs.
         */
        fun matches(event: ProbeEvent): Boolean {
            if (!converter.isWithin(event.startTime(), fromSeconds, toSeconds)) return false
            if (minMicros != null && event.duration() < minMicros) return false
            if (maxMicros != null && event.duration() > maxMicros) return false
            if (eventTypes != null && event.type() !in eventTypes) return false
            if (threadId != null && event.threadId() != threadId) return false
            if (controlObjectId != null && event.controlObjectId() != controlObjectId) return false
            return matchesText(event)
        }

        /**
         * A null matcher array means no text filter was given. Otherwise the event passes if its
         * description or any single column value matches.
         */
        private fun matchesText(event: ProbeEvent): Boolean {
            val matchers = textMatchers ?: return true
            if (PatternCompiler.matches(event.description()?.toString(), matchers)) return true
            for (i in columnNames.indices) {
                if (PatternCompiler.matches(event.value(i)?.toString(), matchers)) return true
            }
            return false
        }

        /**
         * Only "startTime" selects start-time order. Any other value falls back to duration order,
         * relying on sort having been validated against sortModes.
         */
        fun comparator(): Comparator<ProbeEvent> =
            if (sort == SORT_START_TIME) StartTimeThenDurationComparator(StartTimeComparator())
            else DurationThenStartTimeComparator(DurationComparator())

        fun resolveBucketCount(): Int = bucketCount.takeIf { it > 0 } ?: DEFAULT_BUCKETS

        /**
         * Maps a histogram column name to a long. Throughput is truncated by toLong. An unknown
         * column or a non-numeric value yields Long.MIN_VALUE.
         */
        fun columnValue(event: ProbeEvent, column: String): Long = when (column) {
            SORT_DURATION -> event.duration()
            THROUGHPUT_COLUMN -> event.throughput().toLong()
            else -> (columnNames.indexOf(column).let { if (it >= 0) event.value(it) else null } as? Number)?.toLong()
                ?: Long.MIN_VALUE
        }

        fun threadName(threadId: Long): String? = dataStore.threadName(threadId)

        /** start of the range - explicit [fromSeconds], else the recorded start, else the earliest matched event */
        fun rangeStart(): Long = fromSeconds?.let { converter.toMicros(it) }
            ?: (dataStore.probeState(probeName)?.startTime()?.takeIf { it != Long.MIN_VALUE } ?: timeBounds.first)

        /** end of the range - explicit [toSeconds], else the recorded end, else the latest matched event */
        fun rangeEnd(): Long = toSeconds?.let { converter.toMicros(it) } ?: findLastTimestamp() ?: timeBounds.second
    }

    /** list matched events - total and matched counts come from a single pass over the data */
    fun queryEvents(args: Map<*, *>, session: Session): JsonNode {
        // The sort and limit arguments are parsed here, outside the runTool callback.
        val subsystemValue = args["subsystem"]?.toString()
        val sort = sort(args)
        val limit = limit(args)
        return runTool(
            session, ToolErrors.snapshotUnavailableMessage("probe events"),
            resolveSubsystem(subsystemValue, session), ProbeView.EVENTS, limit, parameters(args),
        ) { provider ->
            writeEventList(EventQuery(provider, args, sort, limit))
        }
    }

    /** value distribution of a column over the matched events */
    fun queryHistogram(args: Map<*, *>, session: Session): JsonNode {
        // The bucket count is passed both to runTool and to EventQuery. The sort mode and
        // maxEvents are fixed, because no events are collected.
        val subsystemValue = args["subsystem"]?.toString()
        val buckets = maxBuckets(args)
        return runTool(
            session, ToolErrors.snapshotUnavailableMessage("probe events"),
            resolveSubsystem(subsystemValue, session), ProbeView.HISTOGRAM, buckets, parameters(args),
        ) { provider ->
            writeColumnBuckets(EventQuery(provider, args, SORT_DURATION, 0, buckets), column(args, provider))
        }
    }

    /** event count, summed and maximum duration per equal time slice of the range */
    fun queryTimeline(args: Map<*, *>, session: Session): JsonNode {
        val subsystemValue = args["subsystem"]?.toString()
        // maxPoints bounds how many time slices writeTimeline creates.
        val maxPoints = args.maxPoints()
        return runTool(
            session, ToolErrors.snapshotUnavailableMessage("probe events"),
            resolveSubsystem(subsystemValue, session), ProbeView.TIMELINE, maxPoints, parameters(args),
        ) { provider ->
            writeTimeline(EventQuery(provider, args, SORT_DURATION, 0), maxPoints)
        }
    }

    /** resolves the 'column' argument of the histogram - the 'duration' default, 'throughput', or any
     *  recorded numeric column by name */
    private fun column(args: Map<*, *>, provider: SessionDataProvider): String {
        // A missing or blank column falls back to duration.
        val requested = args["column"]?.toString()?.takeIf(String::isNotBlank) ?: return SORT_DURATION
        val probe = provider.probe(resolveSubsystem(args["subsystem"]?.toString(), provider))
        // 'throughput' is accepted in any letter case, but only when the probe's measurement kind
        // is THROUGHPUT.
        if (requested.equals(THROUGHPUT_COLUMN, ignoreCase = true)) {
            if (probe.eventMetaData.measurementKind() != RecordingMode.THROUGHPUT) {
                throw ToolException("'throughput' is only available for probes with a throughput measurement (file, socket)")
            }
            return THROUGHPUT_COLUMN
        }
        // Only INT, LONG and DOUBLE columns qualify. The returned value is the canonical camelCase
        // spelling, not the caller's casing.
        val columns = listOf(SORT_DURATION, THROUGHPUT_COLUMN) + probe.eventMetaData.columns()
            .filter {
                val kind = it.kind()
                kind == FieldKind.INT || kind == FieldKind.LONG || kind == FieldKind.DOUBLE
            }
            .map { lowercaseFirst(it.name()) }
        return columns.firstOrNull { it.equals(requested, ignoreCase = true) }
            ?: throw ToolException("unknown 'column' '$requested' - valid values are ${columns.joinToString(", ")}")
    }

    private fun maxBuckets(args: Map<*, *>): Int = getIntInRange(args, "maxBuckets", DEFAULT_BUCKETS, MAX_BUCKETS)

    /**
     * Fails when the subsystem is absent or cannot be found among the session's categories.
     */
    fun resolveSubsystem(subsystemValue: String?, session: Session): Subsystem {
        val value = subsystemValue ?: throw ToolException(
            "'subsystem' not provided - pass it as a top-level parameter, a probe subsystem value from availableSubsystems (e.g. jdbc, http_server)"
        )
        return Subsystem.findByName(value, session.categories)
            ?: throw ToolException("unknown subsystem: $value")
    }

    /**
     * Names the recognised argument keys handed to runTool along with the view.
     */
    private fun parameters(args: Map<*, *>): String = joinKeys(args,
        "from", "to", "minMicros", "maxMicros", "types", "text", "matchMode",
        "ignoreCase", "threadId", "controlObjectId", "sort", "maxEvents", "column", "maxBuckets", "maxPoints",
    )

    private fun sort(args: Map<*, *>): String =
        args.getEnumValue("sort", sortModes, DEFAULT_SORT)

    private fun limit(args: Map<*, *>): Int =
        getIntInRange(args, "maxEvents", DEFAULT_EVENTS, MAX_EVENTS, "narrow the selection with the filter arguments instead of fetching more events")

    fun recordingOffMessage(): String =
        "recorded probe events: event recording is off by default - record with attach or prepare_profiling and recordingConfig.advanced.probeConfig, e.g. {\"jdbc\": {\"events\": true}}, or load a snapshot that contains recorded probe events"

    /** column label as a parameter name: spaces dropped, first character lowercased */
    fun lowercaseFirst(name: String): String =
        name.replace(" ", "").replaceFirstChar { it.lowercase(Locale.ROOT) }

    fun buildMatchers(args: Map<*, *>): Array<Matcher>? {
        // Blank or missing text disables text filtering by returning null.
        val text = args["text"]?.toString()?.takeIf { it.isNotBlank() } ?: return null
        val modeName = args["matchMode"]?.toString()?.takeIf { it.isNotBlank() } ?: "contains"
        val mode = matchModes[modeName] ?: throw ToolException("'matchMode' must be one of ${matchModes.keys.joinToString(", ")}")
        // ignoreCase inverts into the caseSensitive option, so omitting it gives a case-sensitive
        // match.
        val options = MatchOptions().mode(mode).caseSensitive(!args.readBoolean("ignoreCase"))
        // A null or empty compile result is reported as an invalid pattern rather than treated as
        // matching nothing.
        return PatternCompiler.compile(text, options)?.takeIf { it.isNotEmpty() }
            ?: throw ToolException("'text' is not a valid pattern for matchMode $modeName")
    }

    private fun writeColumnBuckets(query: EventQuery, column: String): String {
        val buckets = BucketCollector(query.resolveBucketCount())
        var matched = 0L
        // matched counts every event that passed the filters. eventCount is reported separately
        // from the bucket result.
        query.dataStore.forEach(query.probeName, null, false) { event ->
            if (query.matches(event)) {
                matched++
                buckets.add(query.columnValue(event, column))
            }
        }
        val result = buckets.result()
        return StringWriter().also { sw ->
            ZendeNoMcpServer.jsonMapper.createGenerator(sw).use { g ->
                g.writeStartObject()
                g.writeStringProperty("column", column)
                g.writeNumberProperty("matchedCount", matched)
                g.writeNumberProperty("eventCount", result.eventCount())
                // missingCount is written only when it is positive.
                if (result.missingCount() > 0) g.writeNumberProperty("missingCount", result.missingCount())
                g.writeNumberProperty("bucketSize", result.bucketSize())
                // Each bucket is written as its lower bound and count.
                g.writeArrayPropertyStart("buckets")
                for (bin in result.buckets()) {
                    g.writeStartObject()
                    g.writeNumberProperty("from", bin.lowerBound())
                    g.writeNumberProperty("count", bin.count())
                    g.writeEndObject()
                }
                g.writeEndArray()
                g.writeEndObject()
            }
        }.toString()
    }

    /**
     * The range bounds come from explicit arguments, then recorded state, then the matched events.
     */
    private fun writeTimeline(query: EventQuery, maxPoints: Int): String {
        val start = query.rangeStart()
        val end = query.rangeEnd()
        val bucketSpan = pointInterval(start, end, maxPoints)
        // Buckets cover start through end inclusive. For example, start 0, end 1000 and a span of
        // 100 give 11 buckets, and an event at 1000 lands in index 10.
        val bucketCount = ((end - start) / bucketSpan + 1).toInt().coerceAtLeast(1)
        val counts = LongArray(bucketCount)
        val durations = LongArray(bucketCount)
        val maxDurations = LongArray(bucketCount)
        var total = 0L
        var matched = 0L
        query.dataStore.forEach(query.probeName, null, false) { event ->
            total++
            if (query.matches(event)) {
                matched++
                val index = ((event.startTime() - start) / bucketSpan).toInt().coerceIn(0, bucketCount - 1)
                counts[index]++
                durations[index] += event.duration()
                maxDurations[index] = maxOf(maxDurations[index], event.duration())
            }
        }
        return StringWriter().also { sw ->
            ZendeNoMcpServer.jsonMapper.createGenerator(sw).use { g ->
                g.writeStartObject()
                writeTimeRange(g, query.fromSeconds, query.toSeconds)
                g.writeNumberProperty("totalCount", total)
                g.writeNumberProperty("matchedCount", matched)
                g.writeArrayPropertyStart("points")
                for (i in counts.indices) {
                    // Empty slices are left out of the output.
                    if (counts[i] <= 0) continue
                    g.writeStartObject()
                    // "t" is the slice's start time converted to seconds.
                    g.writeNumberField("t", query.seconds(start + i * bucketSpan))
                    g.writeNumberProperty("count", counts[i])
                    g.writeNumberProperty("micros", durations[i])
                    g.writeNumberProperty("maxMicros", maxDurations[i])
                    g.writeEndObject()
                }
                g.writeEndArray()
                g.writeEndObject()
            }
        }.toString()
    }

    private fun writeEventList(query: EventQuery): String {
        // The collector receives every matched event and is sized by maxEvents, the limit on how
        // many are written.
        val collector = EventCollector(query.comparator(), null, query.maxEvents)
        var total = 0L
        var matched = 0L
        query.dataStore.forEach(query.probeName, null, false) { event ->
            total++
            if (query.matches(event)) {
                matched++
                collector.add(event)
            }
        }
        // one pass - the same predicates that counted also fill the collector, so truncated is exact
        val events = collector.items().sortedWith(query.comparator())
        return StringWriter().also { sw ->
            ZendeNoMcpServer.jsonMapper.createGenerator(sw).use { g ->
                g.writeStartObject()
                g.writeNumberProperty("totalCount", total)
                g.writeNumberProperty("matchedCount", matched)
                // The flag is written only when some matched events were not returned.
                if (matched > events.size) g.writeBooleanProperty("truncated", true)
                g.writeArrayPropertyStart("events")
                for (event in events) writeEvent(g, query, event)
                g.writeEndArray()
                g.writeEndObject()
            }
        }.toString()
    }

    /**
     * Writes one event object. Optional fields are omitted when their value is absent or zero.
     */
    private fun writeEvent(g: JsonGenerator, query: EventQuery, event: ProbeEvent) {
        g.writeStartObject()
        g.writeNumberField("startSeconds", query.seconds(event.startTime()))
        g.writeNumberProperty("durationMicros", event.duration())
        g.writeStringProperty("type", query.eventMetaData.typeName(event.type()))
        g.writeNonBlankString("description", event.description()?.toString())
        // Throughput appears only for probes whose measurement kind is THROUGHPUT.
        if (query.eventMetaData.measurementKind() == RecordingMode.THROUGHPUT) {
            g.writeNumberProperty("throughput", event.throughput().toLong())
        }
        // A controlObjectId of 0 is omitted.
        if (event.controlObjectId() != 0) g.writeNumberProperty("controlObjectId", event.controlObjectId().toLong())

        g.writeNumberProperty("threadId", event.threadId())
        g.writeStringField("thread", query.threadName(event.threadId()))
        // Events that are not UncollectedRecord pass 0 as the back trace id.
        g.writeOptionalNumber(query, (event as? UncollectedRecord)?.backTraceId() ?: 0)
        // Column values are keyed by the same camelCase names that the histogram's column argument
        // accepts.
        for (i in query.columnNames.indices) g.writeValueField(query.columnNames[i], event.value(i))
        val secondaries = event.secondaryEvents()
        // The array is omitted when there are no secondary events.
        if (!secondaries.isNullOrEmpty()) {
            g.writeArrayPropertyStart("secondaryEvents")
            for (secondary in secondaries) {
                g.writeStartObject()
                g.writeNonBlankString("description", secondary.description()?.toString())
                g.writeNumberProperty("durationMicros", secondary.duration())
                g.writeEndObject()
            }
            g.writeEndArray()
        }
        g.writeEndObject()
    }

    /**
     * Resolves the stable id's internal id to a back trace node and writes one string per frame. A
     * missing node fails with a hint to re-run the query.
     */
    fun expandBackTrace(expandedId: Long, table: SessionStableIdContent, session: Session): JsonNode {
        val result = ToolErrors.requireHeapResult(ToolErrors.snapshotUnavailableMessage("probe events"), session)
        // The cast assumes the stable id was registered by a probe event listing.
        val data = table.dataType as ProbeEventDataType
        val store = IEventDataStore.of(result.getContext())
        val backTraceTable = store.backTraces()
        val rootId = table.internalId
        var trace: BackTraceNode? = backTraceTable.find(rootId)
            ?: throw ToolException("no back trace found for expansionId $expandedId - re-run the probe.events query that produced it")
        val methodTable = store.methodTable()
        val writer = StringWriter()
        ZendeNoMcpServer.jsonMapper.createGenerator(writer).use { g ->
            g.writeStartObject()
            g.writeNumberProperty("expandedId", expandedId)
            g.writeStringProperty("subsystem", data.subsystem.title)
            g.writeArrayPropertyStart("backTrace")
            // Walks the parent links upward. The node whose parent is null is not written.
            while (trace?.parent() != null) { // parent == null is the root sentinel
                // Frames whose method cannot be described are skipped. A positive line number is
                // appended, as in "method:42".
                ProbeFilters.describeMethod(methodTable.getMethodDesc(trace.methodId()))?.let { method ->
                    g.writeString(
                        if (trace!!.lineNumber > 0) "$method:${trace!!.lineNumber}"
                        else method
                    )
                }
                // trace is a var captured by the lambda above, so the !! operators are needed
                // because Kotlin cannot smart-cast it.
                trace = trace.parent()
            }
            g.writeEndArray()
            g.writeEndObject()
        }
        // The written JSON is parsed back into a JsonNode for the caller.
        return parseObjectDataset(writer.toString())
    }
}
