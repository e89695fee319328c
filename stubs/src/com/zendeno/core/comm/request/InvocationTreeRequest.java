// Stand-in for the profiler host's invocation tree request (the host can't be had): the cpu call
// tree of the selected threads (null = all) for one thread state, at an aggregation level.
package com.zendeno.core.comm.request;

import com.zendeno.core.config.session.ExceptionalTimeType;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.model.aggregation.AggregationType;

import java.util.Set;

public class InvocationTreeRequest {
    private final AggregationType aggregation;
    private final Set<ThreadInfo> threads;
    private final ExceptionalTimeType state;
    private final boolean merged;
    private boolean queryMode;

    /** The unnamed arguments (a root filter, a time range and a method selection) are not used by the stand-in. */
    public InvocationTreeRequest(AggregationType aggregation, Object rootFilter, Set<ThreadInfo> threads,
                                 Object timeRange, Object methods, ExceptionalTimeType state, boolean merged) {
        this.aggregation = aggregation == null ? AggregationType.DEFAULT : aggregation;
        this.threads = threads;
        this.state = state == null ? ExceptionalTimeType.RUNNING : state;
        this.merged = merged;
    }

    public InvocationTreeRequest withQueryMode(boolean queryMode) {
        this.queryMode = queryMode;
        return this;
    }

    public AggregationType getAggregation() { return aggregation; }
    public Set<ThreadInfo> getThreads() { return threads; }
    public ExceptionalTimeType getState() { return state; }
    public boolean isMerged() { return merged; }
    public boolean isQueryMode() { return queryMode; }
}
