// Stand-in for the profiler host's load status (the host can't be had): the heap usage of this
// process, read from the runtime.
package com.zendeno.core.data.load;

public final class LoadStatus {
    private final int usagePercent;

    private LoadStatus(int usagePercent) {
        this.usagePercent = usagePercent;
    }

    public static LoadStatus current() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return new LoadStatus((int) (used * 100 / runtime.maxMemory()));
    }

    public int getUsagePercent() {
        return usagePercent;
    }

    public LoadLevel getLevel() {
        if (usagePercent >= 95) return LoadLevel.CRITICAL;
        if (usagePercent >= 85) return LoadLevel.HIGH;
        if (usagePercent >= 60) return LoadLevel.ELEVATED;
        return LoadLevel.NORMAL;
    }
}
