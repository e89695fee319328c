// Stand-in for the profiler host's heap engine (the host can't be had): a request about one object.
package com.zendeno.core.comm.requests.heap;

public class ObjectIdRequest {
    public final long objectId;

    public ObjectIdRequest(long objectId) {
        this.objectId = objectId;
    }
}
