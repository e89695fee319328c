// Stand-in for the profiler host's heap engine (the host can't be had): the retained set of the given objects
// (everything they dominate), within the base object set.
package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.collections.ints.IntCollection;

public class ObjectSetRequest {
    public final int baseSet;
    public final IntCollection objects;

    public ObjectSetRequest(int baseSet, IntCollection objects) {
        this.baseSet = baseSet;
        this.objects = objects;
    }
}
