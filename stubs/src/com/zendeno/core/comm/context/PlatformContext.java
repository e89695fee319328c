// Stand-in for the profiler host's platform facts of a snapshot (the host can't be had).
package com.zendeno.core.comm.context;

public interface PlatformContext {
    /** The number of virtual threads of the snapshot. */
    long virtualThreadCount();
}
