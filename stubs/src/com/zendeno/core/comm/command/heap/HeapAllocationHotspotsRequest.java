// Stand-in for the profiler host's heap allocation hot spots request (the host can't be had): the
// allocation hot spots of the live objects of a class set (0 = the whole heap) by their recorded
// allocation sites. Only the set and the aggregation change the answer of the stand-in.
package com.zendeno.core.comm.command.heap;

import com.zendeno.core.comm.command.RequestContext;
import com.zendeno.core.model.aggregation.AggregationType;

import java.util.List;

public class HeapAllocationHotspotsRequest {
    private final int classSetId;
    private final AggregationType aggregation;
    private final boolean flag;
    private final List<Long> backTraceNodes;
    private RequestContext context;

    public HeapAllocationHotspotsRequest(int classSetId, AggregationType aggregation, boolean flag, List<Long> backTraceNodes) {
        this.classSetId = classSetId;
        this.aggregation = aggregation;
        this.flag = flag;
        this.backTraceNodes = backTraceNodes;
    }

    public HeapAllocationHotspotsRequest withContext(RequestContext context) {
        this.context = context;
        return this;
    }

    public int getClassSetId() { return classSetId; }
    public AggregationType getAggregation() { return aggregation; }
}
