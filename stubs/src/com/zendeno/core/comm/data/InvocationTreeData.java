// Stand-in for the profiler host's invocation tree answer (the host can't be had).
package com.zendeno.core.comm.data;

import com.zendeno.core.model.CallNode;

public class InvocationTreeData {
    private final CallNode tree;

    public InvocationTreeData(CallNode tree) {
        this.tree = tree;
    }

    public CallNode getTree() {
        return tree;
    }
}
