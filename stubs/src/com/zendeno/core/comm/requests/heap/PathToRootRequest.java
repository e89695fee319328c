// Stand-in for the profiler host's heap engine (the host can't be had): up to maxPaths shortest paths from an object
// to GC roots.
package com.zendeno.core.comm.requests.heap;

public class PathToRootRequest {
    public final long objectId;
    public final int maxPaths;

    public PathToRootRequest(long objectId, int maxPaths, boolean flag1, boolean flag2, boolean flag3) {
        this.objectId = objectId;
        this.maxPaths = maxPaths;
    }
}
