// Stand-in for the profiler host's outlier detection answer (the host can't be had): per method the
// invocation count, total and slowest invocation time.
package com.zendeno.core.comm.data;

import java.util.List;

public class OutlierDetectionData {
    private final List<Entry> entries;

    public OutlierDetectionData(List<Entry> entries) {
        this.entries = entries;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public static class Entry {
        private final long methodId;
        private final long totalMicros;
        private final long count;
        private final long maxMicros;

        public Entry(long methodId, long totalMicros, long count, long maxMicros) {
            this.methodId = methodId;
            this.totalMicros = totalMicros;
            this.count = count;
            this.maxMicros = maxMicros;
        }

        public long getMethodId() { return methodId; }
        public long getTotalMicros() { return totalMicros; }
        public long getCount() { return count; }
        public long getMaxMicros() { return maxMicros; }
    }
}
