// Stand-in for the profiler host's heap engine (the host can't be had): one page of the incoming or outgoing
// references of an object.
package com.zendeno.core.comm.requests.heap;

public class ObjectReferencesRequest {
    public final long objectId;
    public final int limit;
    public final int start;

    public ObjectReferencesRequest(long objectId, boolean flag, Object filter, int limit, int start) {
        this.objectId = objectId;
        this.limit = limit;
        this.start = start;
    }
}
