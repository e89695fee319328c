// Stand-in for the profiler host's heap allocation tree request (the host can't be had): the
// allocation call tree of the live objects of a class set (0 = the whole heap) by their recorded
// allocation sites. Only the set and the aggregation change the answer of the stand-in.
package com.zendeno.core.comm.command.heap;

import com.zendeno.core.comm.command.RequestContext;
import com.zendeno.core.model.aggregation.AggregationType;

public class HeapAllocationTreeRequest {
    private final int classSetId;
    private final AggregationType aggregation;
    private final int start;
    private final int maxNodes;
    private RequestContext context;

    public HeapAllocationTreeRequest(int classSetId, AggregationType aggregation, int start, int maxNodes, Object first, Object second) {
        this.classSetId = classSetId;
        this.aggregation = aggregation;
        this.start = start;
        this.maxNodes = maxNodes;
    }

    public HeapAllocationTreeRequest withContext(RequestContext context) {
        this.context = context;
        return this;
    }

    public int getClassSetId() { return classSetId; }
    public AggregationType getAggregation() { return aggregation; }
}
