/*
 * Holds the dataset names as compile-time String constants, grouped by area; because const vals
 * are inlined where they are used, code built against an older value keeps that value until it is
 * recompiled.
 */
package com.zendeno.frontend.mcp.support

/**
 * Name constants for the datasets of the query tool.
 */
object DatasetNames {
    /**
     * Values are the dataset names clients query, in "area.view" form. Changing a value renames the
     * public dataset. ALLOCATION_HOTSPOTS and HEAP_ALLOCATION_HOTSPOTS are distinct datasets with
     * distinct names.
     */
    const val PERFORMANCE_HOTSPOTS = "performance.hotspots"
    const val ALLOCATION_HOTSPOTS = "allocation.hotspots"
    const val HEAP_CLASSES = "heap.classes"

    const val HEAP_INSTANCES = "heap.instances"
    const val HEAP_SIZES = "heap.sizes"
    /**
     * Plain String values compare case-sensitively, so "heap.objectCounts" and "heap.objectcounts"
     * are different names.
     */
    const val HEAP_OBJECT_COUNTS = "heap.objectCounts"
    const val HEAP_INSPECTIONS = "heap.inspections"
    const val HEAP_INSPECTION_RESULT = "heap.inspectionResult"
    const val HEAP_ALLOCATION_HOTSPOTS = "heap.allocationHotspots"
    /**
     * Like the hotspot pair, "heap.allocationCallTree" and "allocation.callTree" are two separate
     * datasets, each with its own name.
     */
    const val HEAP_ALLOCATION_CALL_TREE = "heap.allocationCallTree"

    const val TELEMETRY_LIST = "telemetry.list"
    const val TELEMETRY_SERIES = "telemetry.series"
    const val MONITOR_STATS = "monitor.stats"
    const val MBEAN_SNAPSHOTS = "mbean.snapshots"
    const val PERFORMANCE_OUTLIERS = "performance.outliers"
    const val THREADS_LIST = "threads.list"
    const val THREAD_DUMPS = "threads.dumps"
    /**
     * The hotspot consolidation notice writes "probe.events" into its text as a literal, so
     * renaming this value leaves that text unchanged.
     */
    const val PROBE_EVENTS = "probe.events"
    const val PROBE_CONTROL_OBJECTS = "probe.controlObjects"
    const val GC_COLLECTIONS = "gc.collections"
    const val JAVASCRIPT_ORIGINS = "javascript.origins"
    const val COMPLEXITY_METHODS = "complexity.methods"

    const val PERFORMANCE_CALL_TREE = "performance.callTree"
    const val ALLOCATION_CALL_TREE = "allocation.callTree"
    const val PROBE_EVENT_HISTOGRAM = "probe.eventHistogram"
    const val PROBE_EVENT_TIMELINE = "probe.eventTimeline"
    const val HEAP_BIGGEST_OBJECTS = "heap.biggestObjects"
    const val MONITOR_TIMELINE = "monitor.timeline"
    const val MONITOR_HISTORY = "monitor.history"

    /**
     * These two share the "monitor" area with stats, timeline and history; only the part after the
     * dot tells them apart.
     */
    const val MONITOR_GRAPH = "monitor.graph"
    const val MONITOR_CURRENT = "monitor.current"
}
