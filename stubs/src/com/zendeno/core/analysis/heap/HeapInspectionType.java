// Stand-in for the profiler host's heap engine (the host can't be had): the heap inspections.
package com.zendeno.core.analysis.heap;

public enum HeapInspectionType {
    SELF_REFERENCING,
    INNER_CLASS_RETAINED,
    MANY_INCOMING_REFERENCES,
    NULL_FIELDS,
    DUPLICATE_STRINGS,
    DUPLICATE_PRIMITIVE_WRAPPERS,
    DUPLICATE_ARRAYS,
    SPARSE_ARRAYS,
    ZERO_LENGTH_ARRAYS,
    THREAD_LOCAL,
    STACK_REFERENCED,
    WEAKLY_REFERENCED,
    DUPLICATE_CLASSES,
    INSTANCES_BY_CLASS_LOADER,
    CLASSES_BY_CLASS_LOADER,
    HASH_MAP_DISTRIBUTION,
    CUSTOM_GROUPING
}
