// Stand-in for the profiler host's snapshot data source (the host can't be had): the live
// connection whose recording a saved snapshot holds.
package com.zendeno.core.snapshot;

public interface SnapshotSource {
    /** The recording start in epoch microseconds. */
    long getStartTimeMicros();
}
