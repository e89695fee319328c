// Stand-in for the profiler host's thread dump request (the host can't be had): whether the dump
// is kept for the snapshot and whether virtual threads are included.
package com.zendeno.core.comm.requests;

public final class ThreadDumpRequest {
    private final boolean keep;
    private final boolean includeVirtualThreads;

    public ThreadDumpRequest(boolean keep, boolean includeVirtualThreads) {
        this.keep = keep;
        this.includeVirtualThreads = includeVirtualThreads;
    }

    public boolean isKeep() {
        return keep;
    }

    public boolean isIncludeVirtualThreads() {
        return includeVirtualThreads;
    }
}
