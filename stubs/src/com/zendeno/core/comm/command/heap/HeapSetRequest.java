// Stand-in for the profiler host's heap allocation set requests (the host can't be had): the objects
// of a class set (0 = the whole heap) whose recorded allocation site matches back traces of a heap
// allocation view; sent as HEAP_DUMP_SET, answered with a HeapObjectData.
package com.zendeno.core.comm.command.heap;

import com.zendeno.core.model.aggregation.AggregationType;

public abstract class HeapSetRequest {
    private final int classSetId;
    private final AggregationType aggregation;

    protected HeapSetRequest(int classSetId, AggregationType aggregation) {
        this.classSetId = classSetId;
        this.aggregation = aggregation;
    }

    public int getClassSetId() { return classSetId; }
    public AggregationType getAggregation() { return aggregation; }
}
