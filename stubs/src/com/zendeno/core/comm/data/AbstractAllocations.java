// Stand-in for the profiler host's allocation data (the host can't be had): an allocation call tree.
// Node values are allocated bytes and node counts allocations, both including the nodes below; the
// root is null when nothing was allocated.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.CallNode;

public abstract class AbstractAllocations {
    private final CallNode root;

    protected AbstractAllocations(CallNode root) {
        this.root = root;
    }

    public CallNode root() {
        return root;
    }
}
