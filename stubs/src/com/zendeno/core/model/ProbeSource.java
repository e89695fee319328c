// Stand-in for the profiler host's snapshot source (the host can't be had): what a loaded
// snapshot was made from.
package com.zendeno.core.model;

public enum ProbeSource {
    /** A snapshot of the profiler's own format (.jps). */
    FULL,
    /** A JFR recording. */
    RECORDING,
    /** A heap dump written when the JVM ran out of memory. */
    OUT_OF_MEMORY,
    /** A heap dump. */
    HEAP_DUMP
}
