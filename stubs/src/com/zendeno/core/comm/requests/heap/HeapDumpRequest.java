// Stand-in for the profiler host's heap dump request (the host can't be had): fullGc runs a full
// GC first, so only live objects are dumped; the dump is kept for the session snapshot.
package com.zendeno.core.comm.requests.heap;

public final class HeapDumpRequest {
    private final boolean fullGc;
    private final boolean primitiveData;
    private final boolean references;
    private final boolean classes;
    private final boolean keep;

    public HeapDumpRequest(boolean fullGc, boolean primitiveData, boolean references, boolean classes, boolean keep) {
        this.fullGc = fullGc;
        this.primitiveData = primitiveData;
        this.references = references;
        this.classes = classes;
        this.keep = keep;
    }

    public boolean isFullGc() {
        return fullGc;
    }

    public boolean isKeep() {
        return keep;
    }
}
