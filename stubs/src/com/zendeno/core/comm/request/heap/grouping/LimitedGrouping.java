// Stand-in for the profiler host's heap engine (the host can't be had): a grouping that keeps at most limit groups.
package com.zendeno.core.comm.request.heap.grouping;

import com.zendeno.core.analysis.heap.HeapInspectionType;

public class LimitedGrouping extends HeapGrouping {
    private final int limit;

    public LimitedGrouping(int setId, HeapInspectionType type, int limit) {
        super(setId, type);
        this.limit = limit;
    }

    public int getLimit() { return limit; }
}
