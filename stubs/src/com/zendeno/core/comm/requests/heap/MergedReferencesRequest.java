// Stand-in for the profiler host's heap engine (the host can't be had): the references into or out of an object set,
// grouped by the class of the other side or by the reference name.
package com.zendeno.core.comm.requests.heap;

public class MergedReferencesRequest {
    public final int set;
    public final boolean groupByClass;

    public MergedReferencesRequest(int set, boolean flag, boolean groupByClass) {
        this.set = set;
        this.groupByClass = groupByClass;
    }
}
