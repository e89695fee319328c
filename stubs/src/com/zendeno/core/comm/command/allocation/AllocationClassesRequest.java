// Stand-in for the profiler host's allocated classes request (the host can't be had): the classes
// allocated along back traces of an allocation view. For hot spots a trace is the hot spot frame
// followed by its callers (innermost first); for the call tree it is the path from the outermost
// frame down to the node (root first), and the node's whole subtree counts.
package com.zendeno.core.comm.command.allocation;

import com.zendeno.core.comm.command.ThreadScope;
import com.zendeno.core.data.views.AttachStatus;
import com.zendeno.core.model.StackFrameRecord;
import com.zendeno.core.model.aggregation.AggregationType;

import java.util.List;

public class AllocationClassesRequest {
    private final AggregationType aggregation;
    private final ThreadScope scope;
    private final List<List<StackFrameRecord>> traces;
    private final boolean hotspots;

    private AllocationClassesRequest(AggregationType aggregation, ThreadScope scope, List<List<StackFrameRecord>> traces, boolean hotspots) {
        this.aggregation = aggregation;
        this.scope = scope;
        this.traces = traces;
        this.hotspots = hotspots;
    }

    public static AllocationClassesRequest hotspots(AggregationType aggregation, ThreadScope scope, List<List<StackFrameRecord>> traces,
                                                    AttachStatus status, boolean flag) {
        return new AllocationClassesRequest(aggregation, scope, traces, true);
    }

    public static AllocationClassesRequest callTree(AggregationType aggregation, ThreadScope scope, List<List<StackFrameRecord>> traces, boolean flag) {
        return new AllocationClassesRequest(aggregation, scope, traces, false);
    }

    public AggregationType getAggregation() { return aggregation; }
    public List<List<StackFrameRecord>> getTraces() { return traces; }
    public boolean isHotspots() { return hotspots; }
}
