// Stand-in for the profiler host's heap engine (the host can't be had): retained and deep size of an object set.
package com.zendeno.core.comm.request.heap;

public class DeepSizeSetRequest {
    public final int set;

    public DeepSizeSetRequest(int set) {
        this.set = set;
    }
}
