// Stand-in for the profiler host's expand answer (the host can't be had): the hot spot node whose
// children are its callers, null when the hot spot is unknown.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.CallNode;

public class ExpandNodeData {
    private final CallNode node;

    public ExpandNodeData(CallNode node) {
        this.node = node;
    }

    public CallNode node() {
        return node;
    }
}
