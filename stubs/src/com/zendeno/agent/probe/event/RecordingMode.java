// Stand-in for the profiler host's probe measurement modes (the host can't be had): whether a probe
// measures durations only or also a throughput (bytes of file and socket I/O).
package com.zendeno.agent.probe.event;

public enum RecordingMode {
    DURATION, THROUGHPUT
}
