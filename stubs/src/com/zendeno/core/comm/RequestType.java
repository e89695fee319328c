// Stand-in for the profiler host's request types (the host can't be had): the data requests that
// DataProvider.request answers from a loaded snapshot.
package com.zendeno.core.comm;

public enum RequestType {
    INVOCATION_TREE,
    PAYLOAD_TREE,
    FIND_THREAD,
    FIND_THREADS,
    OUTLIER_DETECTION,
    MONITOR_CURRENT,
    MONITOR_HISTORY,
    MBEAN_SNAPSHOT,
    // heap dump analysis (stand-in heap engine, com.zendeno.core.analysis.heap.HeapRequests)
    HEAP_DUMP_SET,
    FILTER_HEAP_OBJECTS,
    HEAP_DUMP_CLASSES,
    HEAP_DUMP_BIGGEST_OBJECTS,
    HEAP_DUMP_DEEP_SIZE_SET,
    HEAP_DUMP_HEAP_ITEMS,
    INCOMING_REFERENCES,
    OUTGOING_REFERENCES,
    MERGED_REFERRERS,
    MERGED_REFERENCES,
    PATH_TO_ROOT,
    DOMINATOR_CHAIN,
    OBJECT_STRING,
    SINGLE_HEAP_ITEM,
    HEAP_GROUPING,
    // allocation recordings, heap allocation sites (stand-in com.zendeno.core.analysis.allocation.AllocationRequests)
    // and method complexity (ComplexityData)
    ALLOCATIONS,
    ALLOCATION_TREE,
    ALLOCATION_CLASSES,
    HEAP_ALLOCATION_TREE,
    HEAP_ALLOCATION_HOTSPOTS,
    EXPAND_NODE,
    COMPLEXITY,
    // live agent connection (stand-in core.comm.connection.AgentConnection)
    THREAD_DUMP,
    TAKE_HEAP_DUMP,
    MARK_HEAP,
    MONITOR_SETTINGS,
    COMPLEXITY_SETTINGS,
    INLINE_ASYNC,
    RECORDING_STATE,
    UPDATE_SESSION_STATE,
    GC_UPDATE,
    PAYLOAD_HOTSPOTS,
    ALL_OBJECTS,
    HEAP_DUMP,
}
