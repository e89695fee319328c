// Stand-in for the profiler host's heap engine (the host can't be had): objects referenced from thread stacks, grouped
// per thread; threads named in excludedThreads are left out.
package com.zendeno.core.comm.request.heap.grouping;

import com.zendeno.core.analysis.heap.HeapInspectionType;
import java.util.Set;

public class StackReferenceGrouping extends HeapGrouping {
    private final Set<String> excludedThreads;

    public StackReferenceGrouping(int setId, HeapInspectionType type, PathOption pathOption, Set<String> excludedThreads) {
        super(setId, type);
        this.excludedThreads = excludedThreads;
    }

    public Set<String> getExcludedThreads() { return excludedThreads; }
}
