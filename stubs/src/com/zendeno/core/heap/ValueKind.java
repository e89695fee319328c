// Stand-in for the profiler host's heap engine (the host can't be had): the kind of a reference or of a field path step.
package com.zendeno.core.heap;

public enum ValueKind {
    FIELD,
    DECLARED_FIELD,
    ARRAY_ELEMENTS,
    STATIC_FIELD,
    GC_ROOT
}
