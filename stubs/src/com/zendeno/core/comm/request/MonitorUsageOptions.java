// Stand-in for the profiler host's monitor usage request (the host can't be had): whether details
// (stacks) are wanted and whether ongoing events count.
package com.zendeno.core.comm.request;

public class MonitorUsageOptions {
    private final boolean details;
    private final boolean includeOngoing;

    public MonitorUsageOptions(boolean details, boolean includeOngoing) {
        this.details = details;
        this.includeOngoing = includeOngoing;
    }

    public boolean details() {
        return details;
    }

    public boolean includeOngoing() {
        return includeOngoing;
    }
}
