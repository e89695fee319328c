// Stand-in for the profiler host's probe labels (the host can't be had): the description under which
// a probe merges the payloads beyond its payload cap.
package com.zendeno.agent.probe.labels;

public final class ProbeLabels {
    private ProbeLabels() {
    }

    public static String consolidatedLabel() {
        return "[Consolidated entries]";
    }
}
