// Stand-in for the profiler host's load levels (the host can't be had): how full the heap of this
// process is while a snapshot loads.
package com.zendeno.core.data.load;

public enum LoadLevel {
    NORMAL(0), ELEVATED(1), HIGH(2), CRITICAL(3);

    private final int severity;

    LoadLevel(int severity) {
        this.severity = severity;
    }

    public int getSeverity() {
        return severity;
    }
}
