package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.support.AllocDataType
import com.zendeno.frontend.mcp.support.HeapQueryType
import com.zendeno.frontend.mcp.support.NoTarget
import com.zendeno.frontend.mcp.support.PerformanceDataType
import com.zendeno.frontend.mcp.support.ProbeEventDataType
import com.zendeno.frontend.mcp.support.Session
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.frontend.mcp.support.ViewMode
import com.zendeno.frontend.mcp.support.getLongValue
import tools.jackson.databind.JsonNode

/**
 * The datasets: their [datasetNames], the argument names taken from [ArgumentNames],
 * and the [fetchDataset] queries.
 */
object DatasetRegistry {

    // dataset names
    const val PERFORMANCE_HOTSPOTS = "performance.hotspots"
    const val PERFORMANCE_CALL_TREE = "performance.callTree"
    const val HEAP_CLASSES = "heap.classes"
    const val HEAP_BIGGEST_OBJECTS = "heap.biggestObjects"
    const val HEAP_INSTANCES = "heap.instances"
    const val HEAP_SIZES = "heap.sizes"
    const val HEAP_OBJECT_COUNTS = "heap.objectCounts"
    const val HEAP_INSPECTIONS = "heap.inspections"
    const val ALLOCATION_HOTSPOTS = "allocation.hotspots"
    const val ALLOCATION_CALL_TREE = "allocation.callTree"
    const val HEAP_ALLOCATION_HOTSPOTS = "heap.allocationHotspots"
    const val HEAP_ALLOCATION_CALL_TREE = "heap.allocationCallTree"
    const val HEAP_INSPECTION_RESULT = "heap.inspectionResult"
    const val TELEMETRY_LIST = "telemetry.list"
    const val TELEMETRY_SERIES = "telemetry.series"
    const val MONITOR_STATS = "monitor.stats"
    const val MONITOR_TIMELINE = "monitor.timeline"
    const val MONITOR_HISTORY = "monitor.history"
    const val MONITOR_GRAPH = "monitor.graph"
    const val MONITOR_CURRENT = "monitor.current"
    const val MBEAN_SNAPSHOTS = "mbean.snapshots"
    const val PERFORMANCE_OUTLIERS = "performance.outliers"
    const val THREADS_LIST = "threads.list"
    const val THREADS_DUMPS = "threads.dumps"
    const val PROBE_EVENTS = "probe.events"
    const val PROBE_EVENT_HISTOGRAM = "probe.eventHistogram"
    const val PROBE_EVENT_TIMELINE = "probe.eventTimeline"
    const val PROBE_CONTROL_OBJECTS = "probe.controlObjects"
    const val GC_COLLECTIONS = "gc.collections"
    const val JAVASCRIPT_ORIGINS = "javascript.origins"
    const val COMPLEXITY_METHODS = "complexity.methods"

    // drill-down operation signatures
    const val EXPAND_SIGNATURE = "expand(expansionId)"
    const val RETAINED_SIGNATURE = "retained(id)"
    const val INCOMING_OUTGOING_SIGNATURE = "incoming(id)/outgoing(id)"
    const val PATH_TO_ROOT_SIGNATURE = "pathToRoot(id)"
    const val PREVIEW_SIGNATURE = "preview(id)"

    // drill-down operations and argument names
    const val EXPAND = "expand"
    const val RETAINED = "retained"
    const val SUBSYSTEM = "subsystem"
    const val THREAD_STATUS = "threadStatus"
    const val METRIC = "metric"
    const val AGGREGATION = "aggregation"
    const val THREAD = "thread"
    const val THREAD_GROUP = "threadGroup"
    const val GROUP = "group"
    const val CLASS = "class"
    const val LIMIT = "limit"
    const val INSPECTION = "inspection"
    const val FIELD = "field"
    const val OP = "op"
    const val VALUE = "value"
    const val FROM = "from"
    const val TO = "to"
    const val IGNORE_CASE = "ignoreCase"
    const val GENERATION = "generation"
    const val TELEMETRY = "telemetry"
    const val LINE = "line"
    const val MAX_POINTS = "maxPoints"
    const val GROUP_BY = "groupBy"
    const val EVENT_TYPE = "eventType"
    const val MONITOR_ID = "monitorId"
    const val THREAD_ID = "threadId"
    const val MIN_DURATION_MICROS = "minDurationMicros"
    const val SNAPSHOT = "snapshot"
    const val MIN_MAX_MICROS = "minMaxMicros"
    const val MIN_COUNT = "minCount"
    const val FILTER_SCRIPT = "filterScript"
    const val FILTER_PATH = "filterPath"
    const val GROUP_SCRIPT = "groupScript"
    const val SET = "set"
    const val TEXT = "text"
    const val MATCH_MODE = "matchMode"
    const val TYPES = "types"
    const val SORT = "sort"
    const val MAX_EVENTS = "maxEvents"
    const val MIN_MICROS = "minMicros"
    const val MAX_MICROS = "maxMicros"
    const val COLUMN = "column"
    const val MAX_BUCKETS = "maxBuckets"
    const val CONTROL_OBJECT_ID = "controlObjectId"
    const val STATE = "state"
    const val MAX_OBJECTS = "maxObjects"
    const val SCOPE = "scope"
    /**
     * This list sets the order of [datasetNames]. expand and retained are dispatched by
     * fetchDataset but left out here, so they are not listed as datasets.
     */
    private val DATASET_NAMES = listOf(
        PERFORMANCE_HOTSPOTS, PERFORMANCE_CALL_TREE,
        ALLOCATION_HOTSPOTS, ALLOCATION_CALL_TREE,
        HEAP_CLASSES, HEAP_BIGGEST_OBJECTS, HEAP_INSTANCES, HEAP_SIZES, HEAP_OBJECT_COUNTS,
        HEAP_INSPECTIONS, HEAP_INSPECTION_RESULT, HEAP_ALLOCATION_HOTSPOTS, HEAP_ALLOCATION_CALL_TREE,
        TELEMETRY_LIST, TELEMETRY_SERIES,
        MONITOR_STATS, MONITOR_TIMELINE, MONITOR_HISTORY, MONITOR_GRAPH, MONITOR_CURRENT, MBEAN_SNAPSHOTS,
        PERFORMANCE_OUTLIERS, THREADS_LIST, THREADS_DUMPS,
        PROBE_EVENTS, PROBE_EVENT_HISTOGRAM, PROBE_EVENT_TIMELINE, PROBE_CONTROL_OBJECTS,
        GC_COLLECTIONS, JAVASCRIPT_ORIGINS, COMPLEXITY_METHODS
    )
    /**
     * Built once when the object initializes. mergeArgs checks every per-dataset key against it.
     */
    private val ARG_NAMES = ArgumentNames.names().toSet()

    /** All dataset names. */
    val datasetNames: List<String>
        get() = DATASET_NAMES

    /** All heap inspection ids. */
    val inspectionNames: List<String>
        get() = HeapInspections.inspectionIds

    /** The packageFilter arg; blank or "*" maps to null. */
    fun getPackageFilter(args: Map<*, *>): String? =
        getStringArg(args, "packageFilter")

    /**
     * The payloadFilter entries to scope a query by - or null (unbounded) when unset, empty or
     * the single "*" placeholder. Accepts a list of names, or a single comma separated string.
     */
    fun getPayloadFilter(args: Map<*, *>): List<String>? {
        // An absent key and an explicit null value both mean no filter.
        val value = args["payloadFilter"] ?: return null
        // Null list elements become empty strings, which the blank filter below drops.
        val entries = if (value is List<*>) value.map { it?.toString() ?: "" }
        else value.toString().split(",")
        // the filter may be multi-entry; only the single-entry "*" form is unset
        val names = entries.map { it.trim() }.filter { it.isNotEmpty() }
        // For example, "a, b" gives [a, b], and " * " and " , " both give null. "*,a" keeps both
        // entries as [*, a], since only a lone "*" means unset.
        return if (names.singleOrNull() == "*") null else names.takeIf { it.isNotEmpty() }
    }

    /**
     * Reads [key] from [args] as a String, or null when absent, blank or "*". A list value is
     * joined into comma separated form, with null elements as empty strings.
     */
    private fun getStringArg(args: Map<*, *>, key: String): String? {
        val value = args[key]
        // A list is joined before trimming, so ["a", null] becomes "a," and [null] becomes an
        // empty string, which maps to null.
        val text = if (value is List<*>) value.joinToString(",") { it?.toString() ?: "" } else value?.toString()
        // Trimming comes first, so " * " also counts as the placeholder.
        return text?.trim()?.takeUnless { it.isBlank() || it == "*" }
    }

    /** Dispatches [dataset] to its query; [baseline] is passed on to the performance queries and expansions. */
    fun fetchDataset(dataset: String, args: Map<*, *>, context: Session, baseline: Session?): JsonNode {
        // Matching is exact and case-sensitive, and an unmatched name throws a ToolException.
        return when (dataset) {
            // Only the performance queries and expand receive baseline. The allocation queries
            // below always get null.
            PERFORMANCE_HOTSPOTS, PERFORMANCE_CALL_TREE -> PerformanceQuery.run(dataset, args, context, baseline)
            ALLOCATION_HOTSPOTS -> AllocationReports.queryAllocation(ViewMode.HOTSPOTS, args, context, null)
            ALLOCATION_CALL_TREE -> AllocationReports.queryAllocation(ViewMode.TREE, args, context, null)
            HEAP_CLASSES -> HeapSizeTools.queryHeap(HeapQueryType.CLASSES, args, context)
            HEAP_BIGGEST_OBJECTS -> HeapSizeTools.queryHeap(HeapQueryType.BIGGEST_OBJECTS, args, context)
            HEAP_INSTANCES -> HeapSizeTools.getInstances(args, context)
            HEAP_SIZES -> HeapSizeTools.getSizes(args, context)
            // This is the same query as heap.classes, differing only in jfrObjectCounts = true.
            HEAP_OBJECT_COUNTS -> HeapSizeTools.queryHeap(HeapQueryType.CLASSES, args, context, jfrObjectCounts = true)
            HEAP_INSPECTIONS -> HeapInspections.describeInspections()
            HEAP_INSPECTION_RESULT -> HeapInspections.runInspection(args, context)
            HEAP_ALLOCATION_HOTSPOTS -> AllocationReports.queryHeapAllocation(ViewMode.HOTSPOTS, args, context, null)
            HEAP_ALLOCATION_CALL_TREE -> AllocationReports.queryHeapAllocation(ViewMode.TREE, args, context, null)
            TELEMETRY_LIST -> TelemetryTool.listTelemetry(context)
            TELEMETRY_SERIES -> TelemetryTool.querySeries(args, context)
            MONITOR_STATS -> MonitorTools.monitorStats(args, context)
            MONITOR_TIMELINE -> MonitorTools.monitorTimeline(args, context)
            MONITOR_HISTORY -> MonitorTools.monitorHistory(args, context)
            MONITOR_GRAPH -> MonitorTools.monitorGraph(args, context)
            MONITOR_CURRENT -> MonitorTools.currentMonitors(context)
            MBEAN_SNAPSHOTS -> MBeanTool.execute(args, context)
            PERFORMANCE_OUTLIERS -> PerformanceOutliers.performanceOutliers(args, context)
            THREADS_LIST -> ThreadListing.listThreads(args, context)
            THREADS_DUMPS -> ThreadDumpExporter.listDumps(context)
            PROBE_EVENTS -> ProbeEvents.queryEvents(args, context)
            PROBE_EVENT_HISTOGRAM -> ProbeEvents.queryHistogram(args, context)
            PROBE_EVENT_TIMELINE -> ProbeEvents.queryTimeline(args, context)
            PROBE_CONTROL_OBJECTS -> ControlObjectTool.listControlObjects(args, context)
            GC_COLLECTIONS -> GcCollectionsTool.execute(context)
            JAVASCRIPT_ORIGINS -> OriginsTool.listOrigins(args, context)
            COMPLEXITY_METHODS -> ComplexityTool.execute(context)
            EXPAND -> expandById(args, context, baseline)
            RETAINED -> HeapSizeTools.getRetained(args, context)
            else -> throw ToolException("unknown dataset: $dataset, see the datasets list in check_status")
        }
    }

    /**
     * The drill step behind `expand(expansionId)`: the data type the expansion id was issued under
     * selects the handler - a performance expansion, an allocation expansion, a probe event
     * expansion, or a single thread dump.
     */
    private fun expandById(args: Map<*, *>, context: Session, baseline: Session?): JsonNode {
        // The expansion id is read from the "id" key, not "expansionId". A missing value throws
        // with an example of the expected args.
        val expansionId = getLongValue(args, "id")
            ?: throw ToolException("'id' not provided in args - pass args like {\"id\": 1} with an expansionId from a previous performance.hotspots, performance.callTree, allocation, probe.events, probe.controlObjects or threads.dumps query")
        val expansion = context.lookup(expansionId)
        // The type checks run in order and the first match wins. NoTarget expansions are handled
        // as thread dumps keyed by internalId, and any other data type throws.
        return when (val dataType = expansion.dataType) {
            is PerformanceDataType -> PerformanceQuery.render(expansionId, expansion.internalId, dataType, context, baseline)
            is AllocDataType -> AllocationReports.expandCallers(expansionId, context)
            is ProbeEventDataType -> ProbeEvents.expandBackTrace(expansionId, expansion, context)
            is NoTarget -> ThreadDumpExporter.getDump(expansion.internalId, context)
            else -> throw ToolException("expand(expansionId) takes an expansionId from a performance.hotspots, performance.callTree, allocation, probe.events, probe.controlObjects or threads.dumps query")
        }
    }

    /**
     * Merges the per-dataset [args] with the [ArgumentNames] entries of the shared [base] map,
     * rejecting per-dataset arg names outside the [ArgumentNames] set. Base values win over
     * per-dataset values of the same name.
     */
    fun mergeArgs(base: Map<*, *>, args: Map<*, *>): Map<*, *> {
        // Because this is a HashMap, the merged map keeps no key order.
        val merged = HashMap<Any, Any?>()

        // the per-dataset args - every supplied key must be a known arg
        for ((key, value) in args.entries) {
            // Null keys and null values are skipped before the name check, so they never raise the
            // unknown-arg error.
            if (key == null || value == null) continue
            val name = key.toString()
            if (name !in ARG_NAMES) {
                // The message lists every valid name, sorted, so a caller can correct the key.
                throw ToolException("unknown arg '$name' - valid args: ${ARG_NAMES.sorted().joinToString(", ")}")
            }
            merged[name] = value
        }

        // copy the known arg names present in the shared base block
        for (name in ArgumentNames.names()) {
            // This loop runs after the per-dataset loop, so a base value overwrites the same-named
            // per-dataset value. For a name x in ArgumentNames, args {x: 10} with base {x: 5}
            // gives x = 5. Base entries outside ArgumentNames are ignored without an error, and
            // null base values leave the per-dataset value in place.
            base[name]?.let { merged[name] = it }
        }
        // All keys are String names from ArgumentNames.
        return merged
    }
}
