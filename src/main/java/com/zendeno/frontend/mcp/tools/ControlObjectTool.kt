package com.zendeno.frontend.mcp.tools

import com.ejt.framework.util.EventCollector
import com.ejt.framework.util.PatternCompiler
import com.zendeno.agent.probe.event.RecordingMode
import com.zendeno.agent.probe.event.UncollectedRecord
import com.zendeno.agent.probe.spec.LeakProbeSpec
import com.zendeno.core.probe.ControlObject
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.ToolErrors
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.getIntInRange
import com.zendeno.frontend.mcp.support.writeNonBlankString
import com.zendeno.frontend.mcp.support.writeNumberField
import com.zendeno.frontend.mcp.support.writeValueField
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.JsonNode
import java.io.StringWriter

/**
 * Lists probe control objects (open/close resources such as jdbc connections, files or sockets).
 *
 * Results are selected by `state`:
 *  - `open` (default): objects that were opened but not closed, earliest open first
 *  - `closed`: objects that were closed, latest close first
 *  - `all`: open and closed objects
 *  - `collectedWithoutClose`: connections that the jdbc probe saw garbage collected without a close
 *
 * `text`/`matchMode`/`ignoreCase` match the name and the additional columns. Each entry carries
 * an `openExpansionId`.
 */
internal object ControlObjectTool {
    /** Default cap on returned objects. */
    const val DEFAULT_MAX_OBJECTS: Int = 200

    /** Hard upper bound for maxObjects. */
    const val MAX_OBJECTS_LIMIT: Int = 2000

    /** `open` - objects opened but never closed (the leak candidates). Default. */
    const val STATE_OPEN: String = "open"
    /** `closed` - objects that were closed. */
    const val STATE_CLOSED: String = "closed"
    /** `all` - every matching object. */
    const val STATE_ALL: String = "all"
    /** `collectedWithoutClose` - connections garbage collected without a close. */
    const val STATE_COLLECTED_WITHOUT_CLOSE: String = "collectedWithoutClose"

    /** Accepted `state` values. */
    val STATES: List<String> = listOf(STATE_OPEN, STATE_CLOSED, STATE_ALL, STATE_COLLECTED_WITHOUT_CLOSE)

    /** Advanced probeConfig JSON that turns the jdbc connection-leak recording on. */
    const val PROBE_CONFIG_HINT: String = """recordingConfig.advanced.probeConfig {"jdbc": {"recordSpecial": true}}"""

    /** Hint shown when no jdbc leak data was recorded. */
    const val LEAK_RECORDING_OFF_HINT: String =
        "jdbc leak recording is off by default - record with attach or prepare_profiling " +
            "and recordingConfig.advanced.probeConfig {\"jdbc\": {\"recordSpecial\": true}}, or " +
            "load a snapshot recorded with connection leak tracking"

    /** Reads and validates the arguments (parsing lives in [getIntInRange]), runs the query. */
    fun listControlObjects(args: Map<*, *>, session: Session): JsonNode {
        val subsystem = args["subsystem"]?.toString()
        val maxObjects = getIntInRange(args, "maxObjects", DEFAULT_MAX_OBJECTS, MAX_OBJECTS_LIMIT)
        return runTool(
            session,
            ToolErrors.snapshotUnavailableMessage("probe control objects"),
            ProbeEvents.resolveSubsystem(subsystem, session),
            ProbeView.CONTROL_OBJECTS,
            maxObjects,
            describeUsedArgs(args),
        ) { runQuery(args, maxObjects, it) }
    }

    private fun describeUsedArgs(args: Map<*, *>): String =
        joinKeys(args, "state", "text", "matchMode", "ignoreCase")

    /** Hint shown when no control objects were recorded. */
    fun describeControlObjects(): String =
        "recorded probe control objects: only probes with open/close resources record them (jdbc connections, " +
            "files, sockets, processes) - record such a probe with attach or prepare_profiling, or load a " +
            "snapshot that contains control object data"

    private fun buildControlObjectsJson(query: ControlObjectQuery): String {
        // The collectedWithoutClose view lists leak records instead of control objects.
        if (query.collectedOnly) return buildLeakedControlObjectsJson(query)

        // Both collectors get the same cap (query.maxObjects) as
        // separate instances, so `all` can return up to twice maxObjects entries, open ones
        // followed by closed ones.
        val openCollector = EventCollector(compareBy<ControlObject> { it.getOpenTime() }, null, query.maxObjects)
        val closedCollector = EventCollector(compareByDescending<ControlObject> { it.getCloseTime() }, null, query.maxObjects)
        // openCount and closedCount count every event the store reports, before the state and text
        // filters. Only matchedCount reflects the filters.
        var openEvents = 0L
        var closedEvents = 0L
        var counted = 0L

        query.dataStore.forEachControlObject(
            query.probeName,
            false, null,
            { false },
            { openEvent ->
                openEvents++
                query.updateLatestTime(openEvent)
                // A match is counted even when the collector's cap drops it, which is what makes
                // matchedCount larger than the returned list.
                if (query.includeOpen && query.matchesObject(openEvent)) {
                    counted++
                    openCollector.add(openEvent)
                }
            },
            { closeEvent ->
                closedEvents++
                query.updateLatestTime(closeEvent)
                if (query.includeClosed && query.matchesObject(closeEvent)) {
                    counted++
                    closedCollector.add(closeEvent)
                }
            },
            null
        )

        // Sorting again fixes the documented order: open objects by earliest open, closed objects
        // by latest close.
        val openHits = openCollector.getItems().sortedBy { it.getOpenTime() }
        val closedHits = closedCollector.getItems().sortedByDescending { it.getCloseTime() }
        // Only used for the expansion lookup and the truncation check. The writer still emits
        // openHits and closedHits in separate loops.
        val returned = openHits + closedHits

        // Expansion ids of all returned objects, looked up in one pass.
        val expansionIds = query.findExpansionIds(returned.mapTo(HashSet()) { it.getId() })
        // End time for objects that are still open.
        val endTime = query.resolveEndTime()

        val writer = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { gen ->
            gen.writeStartObject()
            gen.writeNumberProperty("openCount", openEvents)
            gen.writeNumberProperty("closedCount", closedEvents)
            // Reading leakedRecords triggers its lazy load here, even for the open and closed
            // states. The count is only written when the probe has leak records.
            if (query.leakedRecords.isNotEmpty()) {
                gen.writeNumberProperty("collectedWithoutCloseCount", query.leakedRecords.size)
            }
            gen.writeNumberProperty("matchedCount", counted)
            // truncated appears only when some matches were dropped by the cap. It is absent
            // otherwise, never written as false.
            if (counted > returned.size) {
                gen.writeBooleanProperty("truncated", true)
            }

            gen.writeArrayPropertyStart("objects")
            for (openObject in openHits) writeControlObject(gen, query, openObject, false, expansionIds, endTime)
            for (closedObject in closedHits) writeControlObject(gen, query, closedObject, true, expansionIds, endTime)
            gen.writeEndArray()
            gen.writeEndObject()
        }
        return writer.toString()
    }

    /**
     * Query state for one control object request. Init validates `state` and checks that the
     * requested data was recorded before any query runs.
     */
    private class ControlObjectQuery(context: SessionDataProvider, args: Map<*, *>, val maxObjects: Int) :
        ProbeDataset(context, args) {

        private val matchers = ProbeEvents.buildMatchers(args)
        val dataNames: List<String> = probe.additionalControlObjectData.map { ProbeEvents.lowercaseFirst(it.getName()) }
        /** Column names of the extra `UncollectedRecord.getSpecialValue(i)` values. */
        val specialNames: List<String> = (probe.specialEventMetaData.firstOrNull()?.getColumns() ?: emptyList())
            .map { ProbeEvents.lowercaseFirst(it.getName()) }
        /** Probes without a leak recording yield an empty list here. */
        val leakedRecords: List<UncollectedRecord> by lazy { collectLeakedRecords() }
        /** Number of configured sum-name columns (>= 1) - each object stores one slot per column. */
        val sumNameCount: Int = maxOf(1, probe.sumNames.size)
        /** Latest open/close time seen, the fallback end time for open objects. */
        private var latestTime = Long.MIN_VALUE

        /** True means the matching open objects enter the result. */
        val includeOpen: Boolean
        /** True means the matching closed objects enter the result. */
        val includeClosed: Boolean
        /** True for the `collectedWithoutClose` leak view (record list instead of open/close objects). */
        val collectedOnly: Boolean

        init {
            // A missing or blank `state` falls back to `open`, and any other value is rejected
            // before any data is loaded or queried.
            when (val state = (args["state"]?.toString())?.takeIf { it.isNotBlank() } ?: STATE_OPEN) {
                STATE_COLLECTED_WITHOUT_CLOSE -> {
                    // Only probes with special event meta data have a leak recording.
                    if (probe.specialEventMetaData.isEmpty()) {
                        // Checked first, so a probe without a leak recording fails with this
                        // message rather than with the generic not-recorded hint.
                        throw ToolException(
                            "'$STATE_COLLECTED_WITHOUT_CLOSE' is not available for subsystem ${subsystem.title} - " +
                                "it has no leak recording, currently only the jdbc probe tracks connections " +
                                "garbage collected without close"
                        )
                    }
                    includeOpen = false
                    includeClosed = false
                    collectedOnly = true
                }
                STATE_CLOSED -> { includeOpen = false; includeClosed = true; collectedOnly = false }
                STATE_OPEN -> { includeOpen = true; includeClosed = false; collectedOnly = false }
                STATE_ALL -> { includeOpen = true; includeClosed = true; collectedOnly = false }
                else -> throw ToolException(
                    "'state' must be one of ${STATES.joinToString(", ")}"
                )
            }
            // The leak view either loads the invocation tree for the subsystem or, when that is
            // impossible, requires leak data to have been recorded.
            if (collectedOnly) {
                if (context.getSession().canLoadInvocationTree(subsystem)) {
                    context.loadInvocationTree(subsystem)
                } else {
                    requireRecorded(
                        context.getSession().probeLeaks,
                        LEAK_RECORDING_OFF_HINT,
                        "leak data"
                    )
                }
            } else {
                // Control objects are prepared before their state is checked, so requireRecorded
                // sees the state after preparation.
                context.getSession().prepareControlObjects(probeName)
                requireRecorded(context.getSession().probeControlObjects, describeControlObjects(), "control objects")
            }
        }

        /** Sum-name column label for a [metaDataIndex], or null. */
        fun getSumName(metaDataIndex: Int): String? = eventMetaData.getSumNameLabels()?.getOrNull(metaDataIndex)

        /**
         * Maps each of the given control object ids to the first non-zero expansion id recorded
         * for it.
         */
        fun findExpansionIds(controlObjectIds: Set<Int>): Map<Int, Int> {
            // An empty id set or a subsystem without expansions skips the full event scan.
            if (controlObjectIds.isEmpty() || subsystem !in context.getSession().getExpansionSubsystems()) return emptyMap()
            val result = HashMap<Int, Int>()
            dataStore.forEach(probeName, null, false) { event ->
                if (event.getType() == 1 && event.getControlObjectId() in controlObjectIds) {
                    // Events that are not UncollectedRecord instances yield 0, which the next
                    // check discards.
                    val expansionId = (event as? UncollectedRecord)?.getExpansionId() ?: 0
                    if (expansionId != 0) {
                        // putIfAbsent keeps the first non-zero expansion id in scan order, and
                        // later events for the same object are ignored.
                        result.putIfAbsent(event.getControlObjectId(), expansionId)
                    }
                }
            }
            return result
        }

        /** Matches the record's name and special columns against the text filter. */
        fun matchesRecord(record: UncollectedRecord): Boolean {
            // Without a text filter every record matches. The same holds for matchesObject.
            val compiledMatchers = matchers ?: return true
            if (PatternCompiler.matches(record.getName()?.toString(), compiledMatchers)) return true
            for (column in specialNames.indices) {
                val value = record.getSpecialValue(column)
                if (PatternCompiler.matches(value?.toString(), compiledMatchers)) return true
            }
            return false
        }

        /** Matches the object's name and additional columns against the text filter. */
        fun matchesObject(controlObject: ControlObject): Boolean {
            val compiledMatchers = matchers ?: return true
            if (PatternCompiler.matches(controlObject.getName(), compiledMatchers)) return true
            for (column in dataNames.indices) {
                val value = controlObject.getAdditionalData(column)
                if (PatternCompiler.matches(value?.toString(), compiledMatchers)) return true
            }
            return false
        }

        /** Tracks the newest open/close timestamp (fallback end time for still-open objects). */
        fun updateLatestTime(controlObject: ControlObject) {
            // Both times are compared because an object may have only its open time set, and the
            // larger one wins.
            latestTime = maxOf(latestTime, maxOf(controlObject.getOpenTime(), controlObject.getCloseTime()))
        }

        /** End time for objects that are still open: the last recorded timestamp, else the newest
         * observed object time, else the converter's end time. */
        fun resolveEndTime(): Long =
            findLastTimestamp() ?: latestTime.takeIf { it != Long.MIN_VALUE } ?: snapshotRange.getEndTime()

        /** Jdbc connections the jdbc probe detected as garbage collected without a close. */
        private fun collectLeakedRecords(): List<UncollectedRecord> {
            val loadedData = dataStore.getProbeData(probeName)
            val probeSpec = loadedData?.getSpec() as? LeakProbeSpec
            val leakEvents = probeSpec?.getLeakEvents() ?: emptyList()
            // Leak records have type 11.
            return leakEvents.filter { it.getType() == 11 }
        }
    }

    /** Per-object age in seconds: a still-open object runs until [endTime], a closed one until
     * its close. Negative differences are clamped to 0. */
    private fun writeControlObject(
        gen: JsonGenerator,
        query: ControlObjectQuery,
        controlObject: ControlObject,
        closed: Boolean,
        controlObjectExpansions: Map<Int, Int>,
        endTime: Long
    ) {
        gen.writeStartObject()
        // Ids are written as long numbers.
        gen.writeNumberProperty("controlObjectId", controlObject.getId().toLong())
        writeNonBlankString(gen, "name", controlObject.getName())
        gen.writeStringProperty("state", if (closed) STATE_CLOSED else STATE_OPEN)
        writeNumberField(gen, "openSeconds", query.seconds(controlObject.getOpenTime()))
        // A still-open object is aged up to the shared endTime from resolveEndTime, not up to its
        // own close time.
        val closeTimestamp = if (closed) controlObject.getCloseTime() else endTime
        // The age uses raw timestamp differences divided by 1e6, while openSeconds and
        // closeSeconds go through query.seconds. For example, an open at 2_000_000 with endTime
        // 5_500_000 gives 3.5 seconds.
        val durationMicros = closeTimestamp - controlObject.getOpenTime()
        // An endTime earlier than the open time (possible with the fallbacks) would give a
        // negative age, so it is clamped to 0.
        writeNumberField(gen, "ageSeconds", maxOf(0.0, durationMicros / 1e6))
        if (closed) {
            writeNumberField(gen, "closeSeconds", query.seconds(controlObject.getCloseTime()))
        }
        query.getSumName(controlObject.getSumNameIndex())?.let { sumName ->
            gen.writeStringProperty("type", sumName)
        }
        // Events recorded with the object = the sum over all sum-name columns.
        var events = 0L
        var timeMicros = 0L
        var throughput = 0L
        // sumNameCount is at least 1, so slot 0 is always read even when no sum names are
        // configured. Slots without counters are skipped.
        for (index in 0 until query.sumNameCount) {
            val counters = controlObject.getCounters(index) ?: continue
            events += counters.getCount()
            timeMicros += counters.getTime()
            throughput += counters.getThroughput()
        }
        gen.writeNumberProperty("eventCount", events)
        gen.writeNumberProperty("totalMicros", timeMicros)
        // Throughput is summed in every mode but only written in THROUGHPUT recording mode.
        if (query.eventMetaData.getRecordingMode() == RecordingMode.THROUGHPUT) {
            gen.writeNumberProperty("throughput", throughput)
        }
        for (column in query.dataNames.indices) {
            // Additional data is written under the lowercased column names built in dataNames, one
            // field per column.
            writeValueField(gen, query.dataNames[column], controlObject.getAdditionalData(column))
        }
        // 0 when no recorded expansion points at this id.
        ExpansionWriter.writeOptionalNumber(
            gen, query, controlObjectExpansions[controlObject.getId()] ?: 0, "openExpansionId"
        )
        gen.writeEndObject()
    }

    private fun runQuery(
        args: Map<*, *>,
        maxObjects: Int,
        context: SessionDataProvider
    ): String = buildControlObjectsJson(ControlObjectQuery(context, args, maxObjects))

    /** Leaked-state entry: the connection name, the age, the extra special columns and the
     * opener's expansionId. */
    private fun writeLeakedRecord(
        gen: JsonGenerator,
        query: ControlObjectQuery,
        record: UncollectedRecord
    ) {
        gen.writeStartObject()
        writeNonBlankString(gen, "name", record.getName()?.toString())
        gen.writeStringProperty("state", STATE_COLLECTED_WITHOUT_CLOSE)
        writeNumberField(gen, "openSeconds", query.seconds(record.getOpenTime()))
        // The record age is treated as microseconds like the open/close difference, and negative
        // values are clamped to 0.
        writeNumberField(gen, "ageSeconds", maxOf(0.0, record.getAge() / 1e6))
        for (special in query.specialNames.indices) {
            writeValueField(gen, query.specialNames[special], record.getSpecialValue(special))
        }
        ExpansionWriter.writeOptionalNumber(gen, query, record.getExpansionId(), "openExpansionId")
        gen.writeEndObject()
    }

    private fun buildLeakedControlObjectsJson(query: ControlObjectQuery): String {
        // The leak view uses the same cap and the same earliest-open-first order as the open
        // state.
        val collector = EventCollector(compareBy<UncollectedRecord> { it.getOpenTime() }, null, query.maxObjects)
        var counted = 0L
        for (record in query.leakedRecords) {
            if (!query.matchesRecord(record)) continue
            counted++
            collector.add(record)
        }
        val hits = collector.getItems().sortedBy { it.getOpenTime() }

        val writer = StringWriter()
        ZendeNoMcpServer.instance.jsonMapper.createGenerator(writer).use { gen ->
            gen.writeStartObject()
            // The total counts every leak record before the text filter, while matchedCount counts
            // only the matches.
            gen.writeNumberProperty("collectedWithoutCloseCount", query.leakedRecords.size)
            gen.writeNumberProperty("matchedCount", counted)
            if (counted > hits.size) {
                gen.writeBooleanProperty("truncated", true)
            }
            gen.writeArrayPropertyStart("objects")
            for (record in hits) writeLeakedRecord(gen, query, record)
            gen.writeEndArray()
            gen.writeEndObject()
        }
        return writer.toString()
    }
}
