// Stand-in for the profiler host's object count request (the host can't be had).
package com.zendeno.core.comm.request;

public class AllObjectsOptions {
    private final boolean details;

    public AllObjectsOptions(boolean details) {
        this.details = details;
    }

    public boolean isDetails() {
        return details;
    }
}
