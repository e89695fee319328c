// Stand-in for the profiler host's recording settings passed at connect (the host can't be had):
// what the agent starts recording right away. isSplittable: cpu, isExpandable: allocations,
// isCollapsed: monitors (with the two thresholds in microseconds), hasDetail: complexity;
// entries: the probes to record.
package com.zendeno.core.comm.requests;

import java.util.ArrayList;
import java.util.List;

public class AttachOptions {
    public boolean isSplittable;
    public boolean isExpandable;
    public boolean isCollapsed;
    public boolean hasDetail;
    public int blockingThreshold = 1000;
    public int waitingThreshold = 100000;
    public List<ProbeEntry> entries = new ArrayList<>();

    /** True when the options ask for any recording at connect. */
    public boolean recordsAnything() {
        return isSplittable || isExpandable || isCollapsed || hasDetail || !entries.isEmpty();
    }

    public static class ProbeEntry {
        private final String probeClass;
        private final boolean[] methodFilter;

        public ProbeEntry(String probeClass, boolean events, boolean[] methodFilter) {
            this.probeClass = probeClass;
            this.methodFilter = methodFilter;
        }

        public String getProbeClass() {
            return probeClass;
        }

        public boolean[] getMethodFilter() {
            return methodFilter;
        }
    }
}
