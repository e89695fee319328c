// Stand-in for the profiler host's thread filter request (the host can't be had): the threads
// (null = all), thread state and aggregation level of a per-thread breakdown.
package com.zendeno.core.comm.request;

import com.zendeno.core.config.session.ExceptionalTimeType;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.model.aggregation.AggregationType;

import java.util.Set;

public class ThreadFilterRequest {
    private final AggregationType aggregation;
    private final Set<ThreadInfo> threads;
    private final ExceptionalTimeType state;
    private final SortOrder sortOrder;

    /** The unnamed arguments (a time range, a merge flag and a limit) are not used by the stand-in. */
    public ThreadFilterRequest(AggregationType aggregation, Set<ThreadInfo> threads, Object timeRange,
                               ExceptionalTimeType state, SortOrder sortOrder, boolean merged, Object limit) {
        this.aggregation = aggregation == null ? AggregationType.DEFAULT : aggregation;
        this.threads = threads;
        this.state = state == null ? ExceptionalTimeType.RUNNING : state;
        this.sortOrder = sortOrder;
    }

    public AggregationType getAggregation() { return aggregation; }
    public Set<ThreadInfo> getThreads() { return threads; }
    public ExceptionalTimeType getState() { return state; }
    public SortOrder getSortOrder() { return sortOrder; }
}
