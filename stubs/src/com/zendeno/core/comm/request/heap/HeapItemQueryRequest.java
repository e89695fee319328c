// Stand-in for the profiler host's heap engine (the host can't be had): the objects of a set, biggest retained size first.
package com.zendeno.core.comm.request.heap;

import com.zendeno.core.model.ObjectRole;

public class HeapItemQueryRequest {
    public final int set;
    public final int limit;
    public final ObjectRole role;

    public HeapItemQueryRequest(int set, int limit, ObjectRole role, boolean flag) {
        this.set = set;
        this.limit = limit;
        this.role = role;
    }
}
