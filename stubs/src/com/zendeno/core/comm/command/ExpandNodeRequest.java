// Stand-in for the profiler host's expand request (the host can't be had): the back traces (callers)
// of one hot spot, by its method id, in the allocation hot spots computed last for the snapshot.
package com.zendeno.core.comm.command;

public class ExpandNodeRequest {
    private final long methodId;

    public ExpandNodeRequest(long methodId) {
        this.methodId = methodId;
    }

    public long methodId() {
        return methodId;
    }
}
