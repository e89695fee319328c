// Stand-in for the profiler host's metric (the host can't be had): a value column of call tree
// payloads, given by its id (a thread state code or a probe metric id).
package com.zendeno.agent.probe.structures;

public interface Metric {
    int getId();
}
