// Stand-in for the profiler host's allocation tree request (the host can't be had): the allocation
// call tree of the recording (all threads, the whole recording) at an aggregation level. Only the
// aggregation changes the answer of the stand-in; the other arguments are kept as given.
package com.zendeno.core.comm.command.allocation;

import com.zendeno.core.comm.command.ThreadScope;
import com.zendeno.core.model.aggregation.AggregationType;

public class AllocationTreeRequest {
    private final boolean first;
    private final AggregationType aggregation;
    private final ThreadScope scope;
    private final boolean second;

    public AllocationTreeRequest(boolean first, AggregationType aggregation, ThreadScope scope, Object threads,
                                 Object classes, Object range, boolean second, Object extra) {
        this.first = first;
        this.aggregation = aggregation;
        this.scope = scope;
        this.second = second;
    }

    public AggregationType getAggregation() {
        return aggregation;
    }

    public ThreadScope getScope() {
        return scope;
    }
}
