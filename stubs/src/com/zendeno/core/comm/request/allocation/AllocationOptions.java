// Stand-in for the profiler host's allocation data options (the host can't be had): the allocation
// tree of the recording at an aggregation level (request ALLOCATIONS). Only the aggregation changes
// the answer of the stand-in; the other arguments are kept as given.
package com.zendeno.core.comm.request.allocation;

import com.zendeno.core.comm.request.AllocationSortOrder;
import com.zendeno.core.model.aggregation.AggregationType;

public class AllocationOptions {
    private final boolean first;
    private final AggregationType aggregation;
    private final AllocationSortOrder sortOrder;
    private final boolean second;

    public AllocationOptions(boolean first, AggregationType aggregation, AllocationSortOrder sortOrder, Object threads,
                             Object classes, Object range, boolean second, Object extra) {
        this.first = first;
        this.aggregation = aggregation;
        this.sortOrder = sortOrder;
        this.second = second;
    }

    public AggregationType getAggregation() {
        return aggregation;
    }
}
