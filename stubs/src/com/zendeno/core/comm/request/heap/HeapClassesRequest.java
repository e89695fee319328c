// Stand-in for the profiler host's heap engine (the host can't be had): the class histogram of an object set.
package com.zendeno.core.comm.request.heap;

public class HeapClassesRequest {
    public final int set;
    public final boolean includeEmpty;

    public HeapClassesRequest(int set, boolean includeEmpty) {
        this.set = set;
        this.includeEmpty = includeEmpty;
    }
}
