// Stand-in for the profiler host's heap mark reply (the host can't be had): how many objects were
// on the heap when it was marked.
package com.zendeno.core.comm.responses;

public final class HeapMarkResponse {
    private final int markedObjects;

    public HeapMarkResponse(int markedObjects) {
        this.markedObjects = markedObjects;
    }

    public int getMarkedObjects() {
        return markedObjects;
    }
}
