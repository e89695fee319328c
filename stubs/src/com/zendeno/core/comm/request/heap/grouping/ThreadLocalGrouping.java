// Stand-in for the profiler host's heap engine (the host can't be had): objects held by thread local values, grouped
// by the field that holds the ThreadLocal.
package com.zendeno.core.comm.request.heap.grouping;

import com.zendeno.core.analysis.heap.HeapInspectionType;

public class ThreadLocalGrouping extends HeapGrouping {
    public ThreadLocalGrouping(int setId, HeapInspectionType type, PathOption pathOption) {
        super(setId, type);
    }
}
