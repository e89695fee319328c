// Stand-in for the profiler host's payload tree answer (the host can't be had).
package com.zendeno.core.comm.data;

import com.zendeno.core.model.CallNode;

public class PayloadTreeData {
    private final CallNode tree;

    public PayloadTreeData(CallNode tree) {
        this.tree = tree;
    }

    public CallNode getTree() {
        return tree;
    }
}
