// Stand-in for the profiler host's heap allocation set request of a call tree view (the host can't be
// had): each trace is a path from the outermost frame down to a node (root first).
package com.zendeno.core.comm.command.heap;

import com.zendeno.core.comm.command.RequestContext;
import com.zendeno.core.model.StackFrameRecord;
import com.zendeno.core.model.aggregation.AggregationType;

import java.util.List;

public class HeapCallTreeSetRequest extends HeapSetRequest {
    /** A call tree path; with [subtree] the objects allocated below the node count, else only those allocated at it. */
    public static class Trace {
        private final List<StackFrameRecord> frames;
        private final boolean subtree;

        public Trace(List<StackFrameRecord> frames, boolean subtree) {
            this.frames = frames;
            this.subtree = subtree;
        }

        public List<StackFrameRecord> getFrames() { return frames; }
        public boolean isSubtree() { return subtree; }
    }

    private final List<Trace> traces;

    public HeapCallTreeSetRequest(int classSetId, List<Trace> traces, AggregationType aggregation, RequestContext context) {
        super(classSetId, aggregation);
        this.traces = traces;
    }

    public List<Trace> getTraces() { return traces; }
}
