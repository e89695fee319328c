/*
 * Describes every dataset of the query tool and every jq builtin, either as JSON for the current
 * session or as one markdown page. DatasetOptions turns the facts of a session (recorded
 * subsystems, presence of a baseline, source flags) into availability booleans and note strings,
 * and most data-driven facts become false when a baseline is loaded. Each DatasetEntry holds
 * lambdas that read those options to produce its args, availability, requirement, inclusion and
 * row notes. writeDatasets evaluates these lambdas per entry into a datasets array, then writes a
 * builtins array from ToolRegistry using per-category availability and requirement maps.
 * buildMarkdown renders every entry with DEFAULT_OPTIONS, in which all sources are on.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.probes.ProbeDef
import com.zendeno.core.model.aggregation.AggregationType
import com.zendeno.frontend.mcp.support.SnapshotSession
import com.zendeno.frontend.mcp.support.Subsystem
import com.zendeno.frontend.mcp.support.ThreadStateFilter
import com.zendeno.frontend.mcp.support.ToolStateFilter
import com.zendeno.frontend.mcp.support.writeStringField
import tools.jackson.core.JsonGenerator

/**
 * Documentation catalog for the query datasets and jq builtins: dataset metadata, builtin
 * descriptions and the session-specific arguments and restrictions. Builtin descriptions and
 * categories live in [ToolRegistry].
 */
object DatasetDocs {

    /**
     * Appended verbatim to the descriptions of all four allocation datasets (allocation.hotspots,
     * allocation.callTree, heap.allocationHotspots and heap.allocationCallTree), so a change of
     * wording reaches all of them at once.
     */
    private const val SAMPLED_DATA_NOTE =
        "Sampled data: allocation events may be sampled by the source recording mechanism, " +
                "counts and bytes are estimates and small counts are unreliable."
    /**
     * Starts in lowercase and has no separator because it is the last fragment of a rows text, and
     * the callers put " - " in front of it. It closes the rows of both performance datasets and of
     * all four allocation datasets. Example: with aggregation set to class, a hotspot row is keyed
     * by the class name rather than by a method.
     */
    private const val ROLLUP_NOTE = "with aggregation, rollup rows use the level as the key " +
            "(class, package or component) instead of method"
    /**
     * Shared only by the rows texts of allocation.callTree and heap.allocationCallTree. Worked
     * number for the 1% rule: when a node of 10,000 bytes is expanded, a caller branch worth less
     * than 100 bytes is not listed and falls under the {capped, hiddenCallers} marker row that the
     * note describes.
     */
    private const val EXPAND_MARKER_NOTE =
        "in expand output, callers[] ends with a {capped, hiddenCallers} marker row when branches " +
                "were pruned (below 1% of the expanded value or beyond the row cap) and moreAvailable " +
                "replaces callers[] at the depth limit"
    /**
     * Lists the type values that mark non-method nodes. It is embedded only in the rows texts of
     * performance.hotspots and performance.callTree. The closing "absent on regular methods" tells
     * readers that a row without a type field is an ordinary method frame.
     */
    private const val NON_METHOD_NODE_NOTE =
        "type marks non-method nodes: url_split (HTTP server probe, method is \"HTTP: <url>\"), " +
                "rmi_split (\"RMI: <host>\"), kafka_split (\"KAFKA: <topic>\"), custom_split (custom probes), " +
                "method_split (split method scripts, configured with recordingConfig.advanced.splitMethods), " +
                "javascript_split (browser XHR call stacks, method is the JS origin description and splitId " +
                "joins to javascript.origins), execution_site (call site of a tracked async execution), " +
                "capped_split (split values beyond the splitting cap, merged - the warning field names the " +
                "remedy), consolidated (probe hotspots only: payloads beyond the hotspot payload cap, merged " +
                "by the agent into \"[Consolidated entries]\" - the warning field names the remedy); " +
                "absent on regular methods"
    /**
     * A val rather than a const because it joins the keys of ProbeEvents.matchModes when the
     * object is initialized, in that map's iteration order. Kotlin initializes object properties
     * in declaration order, so this has to stay above PROBE_EVENTS_ARGS, which interpolates it
     * during its own initialization; declared below it, the template would read an unset field and
     * print null. The default named in the text is fixed and is not derived from the map.
     */
    private val MATCH_MODE_ARG =
        "matchMode (optional, one of ${ProbeEvents.matchModes.keys.joinToString(", ")}, default contains)"
    /**
     * Appended with a trailing period to the descriptions of probe.eventHistogram and
     * probe.eventTimeline. It repeats the filter argument names listed in PROBE_EVENTS_ARGS, so
     * the two lists are kept in step by hand.
     */
    private const val PROBE_FILTER_NOTE =
        "The filter arguments of probe.events (from, to, minMicros, maxMicros, types, text, " +
                "matchMode, ignoreCase, threadId) apply globally before aggregation"
    /**
     * Built from AggregationType.entries in enum declaration order, each entry rendered through
     * aggregationName, so a new aggregation type shows up in the text without further changes. It
     * is read only by the args functions of the four allocation datasets, which run after
     * initialization; performanceArgs builds the same list inline.
     */
    private val AGGREGATION_ARG =
        "aggregation (optional, one of ${AggregationType.entries.joinToString(", ") { aggregationName(it) }}, " +
                "default method)"

    // requirement notes shared by the datasets and builtins of a category
    private const val PERFORMANCE_REQUIREMENT =
        "performance data: record cpu or probe subsystems, then check_status again"
    private const val CPU_THREADS_REQUIREMENT =
        "cpu performance data and thread data in a single-snapshot session: record or load " +
                "cpu data - heap dumps carry no thread attribution and snapshot comparisons " +
                "cannot attribute threads"
    /**
     * Reaches the heap dump datasets only through DatasetOptions.heapNoteText, which replaces it
     * with the baseline note in comparison sessions. The HEAP builtin category uses it directly
     * through datasetRequirements.
     */
    private const val HEAP_REQUIREMENT =
        "heap dump data: create one with create_heap_dump or load a snapshot that contains one"
    private const val ALLOCATION_REQUIREMENT =
        "allocation data: record allocations with attach or prepare_profiling " +
                "(\"recordingConfig\": {\"recordAllocations\": true}), or analyze a heap dump with allocation info"
    /**
     * Like the thread, monitor, MBean and thread dump requirements below, it is never written as
     * it stands here. DatasetOptions passes it through sourceNote, which returns the baseline note
     * instead whenever a baseline snapshot is loaded.
     */
    private const val TELEMETRY_REQUIREMENT =
        "telemetry data: recorded by default in ZendeNo sessions, " +
                "not in plain heap dumps or HPROF files"
    private const val THREAD_REQUIREMENT =
        "thread data: recorded in ZendeNo sessions and present in JFR recordings, " +
                "not available in plain heap dumps"
    private const val MONITOR_REQUIREMENT =
        "monitor data: record monitors with attach or prepare_profiling " +
                "(\"recordingConfig\": {\"recordMonitors\": true}), or load a snapshot that contains monitor recording"
    /**
     * Lists the three ways to obtain MBean snapshots. It is shown through mbeanNote, so in a
     * baseline session the baseline note replaces it.
     */
    private const val MBEAN_REQUIREMENT =
        "MBean snapshot data: take one with attached_action action mbeanSnapshot in a live session " +
                "before stopping the recording, configure an mbeanSnapshot action in " +
                "recordingConfig.triggers of attach or prepare_profiling, or load a snapshot that contains one"
    private const val THREAD_DUMP_REQUIREMENT =
        "thread dump data: capture thread dumps with a threadDump action in recordingConfig.triggers " +
                "of attach or prepare_profiling, take one with attached_action action threadDump in a " +
                "live session before stopping the recording, or load a snapshot that contains thread dumps"
    /**
     * Returned by outliersRequirement for performance.outliers without going through sourceNote. A
     * baseline session therefore still sees this recording instruction, although hasOutliers is
     * false there.
     */
    private const val INSTRUMENTATION_REQUIREMENT =
        "CPU data recorded with instrumentation: record with " +
                "recordingConfig.advanced.methodCallRecordingType 'instrumentation', or load a snapshot recorded that way"
    /**
     * Despite its name, it is also returned as the args text of datasets that take no arguments.
     * buildMarkdown compares args with the literal "none" to drop the Args line, so changing this
     * value would make every such dataset print an Args line. The JSON catalog writes the word as
     * the args value.
     */
    private const val NONE_REQUIREMENT = "none"

    // argument fragments shared between datasets
    private val PERFORMANCE_ARGS_PROVIDER: (DatasetOptions) -> String = ::performanceArgs
    /**
     * A const val, so the other const strings can interpolate it at compile time; heap.instances
     * and heap.sizes share it. Example of the numeric form: op equals with from 10 and to 20
     * selects values inside that range.
     */
    private const val VALUE_FILTER_ARG =
        "value filter (optional): field is a field path like customer.name or orders[].id, op is one of " +
                "contains, startsWith, endsWith, equals, regexp (string fields), null, nonNull (object fields) " +
                "or equals with from and to for a numeric range, value is the comparison value, ignoreCase " +
                "(optional boolean) for string comparisons"
    /**
     * Used as the last fragment of HEAP_INSTANCES_ARGS and as a middle fragment of
     * HEAP_SIZES_ARGS. It points to the heap-scripts resource rather than repeating the script API
     * here.
     */
    private const val FILTER_SCRIPT_ARG =
        "filterScript (optional): a Java script per object for predicates the value filter cannot express, " +
                "filterPath (optional) navigates a field path before the script runs - read the " +
                "zendeno://api/heap-scripts resource for the script API"
    /**
     * Argument text of heap.instances; heapInstancesArgs appends the session's generation note
     * after it. The value filter is marked as class-only, while filterScript carries no such
     * restriction.
     */
    private const val HEAP_INSTANCES_ARGS =
        "class (required top-level parameter, a name from heap.classes) or set (an object set " +
                "from a previous heap result), limit (optional integer, default 200, max 2000), " +
                "$VALUE_FILTER_ARG (only with class), " +
                FILTER_SCRIPT_ARG
    /**
     * Argument text of heap.sizes: class with its filters, or, after the dash, the set parameter
     * as the alternative. heapSizesArgs appends the generation note at the very end, after the set
     * clause.
     */
    private const val HEAP_SIZES_ARGS =
        "class (required top-level parameter, a name from heap.classes), " +
                "$VALUE_FILTER_ARG, " +
                FILTER_SCRIPT_ARG +
                " - or set (optional top-level parameter, an object set from " +
                "a previous heap result) for the size analysis of that set"
    /**
     * Shared by heap.allocationHotspots and heap.allocationCallTree, each of which appends
     * AGGREGATION_ARG after it. Both parameters are listed as optional restrictions of the
     * analysis.
     */
    private const val HEAP_SCOPE_ARGS =
        "class or packageFilter (optional top-level parameters, restrict the analysis to one class or package)"
    /**
     * Base time window fragment, reused by TIME_WINDOW_POINTS_ARGS, PROBE_EVENTS_ARGS and the
     * monitor stats, history and graph arguments. Example: from 30 and to 90 restricts a query to
     * the minute that starts 30 seconds after recording start.
     */
    private const val TIME_WINDOW_ARGS = "from and to (optional, time window in seconds since recording start)"
    /**
     * Used by telemetry.series (through TELEMETRY_ARGS) and by monitor.timeline. With the default
     * of 120 points over a 600 second window, each equal-width point covers 5 seconds; the maximum
     * of 500 points brings that down to 1.2 seconds.
     */
    private const val TIME_WINDOW_POINTS_ARGS =
        "$TIME_WINDOW_ARGS, maxPoints (optional integer, consolidated points per line, default 120, max 500)"
    /**
     * Argument text of telemetry.series only; telemetry.list takes no arguments and returns
     * NONE_REQUIREMENT.
     */
    private const val TELEMETRY_ARGS =
        "telemetry (required top-level parameter, an id from telemetry.list), " +
                "line (optional, one line name from telemetry.list), $TIME_WINDOW_POINTS_ARGS"
    /**
     * A val because it interpolates MATCH_MODE_ARG, which is computed at initialization. The
     * filter names it lists are the ones that PROBE_FILTER_NOTE, PROBE_HISTOGRAM_ARGS and
     * PROBE_TIMELINE_ARGS call the probe.events filter arguments.
     */
    private val PROBE_EVENTS_ARGS =
        "subsystem (required top-level parameter, a probe subsystem from availableSubsystems with " +
                "recorded events, see the probeEvents section), " +
                "sort (optional, duration (default, keeps the slowest events) or startTime " +
                "(keeps the most recent events)), " +
                "maxEvents (optional integer, default 1000, max 10000), $TIME_WINDOW_ARGS, " +
                "minMicros and maxMicros (optional, duration range in microseconds), " +
                "types (optional, comma-separated event type names or a JSON array of names, " +
                "values from the type values of previous rows), " +
                "text (optional, text filter on the description and all text payloads), " +
                "$MATCH_MODE_ARG, ignoreCase (optional boolean, default false), " +
                "threadId (optional integer, restrict to one thread id from threads.list), " +
                "controlObjectId (optional integer, restrict to the events of one control " +
                "object, a controlObjectId from probe.controlObjects or previous rows)"
    /**
     * Refers to the probe.events filter arguments instead of repeating them. The default column,
     * duration, matches the microsecond unit stated in the rows text of probe.eventHistogram.
     */
    private const val PROBE_HISTOGRAM_ARGS =
        "subsystem (required top-level parameter, a probe subsystem with recorded events), " +
                "column (optional, duration (default), throughput for file/socket probes, or a numeric " +
                "payload property name), maxBuckets (optional integer, default 100, max 1000), " +
                "plus the probe.events filter arguments"
    /**
     * Follows the same pattern for probe.eventTimeline, with maxPoints bounded like
     * telemetry.series (default 120, max 500).
     */
    private const val PROBE_TIMELINE_ARGS =
        "subsystem (required top-level parameter, a probe subsystem with recorded events), " +
                "maxPoints (optional integer, default 120, max 500), plus the probe.events filter arguments"
    /**
     * Function references stored in vals, such as this one and PERFORMANCE_ARGS_PROVIDER, are read
     * eagerly when the entries list is built. Object properties initialize in declaration order,
     * so both must stay above entries; if moved below it, the entries would be built before these
     * fields are set.
     */
    private val PROBE_CONTROL_OBJECT_ARGS_PROVIDER: (DatasetOptions) -> String = ::probeControlObjectArgs

    // note fragments returned by the provider functions
    private const val PACKAGE_FILTER_ARG =
        "packageFilter (optional string, comma-separated packages to focus on)"
    /**
     * Forms the final sentence of both drill-down notes below, so it appears in the descriptions
     * of performance.hotspots and performance.callTree.
     */
    private const val HOTSPOT_DRILL_DOWN_NOTE =
        "If the top hotspot is in a JDK or framework package, drill down to find the " +
                "application method responsible for calling it before answering."
    /**
     * Used by the performance.hotspots description, where a hotspot's expansionId expands to its
     * back trace.
     */
    private const val CALL_TREE_DRILL_DOWN_NOTE =
        "Pass the expansionId of a hotspot to the expand(expansionId) jq builtin for its back trace. " +
                HOTSPOT_DRILL_DOWN_NOTE
    /**
     * Used by the performance.callTree description, where a node's expansionId expands to its
     * subtree rather than to a back trace.
     */
    private const val NODE_SUBTREE_NOTE =
        "Pass the expansionId of a node to the expand(expansionId) jq builtin for its subtree. " +
                HOTSPOT_DRILL_DOWN_NOTE

    /**
     * Data facts of the current session that decide the availability of the datasets and
     * the session-specific argument and requirement notes.
     */
    class DatasetOptions(
        collection: Collection<Subsystem>,
        private val hasBaseline: Boolean,
        val hasAllocationData: Boolean = false,
        val hasHeapAllocationData: Boolean = false,
        generationSource: Boolean = false,
        monitorDumpSource: Boolean = false,
        mbeanSource: Boolean = false,
        outlierMode: Boolean = false,
        threadStatusFilter: ToolStateFilter = ToolStateFilter.ALL_STATES,
        /** True when probe metric measurements were found and dataset arguments accept a metric. */
        metricSource: Boolean = false,
        /** True when recorded probe events were found. */
        probeEventSource: Boolean = false,
        /** True when control objects were found. */
        controlSource: Boolean = false,
        /** True when thread dumps were found. */
        threadDumpSource: Boolean = false,
        /** True when the extension reported request origins. */
        originSource: Boolean = false,
        /** True when complexity data was found. */
        complexitySource: Boolean = false,
        /** True when jdbc leak recording data was found. */
        leakSource: Boolean = false,
        /** True when leak recording found no jdbc connections collected without close. */
        noLeakCollections: Boolean = false,
        /** True when GC probe data was found. */
        gcSource: Boolean = false
    ) {
        /** True when any performance subsystem was recorded. */
        val hasEnabledSource = collection.any { it.isSupported }

        /** Availability of the heap datasets. */
        val hasHeapDump = fresh(collection.contains(Subsystem.HEAP_DUMP))

        /** Availability of heap.objectCounts. */
        val hasHeapObjectCounts = fresh(collection.contains(Subsystem.HEAP_OBJECT_COUNT))

        /** True when allocation data or heap allocation data exists. */
        val hasAnyAllocationData = hasAllocationData || hasHeapAllocationData

        /** Availability of the telemetry datasets. */
        val hasTelemetry = fresh(collection.contains(Subsystem.TELEMETRY))

        /** Availability of the thread datasets. */
        val hasThreads = fresh(collection.contains(Subsystem.THREADS))

        /** Availability of the monitor history datasets. */
        val hasMonitors = fresh(collection.contains(Subsystem.MONITORS))

        /** Availability of monitor.current. */
        val hasMonitorDump = fresh(monitorDumpSource)

        /** True when MBean snapshots were found. */
        val hasMbean = fresh(mbeanSource)

        /** True when cpu data without instrumentation exists ('count absent' hint applies). */
        val hasMissingCount = collection.contains(Subsystem.CPU) && !outlierMode

        /** True when the outlier datasets are available (instrumentation CPU data). */
        val hasOutliers = fresh(collection.contains(Subsystem.CPU) && outlierMode)

        /** True when recorded probe events were found. */
        val hasProbeEvents = fresh(probeEventSource)

        /** True when control objects were found. */
        val hasControlObjects = fresh(controlSource)

        /** True when thread dumps were found. */
        val hasThreadDumps = fresh(threadDumpSource)

        /** True when the extension recorded request origins. */
        val hasOrigins = fresh(originSource)

        /** True when complexity data was found. */
        val hasComplexity = fresh(complexitySource)

        /** True when the jdbc probe was recorded in a session without a baseline. */
        private val hasProbeLeakSource = !hasBaseline &&
                collection.any { it.probe == ProbeDef.JDBC }

        /** True when GC probe data was found. */
        val hasGc = fresh(gcSource)

        /**
         * Fragment inserted into the state parenthesis of probeControlObjectArgs right after
         * "closed or all", so each non-empty branch starts with a comma or a dash. The branches
         * are tried in order: recorded leak data wins even in a baseline session, while the two
         * fallbacks need a jdbc subsystem in a session without a baseline. Example: jdbc recorded,
         * no leak data and noLeakCollections false give the third branch; no jdbc subsystem gives
         * the empty string.
         */
        val leakNote: String = when {
            // Offers collectedWithoutClose as a fourth state value when leak data was found.
            leakSource -> ", collectedWithoutClose (jdbc connections garbage collected without close," +
                    " from leak recording)"
            // Reached when leakSource is false but noLeakCollections is set, which forSession
            // derives from the snapshot's leak recording for the jdbc category. The state is still
            // documented, together with the remark that it will be empty.
            hasProbeLeakSource && noLeakCollections ->
                ", collectedWithoutClose (jdbc connections garbage collected without close," +
                        " none were collected in this session)"
            // jdbc was recorded but without leak recording: the state is described as unavailable,
            // together with the probeConfig setting that enables it.
            hasProbeLeakSource ->
                " - 'collectedWithoutClose' lists jdbc connections garbage collected without close" +
                        " but requires leak recording" +
                        " (recordingConfig.advanced.probeConfig {\"jdbc\": {\"recordSpecial\": true}})" +
                        "; none were recorded in this session"
            else -> ""
        }

        /** Parameter note for the recorded probe subsystems. */
        val payloadFilterNote: String = if (collection.any { it.isSupported && it != Subsystem.CPU }) {
            ", payloadFilter (optional string, comma-separated contains filter on payload " +
                    "descriptions like SQL statements or URLs for probe subsystems, applied " +
                    "before the row cutoffs)"
        } else ""

        /** Parameter note for the metric selector of probe performance views. */
        val metricNote: String = if (metricSource)
            ", metric (optional, 'duration' default or a metric from the probeMetrics section " +
                    "of check_status for probe subsystems that record a size or token measurement, " +
                    "the value properties are then named by the metric unit, for example bytes " +
                    "instead of micros)"
        else ""

        /** Row note naming the metric-unit properties, empty without metric data. */
        val valueNote: String = if (metricSource)
            " - with a non-duration metric the value properties are named by the metric unit " +
                    "(bytes, tokens) instead of micros"
        else ""

        /** Restriction note for the threadStatus argument of performance views. */
        val threadStatusNote: String = when (threadStatusFilter) {
            // Appended inside the threadStatus parenthesis of performanceArgs, after the default
            // wording. The filter comes from SnapshotSession.stateFilter; any other value,
            // including ALL_STATES for live sessions, adds nothing.
            ToolStateFilter.SPECIFIC_STATES -> ", all is not available for JFR (no wall clock times)" +
                    " and the parameter is not available for JFR probe subsystems"
            // With async sampling only the running state can be chosen, so this note narrows the
            // ThreadStateFilter.names list printed before it.
            ToolStateFilter.RUNNING_ONLY -> ", only running is available (async sampling)"
            else -> ""
        }

        /** Source note for telemetry datasets. */
        val telemetryNote = sourceNote("telemetry datasets", TELEMETRY_REQUIREMENT)

        /** Source note for thread datasets. */
        val threadNote = sourceNote("thread datasets", THREAD_REQUIREMENT)

        /** Source note for monitor datasets. */
        val monitorNote = sourceNote("monitor datasets", MONITOR_REQUIREMENT)

        /** Source note for MBean datasets. */
        val mbeanNote = sourceNote("mbean datasets", MBEAN_REQUIREMENT)

        /** Source note for thread dump datasets. */
        val threadDumpNote = sourceNote("thread dump datasets", THREAD_DUMP_REQUIREMENT)

        /** Source note for the request origin dataset. */
        val originNote = sourceNote(
            "the JavaScript origins dataset",
            "JavaScript origin data: a recording made while the ZendeNo browser extension " +
                    "reported XHR and fetch call stacks from a browser driving the profiled " +
                    "application. Not produced by MCP recordings, load a snapshot recorded with the " +
                    "ZendeNo UI and the browser extension"
        )

        /** Source note for the complexity dataset. */
        val complexityNote = sourceNote(
            "the complexity dataset",
            "complexity data: record with recordingConfig.advanced.complexityMethods in attach " +
                    "or prepare_profiling (the second step after performance.hotspots has identified " +
                    "a suspicious method whose inputs vary in size), or load a snapshot recorded with " +
                    "complexity analysis"
        )

        /** Source note for the GC dataset. */
        val gcNote = sourceNote(
            "the GC collections dataset",
            "GC probe data: recorded by default in sessions started through this server, in " +
                    "ZendeNo UI sessions only while GC recording was active, present in most JFR " +
                    "recordings, not available in plain heap dumps"
        )

        /**
         * Requirement text of all six heap dump datasets (classes, biggestObjects, instances,
         * sizes, inspections, inspectionResult), passed through their requirement functions.
         * heap.objectCounts and the two heap allocation datasets do not use it.
         */
        val heapNoteText = sourceNote("heap data", HEAP_REQUIREMENT)

        /**
         * Unlike the other source facts, generationSource does not pass through fresh, so the
         * generation argument is documented even in a baseline session. It is appended to the args
         * of heap.classes, heap.biggestObjects, heap.instances and heap.sizes, which is why it
         * starts with a comma.
         */
        val generationNote = if (generationSource)
            ", generation (optional, new or old: objects allocated after or before the last " +
                    "markHeap action, or after allocation recording started when no mark was set)"
        else ""

        /** Sessions with a baseline snapshot cannot compare the given datasets. */
        private fun sourceNote(datasets: String, requirement: String) =
            if (hasBaseline) baselineNote(datasets) else requirement

        /** A fact driven by data is reported only for the analyzed snapshot, not a baseline. */
        private fun fresh(value: Boolean) = value && !hasBaseline

        /**
         * forSession is the only place where snapshot facts become DatasetOptions. The tests
         * of DEFAULT_OPTIONS do not cover this mapping.
         */
        companion object {
            /**
             * Options of the current session, [snapshot] is null for a live session. [payloadMetrics] whether
             * probe metric measurements were found.
             */
            fun forSession(
                /** Snapshot information, null for live sessions. */
                snapshot: SnapshotSession?,
                /** Whether probe metric measurements were found. */
                payloadMetrics: Boolean,
                /** Whether recorded probe events were found. */
                probeEvents: Boolean,
                /** Whether control objects were found. */
                probeControlObjects: Boolean,
                /** Whether jdbc leak recording data was found. */
                probeLeaks: Boolean = false
            ): DatasetOptions {
                // The first category whose probe is jdbc, or null for a live session or a snapshot
                // without jdbc. It is used only to ask the snapshot whether leak recording ran for
                // that category, so noLeakCollections stays false whenever it is null.
                val probeSubsystem = snapshot?.categories?.firstOrNull { it.probe == ProbeDef.JDBC }
                // For a live session the snapshot is null. That yields no categories, no baseline,
                // every snapshot-derived flag false and ALL_STATES. Only payloadMetrics,
                // probeEvents, probeControlObjects and probeLeaks then come through, and
                // all datasets gated on subsystems report as unavailable.
                return DatasetOptions(
                    snapshot?.categories ?: emptyList(),
                    snapshot?.hasBaseline() ?: false,
                    // The allocation datasets refuse comparisons, so a baseline session does not offer them.
                    hasAllocationData = snapshot?.hasAllocations() == true && !snapshot.hasBaseline(),
                    hasHeapAllocationData = snapshot?.hasHeapAllocations() == true && !snapshot.hasBaseline(),
                    generationSource = snapshot?.hasHeapMark() ?: false,
                    monitorDumpSource = snapshot?.hasMonitorDump() ?: false,
                    mbeanSource = snapshot?.hasMBeanSnapshots() ?: false,
                    outlierMode = snapshot?.isPrimaryRecording ?: false,
                    threadStatusFilter = snapshot?.stateFilter ?: ToolStateFilter.ALL_STATES,
                    metricSource = payloadMetrics,
                    probeEventSource = probeEvents,
                    controlSource = probeControlObjects,
                    threadDumpSource = snapshot?.hasThreadDumps() ?: false,
                    originSource = snapshot?.hasOrigins() ?: false,
                    complexitySource = snapshot?.hasComplexityData ?: false,
                    leakSource = probeLeaks,
                    noLeakCollections = probeSubsystem != null && snapshot?.hasLeakRecording(probeSubsystem) == true,
                    gcSource = snapshot?.hasGcData() ?: false
                )
            }
        }
    }

    /**
     * One catalog row. Every member that depends on the session is a function of DatasetOptions,
     * evaluated again on each writeDatasets or buildMarkdown call, so one list serves every
     * session. An entry with available false is still written, with its requirement, while include
     * false drops it from the JSON; buildMarkdown does not consult include and prints every entry.
     * rowsNote takes effect only when rows is non-null.
     */
    private class DatasetEntry(
        val path: String,
        val description: String,
        val args: (DatasetOptions) -> String = { "" },
        val available: (DatasetOptions) -> Boolean = { true },
        val requirement: (DatasetOptions) -> String = { PERFORMANCE_REQUIREMENT },
        /** Whether the dataset exists for the current session, false entries are omitted from the JSON catalog. */
        val include: (DatasetOptions) -> Boolean = { true },
        /** One line describing the row shapes of the result. */
        val rows: String? = null,
        /** Session-specific note appended to the row description. */
        val rowsNote: (DatasetOptions) -> String = { "" },
        /** One concrete jq expression. */
        val example: String? = null
    )

    /** Requirement notes of the builtin categories. */
    private val datasetRequirements = mapOf(
        ToolCategory.PERFORMANCE to PERFORMANCE_REQUIREMENT,
        ToolCategory.PERFORMANCE_THREADS to CPU_THREADS_REQUIREMENT,
        ToolCategory.PERFORMANCE_OR_THREAD_DUMPS to "performance data or thread dumps: " +
                "record cpu or probe subsystems, or capture thread dumps with a threadDump trigger " +
                "action or attached_action, then check_status again",
        ToolCategory.HEAP to HEAP_REQUIREMENT,
        ToolCategory.ALLOCATION to ALLOCATION_REQUIREMENT
    )

    /** All datasets with availability data. */
    private val entries = listOf(
        DatasetEntry(
            "performance.hotspots",
            "Aggregated hotspots for a subsystem, sorted by time. $CALL_TREE_DRILL_DOWN_NOTE",
            args = PERFORMANCE_ARGS_PROVIDER,
            available = ::hasHotspotData,
            rows = "hotspots[]: {method, micros, count, percent, expansionId} - " +
                    "probe hotspot rows are keyed by name (the payload description, e.g. the SQL " +
                    "statement or file name) instead of method - $NON_METHOD_NODE_NOTE - " +
                    ROLLUP_NOTE,
            rowsNote = ::hotspotRowsNote,
            example = ".hotspots[] | select(.method == \"com.mycompany.SomeClass\") | {micros, percent}"
        ),
        DatasetEntry(
            "performance.callTree",
            "Structural call tree for a subsystem. $NODE_SUBTREE_NOTE With async tracking recorded, " +
                    "the call tree header's inlinedExecutionSites reports how many execution sites " +
                    "were inlined, 0 comes with a warning.",
            args = PERFORMANCE_ARGS_PROVIDER,
            available = ::hasCallTreeData,
            rows = "callTree[]: {method, micros, count, percent, children[] (omitted on leaf nodes, " +
                    "iterate as (.children // [])[]), expansionId, childrenBelowCutoff, " +
                    "expandableChildren} - deeper levels come from expand(expansionId) on a node, " +
                    "not from recursive children projections - $NON_METHOD_NODE_NOTE - " +
                    "exceptionalRun: single/merged/current marks separately kept slowest invocations " +
                    "of the methods in recordingConfig.advanced.exceptionalMethods, expand a single run " +
                    "to inspect one slow invocation - $ROLLUP_NOTE",
            rowsNote = ::callTreeRowsNote,
            example = ".callTree[] | select(.percent > 50) | {method, percent}"
        ),
        DatasetEntry(
            "threads.list",
            "All threads of the recording with their per-state time breakdown: the lookup " +
                    "table for the thread and threadGroup parameters of the performance datasets " +
                    "and for the threadId values of the monitor datasets. runnableMicros/" +
                    "waitingMicros/blockedMicros/netIoMicros show where each thread's time went - " +
                    "high blockedMicros points to lock contention (monitor.stats), high netIoMicros " +
                    "to slow network, file or database I/O.",
            args = ::threadListLimitArgs,
            available = ::hasThreadData,
            requirement = ::threadDataNote,
            rows = "threads[]: {threadId, name, group, startSeconds, endSeconds (dead threads " +
                    "only), state, creatingThreadId, creatingThread, runnableMicros, " +
                    "waitingMicros, blockedMicros, netIoMicros, cpuMicros, virtualAggregator}, " +
                    "plus threadsTotal when the list was capped - the per-state time fields are " +
                    "only present when thread status history was recorded, cpuMicros only with " +
                    "instrumentation CPU time measurement, the per-state times are " +
                    "counted from the first status sample and sum to less than the thread " +
                    "lifetime for threads that were already alive when the recording started, " +
                    "virtualAggregator marks the single row aggregating all virtual threads, " +
                    "seconds are relative to the recording start",
            example = ".threads | sort_by(-.blockedMicros) | .[0:5] | map({threadId, name, blockedMicros})"
        ),
        DatasetEntry(
            "heap.classes",
            "Class histogram of the heap dump: instances and shallow size per class, sorted by size.",
            args = ::threadFilterArgs,
            available = ::hasHeapData,
            requirement = ::heapRequirement,
            rows = "classes[]: {name, count, shallowSize}, plus classesTotal when the histogram was " +
                    "capped",
            example = ".classes[] | select(.name == \"java.lang.String\") | .count"
        ),
        DatasetEntry(
            "heap.biggestObjects",
            "Biggest objects in the heap dump by retained size.",
            args = ::heapPackageArgs,
            available = ::hasHeapDataOnly,
            requirement = ::heapNote,
            rows = "biggestObjects[]: {id, class, retainedSize, shallowSize}, plus biggestObjectsTotal " +
                    "when the list was capped",
            example = ".biggestObjects | sort_by(-.retainedSize) | .[0:3] | map({id, class, retainedSize})"
        ),
        DatasetEntry(
            "heap.instances",
            "Instances of a single class or of an exposed object set in the heap dump, " +
                    "sorted by retained size.",
            args = ::heapInstancesArgs,
            available = ::hasHeapInstances,
            requirement = ::heapInstancesRequirement,
            rows = "instances[]: {id, class, name, shallowSize, retainedSize, ageMillis}, plus " +
                    "instancesTotal when the list was capped - for the combined size of the complete " +
                    "set beyond the cap use heap.sizes with the same class and filter; the top-level " +
                    "set value exposes the (filtered) object set for heap.sizes, heap.inspectionResult " +
                    "and the referrersByClass/referencesByClass builtins",
            example = ".instances[] | sort_by(-.retainedSize) | .[0:5] | map({id, name, retainedSize})"
        ),
        DatasetEntry(
            "heap.sizes",
            "Combined size analysis of a complete object set - the dataset form of the sizes() builtin " +
                    "for a whole class with optional value filter, filterScript and generation, or for " +
                    "an exposed object set via the set parameter. Unlike sizes([ids]) it covers the " +
                    "complete filtered set, not only the rows delivered within the instance limit of " +
                    "heap.instances.",
            args = ::heapSizesArgs,
            available = ::hasHeapSizes,
            requirement = ::heapSizesRequirement,
            rows = "a single object: {count, shallowBytes, retainedBytes, deepBytes} - retainedBytes " +
                    "is the impact number, what would be freed if these objects became unreachable; " +
                    "deepBytes is the upper bound, including objects shared with the rest of the heap",
            example = "."
        ),
        DatasetEntry(
            "heap.inspections",
            "Catalog of heap inspections (wasted memory from strings, arrays and primitive wrappers, " +
                    "class loader analytics, thread locals, reference anomalies).",
            args = ::inspectionsArgs,
            available = ::hasInspections,
            requirement = ::inspectionRequirement,
            rows = "inspections[]: {id, description}",
            example = ".inspections | map(.id)"
        ),
        DatasetEntry(
            "heap.inspectionResult",
            "Result groups of one inspection: identifier with instance count and shallow size per " +
                    "group. Not cached, each query re-calculates. Without a class, packageFilter or " +
                    "set the whole heap is inspected. The custom_grouping inspection groups objects by " +
                    "the key its groupScript returns.",
            args = ::inspectionArgs,
            available = ::hasInspectionResults,
            requirement = ::inspectionResultRequirement,
            rows = "groups[]: {identifier, count, shallowSize, set} - the set of a group feeds the set " +
                    "parameter of heap.sizes, heap.instances and heap.inspectionResult and the " +
                    "referrersByClass/referencesByClass builtins; inspections without groups return " +
                    "class rows and one top-level set for their whole result set",
            example = ".groups | sort_by(-.shallowSize) | .[0:5]"
        ),
        DatasetEntry(
            "heap.objectCounts",
            "Class histogram from JFR object_count events, with sizes per recording dump.",
            args = ::packageFilterArgs,
            available = ::hasObjectCounts,
            requirement = ::objectCountRequirement,
            rows = "classes[]: {name, count[], totalSize[]}",
            example = ".classes[] | select(.name == \"java.lang.String\") | .count"
        ),
        DatasetEntry(
            "allocation.hotspots",
            "Allocation hot spots over the entire recording, including objects that have already " +
                    "been garbage collected. $SAMPLED_DATA_NOTE",
            args = ::aggregationArgs,
            available = ::hasAllocationHotspots,
            include = ::includesAllocationData,
            rows = "hotspots[]: {method, bytes, count, percent, id} - expand back traces with the expand " +
                    "jq builtin, or pass the id to allocatedClasses for what is allocated there - " +
                    ROLLUP_NOTE,
            example = ".hotspots | sort_by(-.bytes) | .[0:10] | map({method, bytes, percent})"
        ),
        DatasetEntry(
            "allocation.callTree",
            "Allocation call tree over the entire recording. $SAMPLED_DATA_NOTE",
            args = ::allocationArgs,
            available = ::hasAllocationTree,
            include = ::includesAllocationTree,
            rows = "callTree[]: {method, bytes, count, percent, id, callers[] (omitted on leaf nodes, " +
                    "iterate as (.callers // [])[])} - depth-limited, expand nodes with the expand jq " +
                    "builtin, allocatedClasses(id) shows the classes allocated at a node - " +
                    "$EXPAND_MARKER_NOTE - " +
                    ROLLUP_NOTE,
            example = ".callTree | .[0:5] | map({method, bytes, callers: (.callers | length)})"
        ),
        DatasetEntry(
            "heap.allocationHotspots",
            "Allocation hot spots of the objects in a heap scope that were live at heap dump time. " +
                    "Only survivors are included, already collected objects are not. bytes is the " +
                    "shallow size of the surviving objects, not their retained size, for retention " +
                    "impact use the objectsAllocatedAt or heap.sizes builtins. See allocation.hotspots " +
                    "for the recording-wide view. $SAMPLED_DATA_NOTE",
            args = ::heapAllocationArgs,
            include = ::hasHeapAllocation,
            rows = "hotspots[]: {method, bytes, count, percent, id} - pass the id to the " +
                    "objectsAllocatedAt jq builtin for the biggest instances or to allocatedClasses " +
                    "for the class histogram - " +
                    ROLLUP_NOTE,
            example = ".hotspots | sort_by(-.bytes) | .[0:10] | map({method, bytes})"
        ),
        DatasetEntry(
            "heap.allocationCallTree",
            "Allocation call tree of the objects in a heap scope that were live at heap dump time. " +
                    "bytes is the shallow size of the surviving objects, not their retained size, for " +
                    "retention impact use the objectsAllocatedAt or heap.sizes builtins. " +
                    SAMPLED_DATA_NOTE,
            args = ::heapAllocationTreeArgs,
            include = ::includesHeapAllocationTree,
            rows = "callTree[]: {method, bytes, count, percent, id, callers[] (omitted on leaf nodes, " +
                    "iterate as (.callers // [])[])} - pass ids to objectsAllocatedAt or " +
                    "allocatedClasses - " +
                    EXPAND_MARKER_NOTE + " - " +
                    ROLLUP_NOTE,
            example = ".callTree | .[0:5] | map({method, bytes})"
        ),
        DatasetEntry(
            "telemetry.list",
            "Catalog of all recorded telemetries with per-line statistics: VM telemetries (heap, " +
                    "cpu, threads, classes, gc), memory pools, GC collectors, custom MBean/script " +
                    "telemetries and probe telemetries. A single call is enough to assess the " +
                    "recording, fetch series for a subset afterwards.",
            args = ::telemetryArgs,
            available = ::telemetryAvailable,
            requirement = ::telemetryRequirement,
            rows = "telemetries[]: {id, name, kind, unit, parent, sumsOfSubFeeds, startSeconds, " +
                    "endSeconds, lines[]: {name, points, stats{first, last, min, max, avg}}} - " +
                    "sumsOfSubFeeds: the sub-feeds (entries with this id as parent) add up to the " +
                    "lines of this telemetry with the same name, all times are seconds since " +
                    "recording start",
            example = ".telemetries[] | select(.kind == \"vm\") | {id, unit, lines: [.lines[].name]}"
        ),
        DatasetEntry(
            "telemetry.series",
            "Time series of one telemetry, consolidated into equal-width buckets: v is the " +
                    "average per bucket, min and max are added when the bucket varies, so peaks " +
                    "survive the consolidation. Narrow the window and lower maxPoints when the " +
                    "result is too large.",
            args = ::telemetrySeriesArgs,
            available = ::telemetrySeriesAvailable,
            requirement = ::telemetrySeriesRequirement,
            rows = "lines[]: {name, stats, points[]: {t, v, min, max}} - t is seconds since " +
                    "recording start, one point per non-empty bucket",
            example = ".lines[] | select(.name == \"used\") | .points | sort_by(-(.max // .v)) | .[0:3]"
        ),
        DatasetEntry(
            "gc.collections",
            "Individual garbage collections of the gc subsystem (the JFR-based GC probe): every " +
                    "GC with its cause, pause times, phases and heap/metaspace usage before and " +
                    "after, plus the GC configuration and flags of the JVM in the header. The entry " +
                    "point for GC pause and cause analysis: find pause outliers with " +
                    "sort_by(-.longestPauseMicros), explain them with cause and phases, and read " +
                    "the leak slope from heapUsedAfterBytes over time. The snapshotInfo.gcInfo " +
                    "block of check_status holds the aggregates. Rows have no back traces and gc " +
                    "has no performance.* or probe.* datasets - correlate causes like \"G1 " +
                    "Humongous Allocation\" with the allocating code via allocation.hotspots.",
            args = ::gcCollectionsArgs,
            available = ::gcCollectionsAvailable,
            requirement = ::gcCollectionsRequirement,
            rows = "configuration: {category/attribute: value}, flags[]: {name, value, origin}, " +
                    "collections[]: {id, startSeconds, durationMicros, collector, cause, " +
                    "longestPauseMicros, sumOfPausesMicros, softRefs, weakRefs, finalRefs, " +
                    "phantomRefs, heapUsedBeforeBytes, heapUsedAfterBytes, heapCommittedBytes, " +
                    "metaspaceUsedBeforeBytes, metaspaceUsedAfterBytes, phases[]: {name, level, " +
                    "durationMicros}} - startSeconds is seconds since recording start and " +
                    "collections are sorted by it, absent fields are omitted (heap summaries and " +
                    "phases depend on the recorded JFR events, reference counts only appear when " +
                    "non-zero), at most 10000 collections are written, when collectionsTotal " +
                    "reports more the collections with the longest pauses are kept",
            example = ".collections | sort_by(-.longestPauseMicros) | .[0:5] | map({startSeconds, longestPauseMicros, cause})"
        ),
        DatasetEntry(
            "monitor.stats",
            "Monitor and lock usage statistics aggregated over the recorded monitor events: " +
                    "block and wait counts and durations per monitor, thread or monitor class. " +
                    "The entry point for contention analysis: find the hot monitor or thread " +
                    "here, then drill down with monitor.history. Lock contention is invisible " +
                    "in CPU data.",
            args = ::monitorStatsArgs,
            available = ::monitorStatsAvailable,
            requirement = ::monitorStatsRequirement,
            rows = "stats[]: {name, monitorId or threadId when grouped that way, blockCount, " +
                    "blockDurationMicros, waitCount, waitDurationMicros}, sorted by total lost time",
            example = ".stats | .[0:5] | map({name, blockDurationMicros})"
        ),
        DatasetEntry(
            "monitor.timeline",
            "Monitor event density over time: one line per event type (blocked, waiting, " +
                    "parked) with event counts and total durations consolidated into equal-width " +
                    "buckets. Use it to find contention bursts, then zoom in with from/to on " +
                    "monitor.stats, monitor.history or monitor.graph.",
            args = ::monitorTimelineArgs,
            available = ::monitorTimelineAvailable,
            requirement = ::monitorTimelineRequirement,
            rows = "lines[]: {name, totalCount, totalDurationMicros, points[]: {t, count, micros}} - " +
                    "t is seconds since recording start, one point per non-empty bucket",
            example = ".lines[] | select(.name == \"blocked\") | .points | sort_by(-.micros) | .[0:3]"
        ),
        DatasetEntry(
            "monitor.history",
            "Recorded monitor events as rows with stack traces, sorted by duration. The " +
                    "drill-down for monitor.stats: filter by monitorId or threadId from a stats " +
                    "row to see the individual locking situations and where they happen in the " +
                    "code. The header always reports totalCount and matchedCount and the duration " +
                    "distribution of the matching set, cutoffDurationMicros tells you the smallest " +
                    "shown duration when limit applies, so nothing is silently hidden.",
            args = ::monitorHistoryArgs,
            available = ::monitorHistoryAvailable,
            requirement = ::monitorHistoryRequirement,
            rows = "events[]: {timeSeconds, durationMicros, type, monitorId, monitorClass, " +
                    "waitingThreadId, waitingThreadName, owningThreadId, owningThreadName, " +
                    "waitingStack[], owningStack[]}",
            example = ".events | .[0:3] | map({type, monitorClass, waitingThreadName, durationMicros})"
        ),
        DatasetEntry(
            "monitor.graph",
            "Cumulated locking graph for a time window: thread and monitor nodes with waitsOn " +
                    "edges (count and total duration per thread/monitor/type) and ownedBy edges. " +
                    "lockOrderInversions reports cycles of up to 5 threads in this graph: threads " +
                    "that acquired the same monitors in opposite order, a structural deadlock " +
                    "risk even when no deadlock occurred. Observed deadlocks come from " +
                    "monitor.current, not from history data.",
            args = ::monitorGraphArgs,
            available = ::monitorGraphAvailable,
            requirement = ::monitorGraphRequirement,
            rows = "threads[]: {id, name}, monitors[]: {id, class}, edges[]: " +
                    "{waitingThread, monitor, type, count, totalDurationMicros} or " +
                    "{monitor, ownerThread, count}, lockOrderInversions[]: " +
                    "{path[], threads[], monitors[], variantCount} - cycles with the same " +
                    "thread set are grouped, path is the " +
                    "shortest variant, variantCount (absent when 1) the number of distinct cycles in " +
                    "the group",
            example = ".lockOrderInversions | map(.path)"
        ),
        DatasetEntry(
            "monitor.current",
            "The latest monitor dump: threads blocked, waiting or parked right now, with stack " +
                    "traces, plus deadlocks detected as cycles in the current wait/own graph. For " +
                    "live sessions use attached_action with action monitorDump, this dataset serves " +
                    "dumps saved in snapshots.",
            args = ::monitorCurrentArgs,
            available = ::monitorCurrentAvailable,
            requirement = ::monitorCurrentRequirement,
            rows = "events[] like monitor.history, deadlocks[]: " +
                    "{path[], threads[], monitors[], variantCount}",
            example = ".deadlocks | map(.path)"
        ),
        DatasetEntry(
            "threads.dumps",
            "Thread dumps saved in the snapshot, captured by threadDump trigger actions or " +
                    "attached_action: point-in-time states and stack traces of all threads, " +
                    "grouped like in the ZendeNo thread dumps view. The entry point for stall " +
                    "and hang analysis: expand a dump and sort its groups by count to find where " +
                    "the thread population is parked, or compare two dumps to find threads stuck " +
                    "at the same stack trace. Thread dumps carry no lock ownership data, for " +
                    "deadlocks and lock analysis use monitor.current or attached_action with " +
                    "action monitorDump.",
            args = ::threadDumpsArgs,
            available = ::threadDumpsAvailable,
            requirement = ::threadDumpsRequirement,
            rows = "dumps[]: {expansionId, timeSeconds, label, type (platform|virtual), " +
                    "threadCount, groupCount, states{...}, skippedThreads} - timeSeconds is " +
                    "seconds since recording start. expand(expansionId) returns {dump, grouping, " +
                    "children[], nodesTruncated} with node kinds threadGroup/container/platformThreads " +
                    "({kind, name, threadCount, children[]}), group ({kind, count, states, " +
                    "representative{name, threadId, state, stack[]}, names (further members, " +
                    "capped at 50), namesTruncated}) and thread " +
                    "({kind, name, threadId, state, stack[], virtual when true}), the dump lists " +
                    "at most 1000 group and thread nodes with " +
                    "nodesTruncated counting the omitted ones, smallest groups and single threads " +
                    "are dropped first, stack[] lists the top 50 " +
                    "frames. states are lowercased ThreadStatusType values for platform dumps " +
                    "(runnable, blocked, waiting, net_io, native, dead) and Thread.State values " +
                    "for virtual dumps (runnable, blocked, waiting, timed_waiting, new, " +
                    "terminated). State is not part of the grouping key, the states objects count " +
                    "the group members. Find the biggest groups with [.. | objects | " +
                    "select(.kind == \"group\")] | sort_by(-.count)",
            example = ".dumps | map({expansionId, timeSeconds, label, type, threadCount})"
        ),
        DatasetEntry(
            "mbean.snapshots",
            "MBean snapshots saved in the snapshot: JMX MBean attribute values captured with " +
                    "an mbeanSnapshot trigger action or attached_action. Without arguments returns " +
                    "the catalog of snapshots, with snapshot the MBean names of one snapshot, with " +
                    "snapshot and name the attribute values of one MBean.",
            args = ::mbeanSnapshotsArgs,
            available = ::mbeanSnapshotsAvailable,
            requirement = ::mbeanSnapshotsRequirement,
            rows = "catalog: snapshots[]: {index, label, timeSeconds, mbeanCount} - timeSeconds is " +
                    "seconds since recording start; with snapshot: domains[]: {name, mbeans[]}; " +
                    "with snapshot and name: attributes[]: {name, type, value}",
            example = ".snapshots | map({index, label, mbeanCount})"
        ),
        DatasetEntry(
            "performance.outliers",
            "Per-method invocation time statistics for finding outliers: methods whose slowest " +
                    "invocation deviates strongly from their average. The entry point for " +
                    "exceptional-invocation analysis: copy a method value into " +
                    "recordingConfig.advanced.exceptionalMethods and re-record to keep the slowest " +
                    "invocations as separately expandable nodes in performance.callTree. The times " +
                    "are measured in the thread state of the " +
                    "recordingConfig.advanced.exceptionalTimeType setting (all = wall clock by " +
                    "default), re-record with that setting to analyze a different thread state.",
            args = ::outliersArgs,
            available = ::outliersAvailable,
            requirement = ::outliersRequirement,
            rows = "outliers[]: {method (spec format com.foo.Bar.method(long, java.lang.String)), " +
                    "count, totalMicros, avgMicros, maxMicros, outlierCoefficient}, sorted by " +
                    "outlierCoefficient descending - threadStatus names the thread state the times " +
                    "are measured in",
            example = ".outliers | .[0:5] | map({method, maxMicros, outlierCoefficient})"
        ),
        DatasetEntry(
            "probe.events",
            "Individual recorded probe events of one probe subsystem: SQL executions, HTTP requests, " +
                    "file reads and similar. The filter arguments select globally over all recorded " +
                    "events before the maxEvents page is collected, the jq expression only sees the " +
                    "returned page, never the full event set. totalCount and matchedCount report the " +
                    "selection sizes, truncated marks a page cut by maxEvents. For per-statement " +
                    "aggregates over all events use performance.hotspots instead. Custom probes of " +
                    "the profiled application appear as custom:<fully qualified probe class name> " +
                    "subsystems, see the zendeno://probes/custom resource.",
            args = ::probeEventsArgs,
            available = ::probeEventsAvailable,
            requirement = ::probeEventsRequirement,
            rows = "events[]: {startSeconds, durationMicros, type, description, threadId, thread, " +
                    "expansionId, probe-specific payload properties, secondaryEvents[]} - " +
                    "sorted by the sort argument, throughput added for file and socket probes, " +
                    "controlObjectId for probes with open/close events, expansionId only on events " +
                    "with a recorded back trace, expand it with the expand(expansionId) jq builtin",
            example = ".events | map({description, durationMicros})"
        ),
        DatasetEntry(
            "probe.eventHistogram",
            "Duration or throughput distribution of the recorded events of one probe subsystem " +
                    "as an adaptive histogram over all matching events: percentile estimation, " +
                    "outlier judgment (is 300 ms anomalous here?), bimodality detection, and " +
                    "choosing a minMicros threshold for a follow-up probe.events query. " +
                    PROBE_FILTER_NOTE+".",
            args = ::probeHistogramArgs,
            available = ::probeHistogramAvailable,
            requirement = ::probeHistogramRequirement,
            rows = "{column, matchedCount, eventCount, missingCount, bucketSize, " +
                    "buckets[]: {from, count}} - from is the bucket start in the column unit " +
                    "(microseconds for duration), cumulative counts give percentile estimates",
            example = ".buckets | map({from, count})"
        ),
        DatasetEntry(
            "probe.eventTimeline",
            "Event rate and duration of one probe subsystem over time, consolidated into " +
                    "equal-width buckets: localize incidents (when did slow SQL statements occur?), " +
                    "correlate with telemetry.series on the same time axis, then zoom in with " +
                    "from/to on probe.events. " +
                    PROBE_FILTER_NOTE+".",
            args = ::probeTimelineArgs,
            available = ::probeTimelineAvailable,
            requirement = ::probeTimelineRequirement,
            rows = "points[]: {t, count, micros, maxMicros} - t is the bucket start in seconds since " +
                    "recording start, micros the summed duration of the bucket, one point per " +
                    "non-empty bucket; header reports totalCount and matchedCount",
            example = ".points | sort_by(-.micros) | .[0:5]"
        ),
        DatasetEntry(
            "probe.controlObjects",
            "Open and closed control objects of one probe subsystem: JDBC connections, open files, " +
                    "sockets, processes. The leak analysis entry point: the objects still open, " +
                    "oldest first, are the leak candidates, expand the openExpansionId of a candidate " +
                    "for the stack trace of the open call (the leak site). With jdbc leak recording, " +
                    "state collectedWithoutClose also lists the connections that were garbage " +
                    "collected without close. Most probes have no control objects, the subsystems " +
                    "with recorded control objects are listed in the probeControlObjects section of " +
                    "check_status. For the individual operations on an object use probe.events with " +
                    "its controlObjectId argument.",
            args = PROBE_CONTROL_OBJECT_ARGS_PROVIDER,
            available = ::probeControlObjectsAvailable,
            requirement = ::probeControlObjectsRequirement,
            rows = "objects[]: {controlObjectId, name, state, openSeconds, ageSeconds, closeSeconds " +
                    "(closed only), type (custom open types only), eventCount, totalMicros, probe-specific " +
                    "properties, openExpansionId} - open objects first, oldest first, then closed " +
                    "objects, most recently closed first; ageSeconds is how long the object has been " +
                    "or was open; eventCount and totalMicros aggregate the events of the object; " +
                    "openExpansionId is present when event recording captured the open event, expand " +
                    "it with the expand(expansionId) jq builtin for the open stack trace; " +
                    "controlObjectId joins to the controlObjectId of probe.events rows and its " +
                    "controlObjectId argument; header reports openCount and closedCount over all objects " +
                    "and matchedCount for the selected state - with state collectedWithoutClose " +
                    "(jdbc leak recording, see the probeLeaks section of check_status) objects[] " +
                    "instead lists connections garbage collected without closing them, oldest first: " +
                    "{name, state, openSeconds, ageSeconds, className, openExpansionId} - no " +
                    "controlObjectId and no event aggregates exist for them, 'all' does not include " +
                    "them, ageSeconds is a lower bound because the collection time is not recorded, " +
                    "and the header reports collectedWithoutCloseCount whenever leak data is present",
            example = ".objects | map({name, ageSeconds, eventCount})"
        ),
        DatasetEntry(
            "javascript.origins",
            "Origins of browser requests: the JavaScript call stacks and DOM events that " +
                    "triggered XHR or fetch requests to the profiled application, reported by " +
                    "the ZendeNo browser extension. The splitId of a row joins to the splitId " +
                    "of javascript_split nodes in the performance datasets to attribute " +
                    "server-side time to frontend code.",
            args = ::javascriptOriginsArgs,
            available = ::javascriptOriginsAvailable,
            requirement = ::javascriptOriginsRequirement,
            rows = "origins[]: {splitId, event (DOM event that triggered the request, absent " +
                    "without event tracking), stack[] (JavaScript frames with source locations, " +
                    "innermost first), recorded (scope all only)} - plus originsTotal when " +
                    "the list was capped",
            example = ".origins | map({splitId, event})"
        ),
        DatasetEntry(
            "complexity.methods",
            "Complexity analysis: how the invocation time of the configured methods scales with " +
                    "an input-size value computed per invocation by a script (for example a " +
                    "collection size). This is the second step after performance.hotspots has " +
                    "identified a suspicious method whose inputs vary in size: re-record with " +
                    "recordingConfig.advanced.complexityMethods pointing at that method, then read " +
                    "the points and curve fits here to answer 'is this method O(n^2) in the " +
                    "payload size'. bestFit names the curve type with the highest rSquared, the " +
                    "points allow verifying the fit yourself.",
            args = ::complexityMethodsArgs,
            available = ::complexityMethodsAvailable,
            requirement = ::complexityMethodsRequirement,
            rows = "methods[]: {method (spec format com.foo.Bar.method(long, java.lang.String)), " +
                    "bucketSize, points[]: {input, totalMicros, count, avgMicros} (sorted by " +
                    "input, at most 1000 with pointsTruncated counting " +
                    "the rest), fits[]: {type, parameters, rSquared} (sorted by rSquared " +
                    "descending, type one of constant, linear, quadratic, cubic, exponential, " +
                    "logarithmic, n_log_n, " +
                    "the fitted y is the per-invocation average time, weighted by count, parameters " +
                    "are a and c of a*f(x)+c, exponential is exp(a*x)+c, rSquared 1 is a perfect " +
                    "fit and <= 0 no better than constant), bestFit} - fits and bestFit require at " +
                    "least 3 points, and a fit type is " +
                    "dropped when the point count does not exceed its penalized parameter count, " +
                    "so with 3 points only perfect fits " +
                    "(rSquared 1) survive",
            example = ".methods | map({method, bestFit})"
        )
    )

    // enabled subsystems for the full default catalog (all optional requirements satisfied)
    private val ENABLED_SOURCES = Subsystem.ALL + listOf(
        Subsystem.TELEMETRY, Subsystem.MONITORS, Subsystem.MBEANS, Subsystem.THREADS,
        Subsystem.HEAP_DUMP, Subsystem.HEAP_OBJECT_COUNT)
    /**
     * The fully enabled option set that buildMarkdown documents against. It has no baseline, so
     * every fresh() fact is true and every sourceNote returns the recording instruction rather
     * than the baseline note. Worked through: leakSource true selects the first leakNote branch,
     * ALL_STATES leaves threadStatusNote empty, metricSource adds the metric and value notes, and
     * outlierMode true makes hasMissingCount false, so the cpu count-absence note never appears in
     * the markdown. It must follow ENABLED_SOURCES, which it reads at initialization.
     */
    private val DEFAULT_OPTIONS = DatasetOptions(
        ENABLED_SOURCES, hasBaseline = false, hasAllocationData = true, hasHeapAllocationData = true,
        generationSource = true, monitorDumpSource = true, mbeanSource = true, outlierMode = true,
        threadStatusFilter = ToolStateFilter.ALL_STATES, metricSource = true, probeEventSource = true,
        controlSource = true, threadDumpSource = true, originSource = true, complexitySource = true,
        leakSource = true, noLeakCollections = true, gcSource = true
    )

    /**
     * Row note of performance.hotspots and performance.callTree. hasMissingCount means CPU is
     * among the subsystems while outlierMode is off, so in a CPU session without a baseline it is
     * exactly the opposite of hasOutliers. It begins with a dash separator because hotspotRowsNote
     * and callTreeRowsNote append it directly to the rows text.
     */
    private fun countAbsenceNote(options: DatasetOptions) =
        if (options.hasMissingCount) " - count absent for cpu: invocation counts require " +
                "instrumentation recording, see recordingConfig.advanced.methodCallRecordingType" else ""

    /**
     * The wording belongs to ProbeEvents.recordingOffMessage. It is shared by the requirements of
     * probe.events, probe.eventHistogram and probe.eventTimeline and has no baseline variant.
     */
    private fun probeEventRequirement() = ProbeEvents.recordingOffMessage()

    /**
     * Requirement text that sourceNote returns instead of the data requirement when a baseline is
     * loaded. Example: sourceNote("thread datasets", THREAD_REQUIREMENT) with a baseline yields "a
     * session without a baseline snapshot: thread datasets cannot be compared, load only the
     * analyzed snapshot".
     */
    private fun baselineNote(datasets: String) =
        "a session without a baseline snapshot: $datasets cannot be compared, load only the analyzed snapshot"

    /**
     * The wording comes from ControlObjectTool and is shared with the control object tool.
     */
    private fun controlObjectRequirement() = ControlObjectTool.describeControlObjects()

    /** [writeDatasets] called with the generator as first argument. */
    @JvmName("writeDatasetsTo") fun writeDatasets(generator: JsonGenerator, options: DatasetOptions) = generator.writeDatasets(options)

    /** Appends all datasets and jq builtins of the session to a JSON array (inside an object). */
    fun JsonGenerator.writeDatasets(options: DatasetOptions) {
        // Writes the property name and opens the array in one call, so the generator has to be
        // positioned inside an open object; datasets always come before builtins.
        writeArrayPropertyStart("datasets")
        // Entries are written in list order, so the declaration order of the entries list is the
        // order clients see.
        for (entry in entries) {
            // include decides whether a dataset exists for the session at all. Entries that pass
            // but have available false are still written, together with their requirement text.
            if (entry.include(options))
                // Each lambda runs once here. rows?.plus appends the session row note only when a
                // rows text exists, so an entry without rows also loses its rowsNote.
                writeDataset(
                    entry.path, entry.description, entry.args(options), entry.available(options),
                    entry.requirement(options), entry.rows?.plus(entry.rowsNote(options)),
                    entry.example
                )
        }
        // Closes the datasets array before the builtins array starts at the same object level.
        writeEndArray()

        // Availability per builtin category, built from the same flags as the datasets.
        // hasEnabledSource does not pass through fresh, while hasThreads and hasHeapDump do, and
        // forSession clears the allocation flags when there is a baseline. A comparison session
        // with supported subsystems therefore reports PERFORMANCE as available but
        // PERFORMANCE_THREADS, HEAP and ALLOCATION as unavailable. Example: a snapshot that holds
        // only thread dumps makes PERFORMANCE_OR_THREAD_DUMPS true while PERFORMANCE stays false.
        val availability = mapOf(
            ToolCategory.PERFORMANCE to options.hasEnabledSource,
            ToolCategory.PERFORMANCE_THREADS to (options.hasEnabledSource && options.hasThreads),
            ToolCategory.PERFORMANCE_OR_THREAD_DUMPS to
                    (options.hasEnabledSource || options.hasThreadDumps),
            ToolCategory.HEAP to options.hasHeapDump,
            ToolCategory.ALLOCATION to options.hasAnyAllocationData
        )
        // Builtins follow in the order of ToolRegistry.definitions.
        writeArrayPropertyStart("builtins")
        for (definition in ToolRegistry.definitions)
            // Map.getValue throws NoSuchElementException for a missing key, so every ToolCategory
            // used by a definition needs an entry in both the availability map and
            // datasetRequirements. The definition's description goes into the takes property, its
            // purpose into returns and its note into rows.
            writeBuiltin(
                definition.signature, definition.description, definition.purpose,
                availability.getValue(definition.category), datasetRequirements.getValue(definition.category),
                definition.note
            )
        writeEndArray()
    }

    /**
     * Writes one builtin object with its properties in the order name, rows, takes, returns,
     * available and requirement. rows defaults to null so that callers without a note can leave it
     * out.
     */
    private fun JsonGenerator.writeBuiltin(
        name: String,
        takes: String,
        returns: String,
        available: Boolean,
        requirement: String,
        rows: String? = null
    ) {
        writeStartObject()
        writeStringProperty("name", name)
        // A null rows value leaves the property out instead of writing null.
        if (rows != null)
            writeStringProperty("rows", rows)
        writeStringProperty("takes", takes)
        writeStringProperty("returns", returns)
        writeBooleanProperty("available", available)
        // The requirement explains how to make the builtin usable, so it is written only when
        // available is false; available builtins carry no requirement property.
        if (!available)
            writeStringProperty("requirement", requirement)
        writeEndObject()
    }

    /**
     * Writes one dataset object with dataset, description, args, rows, example and available, plus
     * requirement for unavailable datasets.
     */
    private fun JsonGenerator.writeDataset(
        dataset: String,
        description: String,
        args: String,
        available: Boolean,
        requirement: String = PERFORMANCE_REQUIREMENT,
        rows: String? = null,
        example: String? = null
    ) {
        writeStartObject()
        writeStringProperty("dataset", dataset)
        writeStringProperty("description", description)
        writeStringProperty("args", args)
        // The nullable rows and example go through the writeStringField helper of the support
        // package; the required properties use writeStringProperty.
        writeStringField("rows", rows)
        writeStringField("example", example)
        writeBooleanProperty("available", available)
        // Same rule as for builtins: a requirement accompanies only an unavailable dataset.
        if (!available)
            writeStringProperty("requirement", requirement)
        writeEndObject()
    }

    /** Builds the markdown documentation of all datasets and jq builtins from the full default catalog. */
    fun buildMarkdown(): String {
        // The markdown is the same for every session. It always uses DEFAULT_OPTIONS, so each
        // lambda yields its fullest text, and session-specific availability is left to
        // check_status.
        val options = DEFAULT_OPTIONS
        return buildString {
            appendLine("# Datasets and jq builtins")
            appendLine()
            // The introduction is split over several appendLine calls that break mid-sentence. In
            // markdown, consecutive lines without a blank line between them join into one
            // paragraph, so the breaks do not show when rendered.
            appendLine(
                "All datasets of the `query` tool with their arguments, row formats and examples, and the " +
                        "jq builtins"
            )
            appendLine("available in the query expression. Availability depends on the recorded data, " +
                    "`check_status` reports")
            appendLine("the catalog of the current session with availability flags and session-specific notes.")
            appendLine()
            // Every entry is rendered because include is not consulted here; the JSON catalog
            // would leave out an entry whose include is false.
            for (entry in entries) {
                // Each dataset gets a second-level heading with its path as inline code; the
                // builtins section later uses the same level for its own heading and nests each
                // builtin one level deeper.
                appendLine("## `${entry.path}`")
                appendLine()
                appendLine(entry.description)
                appendLine()
                // Datasets without arguments return NONE_REQUIREMENT or an empty string, and both
                // skip the Args line. Example: telemetry.list yields "none" and gets no Args line,
                // while heap.classes prints its packageFilter argument followed by the generation
                // note.
                val args = entry.args(options)
                if (args.isNotBlank() && args != "none") {
                    appendLine("**Args:** $args")
                    appendLine()
                }
                // rowsNote is appended directly to the rows text, which is why each note carries
                // its own leading separator. With DEFAULT_OPTIONS the hotspot note has no count
                // part but adds the metric-unit sentence from valueNote.
                entry.rows?.let {
                    appendLine("**Rows:** $it${entry.rowsNote(options)}")
                    appendLine()
                }
                // The example is wrapped in a single pair of backticks as inline code; an example
                // containing a backtick would end the code span early, and none of the current
                // examples contains one.
                entry.example?.let {
                    appendLine("**Example:** `$it`")
                    appendLine()
                }
                // Printed for every dataset even though all of them are available with
                // DEFAULT_OPTIONS. Without a baseline, each sourceNote returns the recording
                // instruction, so this text tells readers how to obtain the data.
                appendLine("**Requires:** ${entry.requirement(options)}")
                appendLine()
            }
            appendLine("## jq builtins")
            appendLine()
            for (definition in ToolRegistry.definitions) {
                appendLine("### `${definition.signature}`")
                appendLine()
                // Description and purpose are placed after "Takes" and "Returns" and followed by a
                // period, so they read correctly only as fragments without final punctuation.
                appendLine("Takes ${definition.description}. Returns ${definition.purpose}.")
                // The optional note appears under the same Rows label that the JSON uses for it.
                definition.note?.let {
                    appendLine()
                    appendLine("**Rows:** $it")
                }
                appendLine()
                // datasetRequirements.getValue throws for a category without a requirement text,
                // which would fail the whole markdown build.
                appendLine("**Requires:** ${datasetRequirements.getValue(definition.category)}")
                appendLine()
            }
        }
    }

    /**
     * Renders an aggregation type for the argument texts through its displayName; both
     * AGGREGATION_ARG and performanceArgs use it.
     */
    private fun aggregationName(type: AggregationType): CharSequence = type.displayName()

    /**
     * Built on each call because three session notes are inserted: threadStatusNote inside the
     * threadStatus parenthesis, and payloadFilterNote and metricNote at the end, each starting
     * with a comma. Example: a CPU-only session with SPECIFIC_STATES gets the JFR restriction
     * after "for probes", no payloadFilter argument (no supported subsystem other than CPU) and a
     * metric argument only when metric measurements were found.
     */
    private fun performanceArgs(options: DatasetOptions) =
        "subsystem (required top-level parameter, from availableSubsystems; " +
                "automatic if only one subsystem was recorded), " +
                "threadStatus (optional, one of ${ThreadStateFilter.names.joinToString(", ")}, " +
                "default running for cpu and all (wall clock) for probes" + options.threadStatusNote + "), " +
                "aggregation (optional, one of ${AggregationType.entries.joinToString(", ")
                { aggregationName(it) }}, default method), " +
                "thread (optional, 'all' default, 'virtual' or a thread id from threads.list), " +
                "threadGroup (optional, a group from threads.list, cannot be combined with thread), " +
                "packageFilter (optional string, comma-separated class filter on the method frames of " +
                "cpu views and probe call trees)" + options.payloadFilterNote + options.metricNote

    /**
     * Inserts leakNote into the state parenthesis. Example: with leakSource true the text reads
     * "open (default), closed or all, collectedWithoutClose (...)"; with jdbc recorded but no leak
     * recording it ends with the dash remark that leak recording is required.
     */
    private fun probeControlObjectArgs(options: DatasetOptions) =
        "subsystem (required top-level parameter, a probe subsystem from the probeControlObjects " +
                "section of check_status), state (optional, open (default), closed or all" +
                options.leakNote + "), " +
                "maxObjects (optional integer, default 200, max 2000, per state), text (optional, text " +
                "filter on the name and text properties), $MATCH_MODE_ARG, ignoreCase (optional boolean, " +
                "default false)"

    /**
     * Reads hasEnabledSource, which a baseline does not clear, so the hotspots stay available in a
     * comparison session.
     */
    private fun hasHotspotData(options: DatasetOptions) = options.hasEnabledSource

    /**
     * performance.hotspots and performance.callTree use the same two notes: count absence first,
     * then the metric-unit remark.
     */
    private fun hotspotRowsNote(options: DatasetOptions) =
        countAbsenceNote(options) + options.valueNote

    private fun hasCallTreeData(options: DatasetOptions) = options.hasEnabledSource

    private fun callTreeRowsNote(options: DatasetOptions) =
        countAbsenceNote(options) + options.valueNote

    /**
     * The options parameter is unused but kept so the function matches the (DatasetOptions) ->
     * String type of DatasetEntry.args; the same holds for every function below whose parameter is
     * marked unused.
     */
    private fun threadListLimitArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "limit (optional integer, default 1000, max 10000, " +
                "threads with the earliest start time are kept)"

    private fun hasThreadData(options: DatasetOptions) = options.hasThreads

    private fun threadDataNote(options: DatasetOptions) = options.threadNote

    /**
     * Supplies the args of heap.classes; the generation note is empty unless the snapshot has a
     * heap mark.
     */
    private fun threadFilterArgs(options: DatasetOptions) =
        "$PACKAGE_FILTER_ARG${options.generationNote}"

    private fun hasHeapData(options: DatasetOptions) = options.hasHeapDump

    private fun heapRequirement(options: DatasetOptions) = options.heapNoteText

    /**
     * Produces the same text as threadFilterArgs and serves heap.biggestObjects.
     */
    private fun heapPackageArgs(options: DatasetOptions) =
        "$PACKAGE_FILTER_ARG${options.generationNote}"

    private fun hasHeapDataOnly(options: DatasetOptions) = options.hasHeapDump

    private fun heapNote(options: DatasetOptions) = options.heapNoteText

    private fun heapInstancesArgs(options: DatasetOptions) =
        "$HEAP_INSTANCES_ARGS${options.generationNote}"

    private fun hasHeapInstances(options: DatasetOptions) = options.hasHeapDump

    private fun heapInstancesRequirement(options: DatasetOptions) = options.heapNoteText

    private fun heapSizesArgs(options: DatasetOptions) =
        "$HEAP_SIZES_ARGS${options.generationNote}"

    private fun hasHeapSizes(options: DatasetOptions) = options.hasHeapDump

    private fun heapSizesRequirement(options: DatasetOptions) = options.heapNoteText

    /**
     * heap.inspections takes no arguments; "none" is the value that the markdown filter checks
     * for.
     */
    private fun inspectionsArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) = NONE_REQUIREMENT

    private fun hasInspections(options: DatasetOptions) = options.hasHeapDump

    private fun inspectionRequirement(options: DatasetOptions) = options.heapNoteText

    /**
     * Unlike the other heap dump datasets that take a class, heap.inspectionResult gets no
     * generation note appended.
     */
    private fun inspectionArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "inspection (required top-level parameter, an id from heap.inspections), " +
                "class (optional, restricts the inspection to instances of one class), " +
                "packageFilter (optional, comma-separated packages to inspect), " +
                "set (optional, an object set from a previous heap result to inspect instead of " +
                "the whole heap), " +
                "groupScript (required for custom_grouping, a Java script returning the group key per object)"

    private fun hasInspectionResults(options: DatasetOptions) = options.hasHeapDump

    private fun inspectionResultRequirement(options: DatasetOptions) = options.heapNoteText

    private fun packageFilterArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        PACKAGE_FILTER_ARG

    /**
     * heap.objectCounts is gated by the HEAP_OBJECT_COUNT subsystem rather than by a heap dump, so
     * it can be available when none of the heap dump datasets are.
     */
    private fun hasObjectCounts(options: DatasetOptions) = options.hasHeapObjectCounts

    /**
     * A fixed requirement with no baseline variant, unlike the heap dump datasets, which go
     * through heapNoteText.
     */
    private fun objectCountRequirement(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "a JFR recording with object_count events or a JFR snapshot"

    private fun aggregationArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        AGGREGATION_ARG

    /**
     * available and include both read hasAllocationData, so a written allocation dataset is always
     * available and its requirement never reaches the JSON.
     */
    private fun hasAllocationHotspots(options: DatasetOptions) = options.hasAllocationData

    private fun includesAllocationData(options: DatasetOptions) = options.hasAllocationData

    private fun allocationArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        AGGREGATION_ARG

    /**
     * allocation.callTree uses the same pairing of available and include.
     */
    private fun hasAllocationTree(options: DatasetOptions) = options.hasAllocationData

    private fun includesAllocationTree(options: DatasetOptions) = options.hasAllocationData

    private fun heapAllocationArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "$HEAP_SCOPE_ARGS, $AGGREGATION_ARG"

    /**
     * Serves as include for heap.allocationHotspots, whose available keeps the default of true;
     * without heap allocation data the dataset is left out rather than marked unavailable.
     */
    private fun hasHeapAllocation(options: DatasetOptions) = options.hasHeapAllocationData

    private fun heapAllocationTreeArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "$HEAP_SCOPE_ARGS, $AGGREGATION_ARG"

    /**
     * heap.allocationCallTree follows the same include rule.
     */
    private fun includesHeapAllocationTree(options: DatasetOptions) = options.hasHeapAllocationData

    /**
     * telemetry.list takes no arguments.
     */
    private fun telemetryArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) = NONE_REQUIREMENT

    private fun telemetryAvailable(options: DatasetOptions) = options.hasTelemetry

    private fun telemetryRequirement(options: DatasetOptions) = options.telemetryNote

    private fun telemetrySeriesArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) = TELEMETRY_ARGS

    private fun telemetrySeriesAvailable(options: DatasetOptions) = options.hasTelemetry

    private fun telemetrySeriesRequirement(options: DatasetOptions) = options.telemetryNote

    private fun gcCollectionsArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) = NONE_REQUIREMENT

    /**
     * Gated only by gcSource after fresh, independent of which subsystems were recorded.
     */
    private fun gcCollectionsAvailable(options: DatasetOptions) = options.hasGc

    private fun gcCollectionsRequirement(options: DatasetOptions) = options.gcNote

    /**
     * groupBy chooses the key of the stats rows, which then carry monitorId or threadId as the
     * rows text describes.
     */
    private fun monitorStatsArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "groupBy (optional, one of monitors, threads, classes, " +
                "default monitors), $TIME_WINDOW_ARGS"

    /**
     * All four monitor history datasets (stats, timeline, history and graph) are gated by the
     * MONITORS subsystem and share monitorNote.
     */
    private fun monitorStatsAvailable(options: DatasetOptions) = options.hasMonitors

    private fun monitorStatsRequirement(options: DatasetOptions) = options.monitorNote

    private fun monitorTimelineArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        TIME_WINDOW_POINTS_ARGS

    private fun monitorTimelineAvailable(options: DatasetOptions) = options.hasMonitors

    private fun monitorTimelineRequirement(options: DatasetOptions) = options.monitorNote

    /**
     * limit keeps the top events by duration; the monitor.history description relies on the
     * header's cutoffDurationMicros to show what the limit cut off.
     */
    private fun monitorHistoryArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "eventType (optional, one of blocked, waiting, parked), " +
                "monitorId and threadId (optional, ids from monitor.stats rows), minDurationMicros " +
                "(optional), $TIME_WINDOW_ARGS, limit (optional integer, default 100, max 1000, top " +
                "events by duration)"

    private fun monitorHistoryAvailable(options: DatasetOptions) = options.hasMonitors

    private fun monitorHistoryRequirement(options: DatasetOptions) = options.monitorNote

    private fun monitorGraphArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "monitorId and threadId (optional, ids from monitor.stats rows), $TIME_WINDOW_ARGS"

    private fun monitorGraphAvailable(options: DatasetOptions) = options.hasMonitors

    private fun monitorGraphRequirement(options: DatasetOptions) = options.monitorNote

    /**
     * monitor.current takes no arguments.
     */
    private fun monitorCurrentArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) = NONE_REQUIREMENT

    /**
     * monitor.current is gated by hasMonitorDump, which is monitorDumpSource after fresh(). It is not
     * tied to the monitors subsystem flag that the other monitor datasets use.
     */
    private fun monitorCurrentAvailable(options: DatasetOptions) = options.hasMonitorDump

    /**
     * A fixed text with no baseline variant, although a baseline does clear hasMonitorDump itself.
     */
    private fun monitorCurrentRequirement(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "a monitor dump saved in a snapshot: take one with attached_action action monitorDump in a " +
                "live session before stopping the recording, or load a snapshot that contains one"

    private fun threadDumpsArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) = NONE_REQUIREMENT

    private fun threadDumpsAvailable(options: DatasetOptions) = options.hasThreadDumps

    private fun threadDumpsRequirement(options: DatasetOptions) = options.threadDumpNote

    /**
     * name is meaningful only together with snapshot, which matches the three result shapes in the
     * rows text: the catalog, the MBean names of one snapshot and the attributes of one MBean.
     */
    private fun mbeanSnapshotsArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "snapshot (optional integer, an index from the catalog), " +
                "name (optional string, an MBean object name, requires snapshot)"

    private fun mbeanSnapshotsAvailable(options: DatasetOptions) = options.hasMbean

    private fun mbeanSnapshotsRequirement(options: DatasetOptions) = options.mbeanNote

    /**
     * Example: with the defaults, a method invoked 50 times whose slowest call took 8,000
     * microseconds is filtered out; it passes minCount 10 but misses minMaxMicros 10000.
     */
    private fun outliersArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "minMaxMicros (optional integer, only methods whose slowest invocation took at least " +
                "this many microseconds, default 10000), " +
                "minCount (optional integer, only methods with at least this many invocations, default 10)"

    /**
     * Requires CPU data, outlierMode and no baseline; in such a session hasMissingCount is false,
     * so the count-absence note and this dataset never apply together.
     */
    private fun outliersAvailable(options: DatasetOptions) = options.hasOutliers

    private fun outliersRequirement(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        INSTRUMENTATION_REQUIREMENT

    private fun probeEventsArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        PROBE_EVENTS_ARGS

    /**
     * probe.events, probe.eventHistogram and probe.eventTimeline share this flag and the
     * ProbeEvents requirement text.
     */
    private fun probeEventsAvailable(options: DatasetOptions) = options.hasProbeEvents

    private fun probeEventsRequirement(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        probeEventRequirement()

    private fun probeHistogramArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        PROBE_HISTOGRAM_ARGS

    private fun probeHistogramAvailable(options: DatasetOptions) = options.hasProbeEvents

    private fun probeHistogramRequirement(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        probeEventRequirement()

    private fun probeTimelineArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        PROBE_TIMELINE_ARGS

    private fun probeTimelineAvailable(options: DatasetOptions) = options.hasProbeEvents

    private fun probeTimelineRequirement(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        probeEventRequirement()

    /**
     * Gated by controlSource, which forSession takes from its probeControlObjects argument for
     * live sessions and snapshots alike.
     */
    private fun probeControlObjectsAvailable(options: DatasetOptions) = options.hasControlObjects

    /**
     * The requirement text belongs to ControlObjectTool and has no baseline variant.
     */
    private fun probeControlObjectsRequirement(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        controlObjectRequirement()

    /**
     * Example: scope all over 150 reported origins with the default limit of 100 returns 100 rows,
     * and the rows text says originsTotal is then added.
     */
    private fun javascriptOriginsArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) =
        "limit (optional integer, default 100, max 1000), scope (optional, recorded (default) or all: " +
                "recorded lists only the origins whose requests " +
                "reached the profiled application, all lists every origin the extension reported, with a " +
                "recorded flag per row)"

    private fun javascriptOriginsAvailable(options: DatasetOptions) = options.hasOrigins

    private fun javascriptOriginsRequirement(options: DatasetOptions) = options.originNote

    /**
     * complexity.methods takes no arguments.
     */
    private fun complexityMethodsArgs(@Suppress("UNUSED_PARAMETER") options: DatasetOptions) = NONE_REQUIREMENT

    private fun complexityMethodsAvailable(options: DatasetOptions) = options.hasComplexity

    /**
     * This requirement goes through sourceNote, so a baseline session gets the baseline note
     * instead of the complexityMethods instruction.
     */
    private fun complexityMethodsRequirement(options: DatasetOptions) = options.complexityNote
}
