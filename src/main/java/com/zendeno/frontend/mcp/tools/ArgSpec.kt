/*
 * Keeps a fixed catalog of the argument keys that the query tool's datasets read, each pairing a
 * name with a JSON schema type and a description. The constructor is private, so the only
 * instances are the entries of the companion's list, and all() is the single source for them.
 * ArgumentNames takes its key names from that list, and schema() gives the property object for one
 * key. Both keep the list's declaration order, so anything built from them lists keys in that
 * order.
 */
package com.zendeno.frontend.mcp.tools

/**
 * One argument key that a dataset reads: its name, JSON type and description. The query tool offers
 * each as a top-level property and inside "args"; [ArgumentNames] accepts exactly these keys.
 */
class ArgSpec private constructor(private val name: String, private val type: Any, private val description: String) {
    /**
     * Gives the JSON property name; ArgumentNames.names() maps over this, so renaming an entry
     * changes which key the args object takes.
     */
    fun name(): String = name

    /** The JSON schema type: a type name, or a list of type names where the datasets accept several. */
    fun type(): Any = type

    /**
     * Builds a two-entry schema fragment; when type is a list, JSON schema reads it as any of
     * those types, e.g. thread yields {"type": ["string", "integer"], "description": ...}.
     */
    fun schema(): Map<String, Any> = mapOf("type" to type, "description" to description)

    companion object {
        // JSON schema primitive type names shared by the entries; "array" is written inline only
        // for types.
        private const val STRING = "string"
        private const val INTEGER = "integer"
        private const val NUMBER = "number"
        private const val BOOLEAN = "boolean"

        // Holds 48 entries with each name once, so one entry has to describe every use of a key,
        // e.g. from and to serve both as seconds since recording start and as heap value filter
        // bounds.
        private val ALL = listOf(
            // performance views
            ArgSpec("subsystem", STRING, "subsystem from availableSubsystems (performance and probe datasets)"),
            ArgSpec("threadStatus", STRING, "thread state of performance views: running, all, waiting, blocked or net_io"),
            ArgSpec("metric", STRING, "probe metric of performance views, duration by default"),
            ArgSpec("aggregation", STRING, "aggregation level of performance and allocation views: method, class, package or component"),
            ArgSpec("thread", listOf(STRING, INTEGER), "'all', 'virtual' or a thread id from threads.list"),
            ArgSpec("threadGroup", STRING, "a thread group from threads.list"),
            ArgSpec("packageFilter", STRING, "comma-separated packages to focus on"),
            ArgSpec("payloadFilter", STRING, "comma-separated contains filter on probe payload descriptions"),
            // heap
            ArgSpec("class", STRING, "a class name from heap.classes"),
            ArgSpec("limit", INTEGER, "maximum number of rows"),
            ArgSpec("inspection", STRING, "an inspection id from heap.inspections"),
            ArgSpec("field", STRING, "field path of the heap value filter, like customer.name"),
            ArgSpec("op", STRING, "operator of the heap value filter"),
            ArgSpec("value", listOf(STRING, NUMBER, BOOLEAN), "comparison value of the heap value filter"),
            ArgSpec("from", NUMBER, "start of a range: seconds since recording start, or the lower bound of a heap value filter"),
            ArgSpec("to", NUMBER, "end of a range: seconds since recording start, or the upper bound of a heap value filter"),
            ArgSpec("ignoreCase", BOOLEAN, "case-insensitive string comparison"),
            ArgSpec("generation", STRING, "new or old, relative to the last heap mark"),
            ArgSpec("filterScript", STRING, "Java heap filter script per object, see zendeno://api/heap-scripts"),
            ArgSpec("filterPath", STRING, "field path navigated before the filter script runs"),
            ArgSpec("groupScript", STRING, "Java script returning the group key per object (custom_grouping)"),
            ArgSpec("set", INTEGER, "an object set from the set property of a previous heap result"),
            // telemetry and monitors
            ArgSpec("telemetry", STRING, "a telemetry id from telemetry.list"),
            ArgSpec("line", STRING, "one line name from telemetry.list"),
            ArgSpec("maxPoints", INTEGER, "consolidated points per line"),
            ArgSpec("groupBy", STRING, "grouping of monitor.stats: monitors, threads or classes"),
            ArgSpec("eventType", STRING, "monitor event type: blocked, waiting or parked"),
            ArgSpec("monitorId", INTEGER, "a monitor id from monitor.stats rows"),
            ArgSpec("threadId", INTEGER, "a thread id"),
            ArgSpec("minDurationMicros", INTEGER, "minimum monitor event duration in microseconds"),
            // mbeans and outliers
            ArgSpec("snapshot", INTEGER, "an index from the mbean.snapshots catalog"),
            ArgSpec("name", STRING, "an MBean object name, requires snapshot"),
            ArgSpec("minMaxMicros", INTEGER, "outliers: minimum slowest invocation in microseconds"),
            ArgSpec("minCount", INTEGER, "outliers: minimum invocation count"),
            // probes
            ArgSpec("text", STRING, "text filter on probe events or control objects"),
            ArgSpec("matchMode", STRING, "match mode of the text filter"),
            ArgSpec("types", listOf(STRING, "array"), "comma-separated event type names or an array of names"),
            ArgSpec("sort", STRING, "probe event order: duration or startTime"),
            ArgSpec("maxEvents", INTEGER, "maximum number of probe events"),
            ArgSpec("minMicros", INTEGER, "minimum probe event duration in microseconds"),
            ArgSpec("maxMicros", INTEGER, "maximum probe event duration in microseconds"),
            ArgSpec("column", STRING, "histogram column: duration, throughput or a numeric payload property"),
            ArgSpec("maxBuckets", INTEGER, "maximum number of histogram buckets"),
            ArgSpec("controlObjectId", INTEGER, "a control object id from probe.controlObjects"),
            ArgSpec("state", STRING, "control object state: open, closed, all or collectedWithoutClose"),
            ArgSpec("maxObjects", INTEGER, "maximum number of control objects per state"),
            ArgSpec("scope", STRING, "javascript.origins scope: recorded or all"),
            // drill-down
            ArgSpec("id", INTEGER, "an expansionId or object id from a previous result"),
        )

        // Hands out the same read-only list on every call, in declaration order.
        fun all(): List<ArgSpec> = ALL
    }
}

/** Every argument key that a dataset reads; the "args" object accepts exactly these. */
object ArgumentNames {
    /**
     * Recomputes the names from all() on each call, so they follow the catalog and its order.
     */
    fun names(): List<String> = ArgSpec.all().map { it.name() }
}
