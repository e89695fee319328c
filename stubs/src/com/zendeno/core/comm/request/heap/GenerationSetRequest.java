// Stand-in for the profiler host's heap engine (the host can't be had): the objects of the base set allocated after
// (newObjects) or before the heap mark.
package com.zendeno.core.comm.request.heap;

public class GenerationSetRequest {
    public final int baseSet;
    public final boolean newObjects;

    public GenerationSetRequest(int baseSet, boolean newObjects) {
        this.baseSet = baseSet;
        this.newObjects = newObjects;
    }
}
