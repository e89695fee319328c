// Stand-in for the profiler host's monitor recording request (the host can't be had): start or
// stop recording monitor events, and the thresholds below which they are dropped (microseconds).
package com.zendeno.core.comm.requests;

public final class MonitorSettings {
    private final boolean enabled;
    private final int blockingThresholdMicros;
    private final int waitingThresholdMicros;

    public MonitorSettings(boolean enabled, int blockingThresholdMicros, int waitingThresholdMicros) {
        this.enabled = enabled;
        this.blockingThresholdMicros = blockingThresholdMicros;
        this.waitingThresholdMicros = waitingThresholdMicros;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getBlockingThresholdMicros() {
        return blockingThresholdMicros;
    }

    public int getWaitingThresholdMicros() {
        return waitingThresholdMicros;
    }
}
