// Stand-in for the profiler host's recording type of a snapshot (the host can't be had): how the
// call tree data was measured.
package com.zendeno.core.comm.request;

public enum RecordingType {
    /** Instrumentation: every call measured, with invocation counts. */
    PRIMARY,
    /** Sampling of all threads in all states. */
    SAMPLED,
    /** Sampling of running threads only (asynchronous CPU sampling). */
    CPU
}
