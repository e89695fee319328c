// Stand-in for the profiler host's allocation data (the host can't be had): the allocation call tree
// of a recording or of the live objects of a heap dump.
package com.zendeno.core.comm.data;

import com.zendeno.core.model.CallNode;

public class AllocationTreeData extends AbstractAllocations {
    public AllocationTreeData(CallNode root) {
        super(root);
    }
}
