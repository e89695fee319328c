// Stand-in for the profiler host's heap engine (the host can't be had): the objects of a set that no other object of
// the set dominates, with their retained sizes.
package com.zendeno.core.comm.request.heap;

public class BiggestObjectsRequest {
    public final int set;

    public BiggestObjectsRequest(int set, boolean flag1, boolean flag2) {
        this.set = set;
    }
}
