// Stand-in for the profiler host's heap engine (the host can't be had): the per-class object information of a heap
// dump: how many instances the class has.
package com.zendeno.core.model;

public class ObjectInfo {
    private final long instanceCount;

    public ObjectInfo(long instanceCount) { this.instanceCount = instanceCount; }

    public long getInstanceCount() { return instanceCount; }
}
