// Stand-in for the profiler host's probe source (the host can't be had): where the probe data of
// a snapshot comes from.
package com.zendeno.core.comm;

public enum ProbeSource {
    /** Probes recorded by the profiling agent (.jps snapshots and live sessions). */
    AGENT,
    /** Probe data the host derives from a recording's events (JFR). */
    CORE,
    /** Object counts of a heap dump or a recording. */
    HEAP,
    /** The host's built-in telemetries. */
    BUILTIN
}
