// Stand-in for the profiler host's heap engine (the host can't be had): exactly the given objects, within the base set.
package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.util.collections.LongArrayList;

public class ObjectIdSetRequest {
    public enum IdType { OBJECT_IDS }

    public final int baseSet;
    public final LongArrayList ids;
    public final IdType idType;

    public ObjectIdSetRequest(int baseSet, LongArrayList ids, IdType idType) {
        this.baseSet = baseSet;
        this.ids = ids;
        this.idType = idType;
    }
}
