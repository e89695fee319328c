// Stand-in for the profiler host's request for the threads of one call tree node (the host can't be
// had): the node's call path (root first, root excluded) in the tree that [tree] describes.
package com.zendeno.core.comm.request;

import com.zendeno.core.model.StackFrameRecord;

import java.util.List;

public class FindThreadRequest {
    private final List<StackFrameRecord> path;
    private final InvocationTreeRequest tree;

    public FindThreadRequest(List<StackFrameRecord> path, InvocationTreeRequest tree) {
        this.path = path;
        this.tree = tree;
    }

    public List<StackFrameRecord> getPath() { return path; }
    public InvocationTreeRequest getTree() { return tree; }
}
