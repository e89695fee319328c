// Stand-in for the profiler host's heap allocation set request of a hot spot view (the host can't be
// had): each trace is the allocating frame followed by its callers (innermost first).
package com.zendeno.core.comm.command.heap;

import com.zendeno.core.comm.command.RequestContext;
import com.zendeno.core.model.StackFrameRecord;
import com.zendeno.core.model.aggregation.AggregationType;

import java.util.List;

public class HeapHotspotSetRequest extends HeapSetRequest {
    private final List<List<StackFrameRecord>> traces;

    public HeapHotspotSetRequest(int classSetId, List<List<StackFrameRecord>> traces, AggregationType aggregation, RequestContext context, boolean flag) {
        super(classSetId, aggregation);
        this.traces = traces;
    }

    public List<List<StackFrameRecord>> getTraces() { return traces; }
}
