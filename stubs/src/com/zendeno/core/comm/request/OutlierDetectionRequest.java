// Stand-in for the profiler host's outlier detection request (the host can't be had): methods whose
// slowest invocation took at least minMaxMicros and that were invoked at least minCount times.
package com.zendeno.core.comm.request;

public class OutlierDetectionRequest {
    private final long minMaxMicros;
    private final int minCount;

    public OutlierDetectionRequest(long minMaxMicros, int minCount) {
        this.minMaxMicros = minMaxMicros;
        this.minCount = minCount;
    }

    public long getMinMaxMicros() { return minMaxMicros; }
    public int getMinCount() { return minCount; }
}
