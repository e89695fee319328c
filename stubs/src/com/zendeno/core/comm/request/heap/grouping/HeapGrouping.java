// Stand-in for the profiler host's heap engine (the host can't be had): a grouping of an object set for one heap
// inspection, answered by HEAP_GROUPING with an object set or a list of groups.
package com.zendeno.core.comm.request.heap.grouping;

import com.zendeno.core.analysis.heap.HeapInspectionType;

public class HeapGrouping {
    private final int setId;
    private final HeapInspectionType type;

    public HeapGrouping(int setId, HeapInspectionType type) {
        this.setId = setId;
        this.type = type;
    }

    public int getSetId() { return setId; }
    public HeapInspectionType getType() { return type; }
}
