// Stand-in for the profiler host's heap allocation hot spots (the host can't be had): the root's
// children are the allocation sites of live objects, their children the callers; total is the
// shallow size of all objects counted.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.CallNode;

public class HeapDumpAllocationHotspots extends AbstractAllocations {
    private final long total;

    public HeapDumpAllocationHotspots(CallNode root, long total) {
        super(root);
        this.total = total;
    }

    public long total() {
        return total;
    }
}
