// Stand-in for the profiler host's timestamped data (the host can't be had).
package com.zendeno.core.comm;

public interface TimestampData {
    /** Seconds since the epoch, 0 when unknown. */
    long seconds();
}
