// Stand-in for the profiler host's heap engine (the host can't be had): retained size (freed when the set became
// unreachable) and deep size (everything reachable from the set) of an object set.
package com.zendeno.core.comm.data;

public class HeapDumpDeepSizeSetData {
    private final long retainedSize;
    private final long deepSize;
    private final boolean outOfMemory;

    public HeapDumpDeepSizeSetData(long retainedSize, long deepSize, boolean outOfMemory) {
        this.retainedSize = retainedSize;
        this.deepSize = deepSize;
        this.outOfMemory = outOfMemory;
    }

    public long getRetainedSize() { return retainedSize; }
    public long getDeepSize() { return deepSize; }
    public boolean isOutOfMemory() { return outOfMemory; }
}
